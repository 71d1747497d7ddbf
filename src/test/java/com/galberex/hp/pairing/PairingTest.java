/*
 * Walks the add-device flow across its fragments: the feeder's code read by camera or typed, its
 * access point joined, the home network chosen, and the device bound to USER before the home list
 * is checked. The helpers chain these steps in order. typeTheCodeOfAFeederInPairingMode leads to
 * ClickMeFragment, deviceTakesTheHomeNetworkFromClickMe to the account step, and pairFromClickMe
 * to the bound device. The later tests cut the flow at one step to check cancelling, a failed
 * join, going back, and binding a device that is already online.
 */
package com.galberex.hp.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.fragment.AddDeviceToAccountFragment;
import com.galberex.hp.fragment.AddFriendFragment;
import com.galberex.hp.fragment.ClickMeFragment;
import com.galberex.hp.fragment.ConnectFailFragment;
import com.galberex.hp.fragment.ManualInputFragment;
import com.galberex.hp.fragment.PairingConnectFragment;
import com.galberex.hp.fragment.WifiListFragment;
import com.galberex.hp.fragment.WifiTypePasswordFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import java.time.Duration;

/** Adding a device over its access point, and binding an online device by its QR or typed code. */
public class PairingTest extends PairingTestBase {

    /**
     * Holds the access point, device id and security 0 that the typed code also yields, with an
     * empty product entry key.
     */
    private static final String QR = "{\"WIFI_AP_TAG\":\"" + AP + "\",\"PRODUCT_ENTRY_KEY\":\"\",\"SECURITY_TYPE\":0,\"DEVICE_USER\":\"" + ID + "\"}";

    @Test
    public void deviceAddedByItsQrCodeAppearsInTheHomeList() throws Exception {
        feederInPairingMode();
        // The camera reports this content once the preview surface is created below.
        cameraSees(QR);
        signInHome();
        openAddDevice();
        throughIntro();
        waitFor(AddFriendFragment.class);
        previewSurfaceCreated();
        pairFromClickMe();
    }

    @Test
    public void deviceAddedByItsTypedCodeAppearsInTheHomeList() throws Exception {
        typeTheCodeOfAFeederInPairingMode();
        pairFromClickMe();
    }

    /** Signs in and types the pairing feeder's code on the add-device screen. */
    private void typeTheCodeOfAFeederInPairingMode() throws Exception {
        // No button is pressed after typing: setting the text moves the flow on, as the callers'
        // next wait for ClickMeFragment shows.
        feederInPairingMode();
        signInHome();
        openAddDevice();
        throughIntro();
        waitFor(AddFriendFragment.class);
        view(R.id.pairing_happnisscode_binding).performClick();
        waitFor(ManualInputFragment.class);
        ((EditText) view(R.id.pairing_type_entry)).setText(CODE);
    }

    /** From the "join the access point" screen to the device in the home list. */
    private void pairFromClickMe() {
        deviceTakesTheHomeNetworkFromClickMe();
        ListView list = homeListAfterHostFinished();
        // The feeder is online and USER its admin before the list is read.
        assertTrue(feeder.isOnline());
        assertTrue(feeder.isAdmin(USER));
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.txt_device_name) != null);
        assertEquals("New feeder", ((TextView) list.getChildAt(0).findViewById(R.id.txt_device_name)).getText().toString());
    }

    /** From the "join the access point" screen to the device taking the home network. */
    private void deviceTakesTheHomeNetworkFromClickMe() {
        waitFor(ClickMeFragment.class);
        assertEquals(AP, text(R.id.click_me_desc3));
        // The phone joins the feeder's access point with the address the feeder socket is checked
        // against.
        phoneOnWifi(AP, "127.0.0.1");
        // The user is away in the system settings for a while: the login loop that the intro
        // stopped has ended by then (PairingSetWifi starts it again only if no loop is alive).
        waitUntil(() -> !XmppConnectionManager.getInstance().isLoginThreadAlive());
        leaveAndReturn();
        waitFor(WifiListFragment.class);
        // The device is given the server's host.
        assertEquals(StandInServer.HOST, socket.serverHost);
        pickNetwork(HOME);
        waitFor(WifiTypePasswordFragment.class);
        assertEquals(HOME, text(R.id.wifi_type_pwd_ssid));
        ((EditText) view(R.id.wifi_entry)).setText(HOME_PASSWORD);
        view(R.id.wifi_type_continue_button).performClick();
        // The device takes the network and drops its access point: the phone goes back home.
        waitUntil(() -> socket.phoneLeft);
        JsonObject ap = socket.accessPoint;
        assertEquals(HOME, ap.get("mSSID").getAsString());
        assertEquals(HOME_PASSWORD, ap.get("mPassword").getAsString());
        // The home network's password and security 2 are sent, with USER as mDeviceId.
        assertEquals(2, ap.get("mSecureType").getAsInt());
        assertEquals(USER, ap.get("mDeviceId").getAsString());
        // The phone rejoins home and the Wi-Fi state is reported as connecting, then connected.
        phoneOnWifi(HOME, "192.168.1.1");
        wifiState(NetworkInfo.State.CONNECTING);
        wifiState(NetworkInfo.State.CONNECTED);
    }

    @Test
    public void cancellingTheAccountStepBeforeItStartsClosesWithoutBinding() throws Exception {
        typeTheCodeOfAFeederInPairingMode();
        deviceTakesTheHomeNetworkFromClickMe();
        waitFor(AddDeviceToAccountFragment.class);
        // The account step is cancelled from the title button and confirmed before its delayed
        // start has run.
        view(R.id.common_title_button_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.get().isFinishing());
        // Destroying the host and idling past the delayed start shows that no setManage call is
        // made later.
        host.pause().stop().destroy();
        host = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the step's delayed start
        assertEquals(0, server.httpCalls("device?method=setManage"));
    }

    @Test
    public void deviceAccessPointNotJoinedEndsOnTheFailurePage() throws Exception {
        typeTheCodeOfAFeederInPairingMode();
        waitFor(ClickMeFragment.class);
        // Without joining the access point no socket request is made, and the failure page names
        // that cause.
        phoneOnWifi(HOME, "192.168.1.1"); // still on the home network
        leaveAndReturn();
        waitFor(ConnectFailFragment.class);
        assertEquals(host.get().getString(R.string.search_wifiap_fail_body), text(R.id.connect_fail_body));
        assertTrue(socket.received.isEmpty());
    }

    @Test
    public void backFromTheConnectionStepStaysOnClickMe() throws Exception {
        typeTheCodeOfAFeederInPairingMode();
        waitFor(ClickMeFragment.class);
        // Returning without a Wi-Fi change leaves the connection step showing.
        leaveAndReturn();
        waitFor(PairingConnectFragment.class);
        host.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the connection step's Wi-Fi check
        // Back returns to ClickMe, which is resumed and still names the access point.
        assertEquals(ClickMeFragment.class, current().getClass());
        assertTrue(current().isResumed());
        assertEquals(AP, text(R.id.click_me_desc3));
    }

    @Test
    public void onlineDeviceBoundByItsQrCode() throws Exception {
        // An online device with no owner, so scanning binds it directly without the access-point
        // steps.
        feeder = server.addDevice(ID, null, "Hall feeder");
        cameraSees(QR);
        signInHome().findViewById(R.id.img_menu_scan).performClick();
        openHost(waitForStarted(home.get()));
        waitFor(AddFriendFragment.class);
        previewSurfaceCreated();
        waitUntil(() -> host.get().isFinishing());
        assertEquals(host.get().getString(R.string.pairing_add_friends_succeed), ShadowToast.getTextOfLatestToast());
        ListView list = homeListAfterHostFinished();
        assertTrue(feeder.isAdmin(USER));
        // Exactly one setManage call makes USER admin, and the device then appears in the chat
        // roster under its id at yixin.
        assertEquals(1, server.httpCalls("device?method=setManage"));
        waitUntil(() -> XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(ID + "@yixin") != null);
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.txt_device_name) != null);
        assertEquals("Hall feeder", ((TextView) list.getChildAt(0).findViewById(R.id.txt_device_name)).getText().toString());
    }

    @Test
    public void onlineDeviceBoundByItsTypedCode() {
        feeder = server.addDevice(ID, null, "Hall feeder");
        signInHome().findViewById(R.id.img_menu_scan).performClick();
        openHost(waitForStarted(home.get()));
        waitFor(AddFriendFragment.class);
        view(R.id.pairing_happnisscode_binding).performClick();
        waitFor(ManualInputFragment.class);
        ((EditText) view(R.id.pairing_type_entry)).setText(CODE);
        // Typing the code alone binds the device; the host then finishes with the success toast.
        ListView list = homeListAfterHostFinished();
        assertEquals(host.get().getString(R.string.pairing_add_friends_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(feeder.isAdmin(USER));
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.txt_device_name) != null);
        assertEquals("Hall feeder", ((TextView) list.getChildAt(0).findViewById(R.id.txt_device_name)).getText().toString());
    }

    @Test
    public void typedCodeOfADeviceAlreadyOnTheAccountIsReportedBound() {
        // The device already belongs to USER: bindDevice is still called with its id, and the host
        // closes with the already-exists toast.
        server.addDevice(ID, USER, "Hall feeder");
        signInHome();
        openHost(new Intent(app, HappyPetMainActivity.class).putExtra("action", "addFriend"));
        waitFor(AddFriendFragment.class);
        view(R.id.pairing_happnisscode_binding).performClick();
        waitFor(ManualInputFragment.class);
        ((EditText) view(R.id.pairing_type_entry)).setText(CODE);
        waitUntil(() -> host.get().isFinishing());
        assertEquals(host.get().getString(R.string.binding_device_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(ID, server.lastHttpParams("device?method=bindDevice").get("deviceId"));
    }
}
