/*
 * Checks login, request signing and incoming notices against the test server. Login tests save a
 * user and call OpenFireManager.startLogin. The callback's outcome lands in a one-element array
 * that stays null until a callback runs, so each test polls it with waitUntil. Tokens are checked
 * by splitting them on #06# and measuring each Base64 part's decoded length. Broadcasts are caught
 * by receivers registered on the application, and the server's account and device records are read
 * back to confirm what reached them.
 */
package com.galberex.hp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.Account;

/** The rules the session rests on: login tokens per user type, request signatures, reply envelopes. */
public class SessionRulesTest extends AppTestBase {

    private static final String WX = "wx_openid_0001";
    /**
     * Long enough to be split into two RSA blocks, unlike the main account's one-block token.
     */
    private static final String LONG_TOKEN = "wechat-access-token-0123456789-0123456789-0123456789";

    /** Starts the app's login for a user saved as the sign-in screen saves it; returns the outcome. */
    private String[] login(String name, String password, String type) {
        O2obUser user = new O2obUser();
        user.setUsername(name);
        user.setPassword(password);
        user.setUsertype(type);
        O2obUserManager.getInstance().saveUser(user);
        return login();
    }

    /** Starts the app's login for the current user, as the sign-in screen and the re-login loop do. */
    private static String[] login() {
        // A one-element array lets the anonymous callback write the outcome after this method has
        // returned.
        String[] outcome = new String[1];
        OpenFireManager.startLogin(new OpenFireManager.Callback() {
            @Override public void onSuccess() { outcome[0] = "success"; }
            @Override public void onFailure() { outcome[0] = "failure"; }
            @Override public void onAuthFailure() { outcome[0] = "auth"; }
        });
        return outcome;
    }

    /** Lengths of the RSA blocks of a token: Base64 parts joined by "#06#". */
    private static List<Integer> blocks(String token) {
        List<Integer> sizes = new ArrayList<>();
        // The MIME decoder also accepts line breaks inside a part. 128 bytes is one block of a
        // 1024-bit key.
        for (String part : token.split("#06#")) sizes.add(Base64.getMimeDecoder().decode(part).length);
        return sizes;
    }

    private List<Intent> collect(String action) {
        // Synchronized because the receiver adds to it while waitUntil's checks read it.
        List<Intent> got = Collections.synchronizedList(new ArrayList<>());
        O2obApplication.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, new IntentFilter(action));
        return got;
    }

    @Test
    public void boundThirdPartyAccountSwitchesToItsMainAccountOnEveryLogin() {
        // Bound to USER through masterAccount and masterToken, so its login goes on to the main
        // account.
        Account wx = server.addAccount(WX, "unused", "wx");
        wx.masterAccount = USER;
        wx.masterToken = "master-token";
        String[] outcome = login(WX, LONG_TOKEN, "WeChat");
        waitUntil(() -> outcome[0] != null);
        assertEquals("success", outcome[0]);
        // WeChat's token is split into two RSA blocks; the main account's is one.
        assertEquals(List.of(128, 128), blocks(wx.lastToken));
        assertEquals(List.of(128), blocks(server.account(USER).lastToken));
        O2obUser user = O2obUserManager.getInstance().getCurrentUser();
        assertEquals(USER, user.getUsername());
        // The current user becomes the main account, and the WeChat token is kept as its
        // third-party password for later logins.
        assertEquals("MAIN_ACCOUNT", user.getUsertype());
        assertEquals(LONG_TOKEN, user.getThirdPartyPassword());
        // A main account already logged in logs in again with its third-party name, password and type.
        String firstWxToken = wx.lastToken;
        // the re-login loop drops a login started while one of its own runs: let it settle first
        waitUntil(() -> !OpenFireManager.loggingIn && XmppConnectionManager.getInstance().getConnection().isAuthenticated());
        // No user is saved here: login() uses the main account that is now stored as current.
        String[] again = login();
        waitUntil(() -> again[0] != null);
        assertEquals("success", again[0]);
        // Each login encrypts the token anew, so its content differs while the block sizes stay
        // 128 and 128.
        assertNotEquals(firstWxToken, wx.lastToken);
        assertEquals(List.of(128, 128), blocks(wx.lastToken));
        assertTrue(server.isOnline(USER));
    }

    @Test
    public void tooShortSplitTokenEndsTheLoginAsFailed() {
        server.addAccount("fb_1", "unused", "fb");
        // "short" ends the login as a failure.
        String[] outcome = login("fb_1", "short", "Facebook");
        waitUntil(() -> outcome[0] != null);
        assertEquals("failure", outcome[0]);
        // The logging-in flag is cleared, and the server has opened no session for the account.
        assertFalse(OpenFireManager.loggingIn);
        assertEquals(0, server.sessionCount("fb_1"));
    }

    @Test
    public void wrongSecretIsRefusedAndTheSessionStartsAfresh() throws Exception {
        signIn();
        waitUntil(() -> server.isOnline(USER));
        // Kept to prove later that the re-login replaced the key.
        String oldKey = LoginSession.getInstance().getKey();
        // With a wrong secret the request's signature does not match, and the server answers
        // Permission denied.
        LoginSession.getInstance().setSecret("not-the-secret");
        List<Intent> status = collect("com.galberex.action.changed_user_status");
        String[] error = new String[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("username", USER);
        VolleyRequest.sendRequest("user?method=syncData", params, new VolleyCallback() {
            @Override public void onSuccess(JSONObject response) { error[0] = "ok"; }
            @Override public void onError(VolleyError e) { error[0] = e.getMessage(); }
        });
        waitUntil(() -> error[0] != null);
        assertEquals("Permission denied", error[0]);
        waitUntil(() -> status.stream().anyMatch(i -> i.getIntExtra("status", 0) == -2));
        // The re-login loop logs in again and the account-key IQ hands out a fresh, valid key.
        waitUntil(() -> server.isOnline(USER) && !oldKey.equals(LoginSession.getInstance().getKey()));
        String key = LoginSession.getInstance().getKey();
        // The new secret matches what the server holds for the new key, so later requests are
        // signed to match.
        waitUntil(() -> server.account(USER).secretOf(key).equals(LoginSession.getInstance().getSecret()));
    }

    @Test
    public void replyEnvelopeReachesTheRowItNamesAndItsResultCode() {
        server.addDevice("feeder01", USER, "Kitchen");
        server.addDevice("feeder02", USER, "Hall");
        signIn();
        waitUntil(() -> server.isOnline(USER));
        // the sign-in's presence checks have stored both rows' state
        waitUntil(() -> server.httpCalls("presence") >= 2
                && DeviceManager.getInstance().findDevice(USER, "feeder01").getDeviceState() == 1
                && DeviceManager.getInstance().findDevice(USER, "feeder02").getDeviceState() == 1);
        // feeder02 becomes the session id while feeder01 does not.
        AppConfig.getInstance().setSessionId("feeder02");
        List<Intent> led = collect("com.galberex.hp.action.update_led6_status");
        JsonObject content = new JsonObject();
        content.addProperty("Led6Status", 1);
        // Notice 69 from feeder02 carries Led6Status. The envelope names the device, so only
        // feeder02's row changes.
        server.device("feeder02").notifyUser(USER, 69, content, 0);
        waitUntil(() -> !led.isEmpty());
        assertEquals(1, (int) DeviceManager.getInstance().findDevice(USER, "feeder02").getDeviceLed6Status());
        assertNotEquals(Integer.valueOf(1), DeviceManager.getInstance().findDevice(USER, "feeder01").getDeviceLed6Status());
        // A 93 notice with result 1 from feeder01, which is not the session device, still shows
        // the restart-failed toast.
        server.device("feeder01").notifyUser(USER, 93, null, 1);
        String failed = O2obApplication.getInstance().getString(R.string.ready_restart_failed);
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void presenceCheckMarksUnknownAsOfflineForTheOpenRoom() {
        server.addDevice("feeder01", USER, "Kitchen");
        signIn();
        waitUntil(() -> server.isOnline(USER));
        // ghost01 exists only in the local store, so the server's presence plugin does not know
        // it.
        Device ghost = new Device();
        ghost.setDeviceUser(USER);
        ghost.setDeviceId("ghost01");
        ghost.setDeviceState(1);
        DeviceManager.getInstance().saveAll(Collections.singletonList(ghost));
        AppConfig.getInstance().setSessionId("ghost01");
        List<Intent> status = collect("com.galberex.action.changed_device_status");
        AccountManager.getInstance().syncDeviceStatus();
        waitUntil(() -> !status.isEmpty()
                && DeviceManager.getInstance().findDevice(USER, "feeder01").getDeviceState() == 1);
        // The presence plugin knows no "ghost01": the state is unknown, shown as offline (-3).
        assertEquals(-3, status.get(0).getIntExtra("status", 0));
        // The broadcast reports -3, but the stored state of the unknown device is 0, while
        // feeder01 stays at 1.
        assertEquals(0, (int) DeviceManager.getInstance().findDevice(USER, "ghost01").getDeviceState());
    }
}
