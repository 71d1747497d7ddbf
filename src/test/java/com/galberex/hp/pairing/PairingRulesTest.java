/*
 * Pins the rules pairing rests on, plus one run of the connection step with small socket chunks.
 * The codes from PairingTestBase (CODE, AP, ID, HOME) tie the typed code to the access point and
 * the device id. Capability strings map to fixed security numbers. The Wi-Fi list is read from the
 * feeder socket piece by piece, and then an open network is sent without a password.
 */
package com.galberex.hp.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.fragment.PairingConnectFragment;
import com.galberex.hp.fragment.PairingSetWifiFragment;
import com.galberex.hp.fragment.WifiListFragment;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.ArrayUtils;
import com.galberex.hp.util.StringUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules pairing rests on: the typed code's QR content, the Wi-Fi list in chunks, security types. */
public class PairingRulesTest extends PairingTestBase {

    @Test
    public void typedCodeGivesTheDevicesQrContent() throws Exception {
        // ManualInputFragment: the code reversed (plus the id suffix, empty here); case does not matter.
        for (String code : new String[] {CODE, CODE.toLowerCase()}) {
            // Both letter cases give the same fields, so only the reversed order matters for the
            // content.
            String content = AppUtil.buildApConfigJson(StringUtil.reverse(code));
            JSONObject qr = new JSONObject(content);
            assertEquals(AP, qr.getString("WIFI_AP_TAG"));
            assertEquals(ID, qr.getString("DEVICE_USER"));
            assertEquals(0, qr.getInt("SECURITY_TYPE"));
            assertTrue(ArrayUtils.isValidQrContent(content));
        }
        // The same check rejects a bare code, JSON with only the access point field, and null.
        assertFalse(ArrayUtils.isValidQrContent(CODE));
        assertFalse(ArrayUtils.isValidQrContent("{\"WIFI_AP_TAG\":\"" + AP + "\"}"));
        assertFalse(ArrayUtils.isValidQrContent(null));
    }

    @Test
    public void securityTypesFromCapabilities() {
        // These numbers are fixed per capability string: a mixed WPA/WPA2 string gives 2, EAP
        // gives 5 and a string with no security gives 0.
        assertEquals(6, WifiAdmin.getSecurityType("[WAPI-PSK-SMS4]"));
        assertEquals(7, WifiAdmin.getSecurityType("[WAPI-CERT-SMS4]"));
        assertEquals(1, WifiAdmin.getSecurityType("[WEP][ESS]"));
        assertEquals(2, WifiAdmin.getSecurityType("[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]"));
        assertEquals(5, WifiAdmin.getSecurityType("[WPA2-EAP-CCMP][ESS]"));
        assertEquals(0, WifiAdmin.getSecurityType("[ESS]"));
    }

    @Test
    public void wifiListChunksAreJoinedAndAnOpenNetworkNeedsNoPassword() throws Exception {
        feederInPairingMode();
        // Adds a network whose name has a non-ASCII letter and quotes; 16-byte chunks force the
        // list across many socket replies, and the joined pieces must still yield that exact name.
        socket.sees("Caf\u00e9 \"Den\"", "[WPA2-PSK-CCMP]", -60, "x");
        socket.chunkSize = 16;
        signIn();
        openHost(new Intent(app, HappyPetMainActivity.class));
        phoneOnWifi(AP, "127.0.0.1");
        // The connection fragment goes straight into the container with the QR content the typed
        // code gives, skipping the earlier screens.
        Fragment connect = new PairingConnectFragment();
        Bundle args = new Bundle();
        args.putString("QRCodeContent", AppUtil.buildApConfigJson(StringUtil.reverse(CODE)));
        connect.setArguments(args);
        host.get().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, connect).commit();
        waitFor(WifiListFragment.class);

        ListView list = (ListView) view(R.id.wifi_list_view);
        // The added network comes last of the four rows.
        waitUntil(() -> list.getChildCount() == 4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) rows.add(((TextView) list.getChildAt(i).findViewById(R.id.wifi_ssid)).getText().toString());
        assertEquals(List.of("Cafe Guest", HOME, "Neighbour", "Caf\u00e9 \"Den\""), rows);
        int chunks = socket.received.size();
        assertTrue(chunks > 5);
        // Each chunk request carries its index, counted from 0, and the phone's address; more than
        // five were needed at 16 per chunk.
        for (int n = 0; n < chunks; n++) assertEquals("SOCKET_CLIENT_READY," + n + ",127.0.0.1", socket.received.get(n));

        pickNetwork("Cafe Guest");
        waitFor(PairingSetWifiFragment.class);
        waitUntil(() -> socket.accessPoint != null);
        JsonObject ap = socket.accessPoint;
        assertEquals("Cafe Guest", ap.get("mSSID").getAsString());
        // The open network is sent with security 0 and no password, or an empty one.
        assertEquals(0, ap.get("mSecureType").getAsInt());
        assertEquals("", ap.has("mPassword") ? ap.get("mPassword").getAsString() : "");

        // Cancelling (title button, confirmed) ends pairing and stops the screen's checks.
        view(R.id.common_title_button_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The host finishing shows that pairing has ended.
        waitUntil(() -> host.get().isFinishing());
    }
}
