/*
 * Runs the XMPP login for the current stored user on a shared connection held by
 * XmppConnectionManager, plus roster, presence and device-status helpers. startLogin guards
 * against overlapping logins with loggingIn and starts a thread; doLogin picks credentials,
 * derives a token and logs in; onLoginSuccess announces presence, registers listeners, prunes the
 * roster and requests account info. The reply either reports success, runs syncUserData over HTTP,
 * switches to a master account and logs in again, or retries. The static credential fields,
 * retryCount and callback are shared by all these steps, so they assume one login at a time.
 */
package com.galberex.hp.command;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.command.codec.IqSender;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.db2.UnreadMessageManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.Logger;
import com.galberex.hp.crypto.RsaBase64Encoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.android.agoo.client.BaseRegistrar;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenFireManager {

    /**
     * Credentials of the login in progress; prepareCredentials fills them from the stored user,
     * and switchToMainAccount copies them into the user's third-party fields before replacing them
     * with the master account's.
     */
    private static String username = "";
    private static String password = "";
    /**
     * Derived secret that connectAndLogin sends as the password; it keeps its previous value when
     * userType matches none of the branches in prepareCredentials.
     */
    private static String token = "";
    private static String userType = "";
    /**
     * Reset to 0 by startLogin; retryLogin increments before comparing with 3, so the first
     * attempt plus three retries run before onFailure.
     */
    private static int retryCount;
    /**
     * Listener of the current login; every notify path reads it into a local, reports only if it
     * is non-null, then clears it, so one callback hears at most one outcome.
     */
    private static Callback callback;
    /**
     * Set under the class lock in startLogin so a second call is dropped; the notify paths,
     * handleLogout and switchToMainAccount clear it.
     */
    public static volatile boolean loggingIn;

    /**
     * Outcome listener for startLogin; onAuthFailure is reported without any retry, onFailure only
     * after the retries are used up.
     */
    public interface Callback {
        void onSuccess();
        void onFailure();

        // XMPP服务器认证失败
        void onAuthFailure();
    }

    public static void sendChatMessage(String userName, String msg) {
        Logger.verbose("OpenFireManager", msg);
        CommandHandler.sendChatMessage(userName + "@yixin", msg);
    }

    public static ChatManager getChatManager2() {
        return XmppConnectionManager.getInstance().getConnection().getChatManager();
    }

    public static Roster getRoster2() {
        return XmppConnectionManager.getInstance().getConnection().getRoster();
    }

    public static XMPPConnection getConnection() {
        return XmppConnectionManager.getInstance().getConnection();
    }

    /**
     * Retries run synchronously on the calling thread by recursing through login2 and doLogin.
     * Example: after three retries retryCount is 3; the next failure makes it 4, which exceeds 3,
     * so onFailure fires instead of a fourth retry.
     */
    private static void retryLogin() {
        if (++retryCount <= 3) {
            Logger.checkEnabled("OpenFireManager", "retry login:" + retryCount);
            login2();
        } else {
            Callback cb = callback;
            if (cb != null) {
                loggingIn = false;
                cb.onFailure();
                callback = null;
            }
        }
    }

    /**
     * Runs after login: the daemon starts unless forceOffline is set, an available presence and a
     * status-0 broadcast go out, and the listeners are registered before the roster is pruned to
     * entries whose subscription type is "both". The account-info request last decides the login
     * outcome.
     */
    private static void onLoginSuccess() {
        if (!AppConfig.getInstance().forceOffline) {
            AccountManager.getInstance().ensureDaemonRunning();
        }
        Logger.checkEnabled("OpenFireManager", username + "  Login Successfully!");
        Presence presence = new Presence(Presence.Type.available);
        XmppConnectionManager.getInstance().getConnection().sendPacket(presence);

        Intent intent = new Intent("com.galberex.action.changed_user_status");
        intent.putExtra("status", 0);
        O2obApplication.getInstance().sendBroadcast(intent);

        XmppConnectionManager.getInstance().registerConnectionListener();
        XmppConnectionManager.getInstance().registerChatListener();
        XmppConnectionManager.getInstance().addRosterListener2();
        XmppConnectionManager.getInstance().addPresenceListener();
        XmppConnectionManager.getInstance().registerFileTransferListener();
        removeFriendsExcept("both");

        if (LoginSession.getInstance().verified) {
            AccountManager.getInstance().syncDeviceStatus();
        }

        // The reply picks one of three paths: a KEY marks the user logged in and stores KEY and
        // secret; no KEY but a masterAccount restarts login as that account; neither means a
        // retry.
        connectAsync(new TimeoutCallback() {
            @Override
            public void onDetail(String KEY, String secret, String masterAccount, String token) {
                Logger.checkEnabled("OpenFireManager", "KEY:" + KEY +
                        "\nmasterAccount:" + masterAccount);

                if (KEY != null) {
                    O2obUser user = O2obUserManager.getInstance().getCurrentUser();
                    user.setMainAccountLoginStatus(true);
                    user.setIsLogined(true);

                    LoginSession appSession = LoginSession.getInstance();
                    O2obApplication.getInstance();
                    O2obUserManager userManager = O2obUserManager.getInstance();
                    appSession.setKey(KEY);
                    appSession.setSecret(secret);

                    // A session already verified just saves the user and reports success; the
                    // first verification sets the flag and leaves success to syncUserData, which
                    // reports it only after the device list is synced.
                    if (appSession.verified) {
                        userManager.saveUser(user);
                        notifySuccess();
                    } else {
                        appSession.verified = true;
                        syncUserData(user);
                    }
                    // The re-login loop runs only while the session is verified, so it starts
                    // here rather than before the KEY arrives.
                    XmppConnectionManager.getInstance().start2();
                } else if (KEY == null && masterAccount != null) {
                    // The token from the reply becomes the master account's password.
                    switchToMainAccount(masterAccount, token);
                } else {
                    retryLogin();
                }
            }
        });
    }

    private static void notifySuccess() {
        Callback cb = callback;
        if (cb != null) {
            loggingIn = false;
            cb.onSuccess();
            callback = null;
        }
    }

    private static void notifyAuthFailure() {
        Callback cb = callback;
        if (cb != null) {
            loggingIn = false;
            cb.onAuthFailure();
            callback = null;
        }
    }

    /**
     * Any exception from credential preparation or login is classified by searching its stack
     * trace text: a SASL PLAIN failure ends the login with onAuthFailure and no retry, and every
     * other error goes through retryLogin.
     */
    private static void doLogin() {
        try {
            prepareCredentials();
            Logger.checkEnabled("OpenFireManager", "Logining... ThreadId:" + Thread.currentThread().getId());
            if (OpenFireManager.connectAndLogin(username, token)) {
                onLoginSuccess();
            } else {
                retryLogin();
            }

        } catch (Exception e) {
            Logger.printThrowable("OpenFireManager", e);
            String emsg = AppUtil.stackTraceToString(e);
            if (emsg.contains("SASL authentication failed using mechanism PLAIN")) {
                notifyAuthFailure();
            } else if (emsg.contains("conflict(409)")) {
                retryLogin();
            } else {
                retryLogin();
            }
        }
    }

    private static void prepareCredentials() {
        O2obUser user = O2obUserManager.getInstance().getCurrentUser();
        boolean isLogined = user.getMainAccountLoginStatus();
        userType = user.getUsertype();
        if (!isLogined && "MAIN_ACCOUNT".equals(userType)) {
            username = user.getUsername().replace("@", "\\40");
            password = user.getPassword();
            userType = user.getUsertype();
        } else if (isLogined && "MAIN_ACCOUNT".equals(userType)) {
            username = user.getThirdPartyUsername().replace("@", "\\40");
            password = user.getThirdPartyPassword();
            userType = user.getThirdPartyUserType();
        } else {
            username = user.getUsername().replace("@", "\\40");
            password = user.getPassword();
        }
        Logger.checkEnabled("OpenFireManager", username);
        Logger.checkEnabled("OpenFireManager", userType);

        // Each user type gets its own prefix before the password; PHONE and EMAIL share one, and
        // Facebook and WeChat go through encodeCredential because their input is split in two.
        if (PlatfromSupport.QQ.toString().equals(userType)) {
            token = RsaBase64Encoder.encode("22#06#" + password);

        } else if (PlatfromSupport.SinaWeibo.toString().equals(userType)) {
            token = RsaBase64Encoder.encode("21#06#" + password);

        } else if (PlatfromSupport.Facebook.toString().equals(userType)) {
            token = encodeCredential("24#06#" + password);

        } else if (PlatfromSupport.Twitter.toString().equals(userType)) {
            token = RsaBase64Encoder.encode("25#06#" + password);

        } else if (PlatfromSupport.WeChat.toString().equals(userType)) {
            token = encodeCredential("23#06#" + password);

        } else if (PlatfromSupport.MAIN_ACCOUNT.toString().equals(userType)) {
            token = RsaBase64Encoder.encode("31#06#" + password);

        } else if (PlatfromSupport.PHONE.toString().equals(userType)) {
            token = RsaBase64Encoder.encode("1#06#" + password);

        } else if (PlatfromSupport.EMAIL.toString().equals(userType)) {
            token = RsaBase64Encoder.encode("1#06#" + password);
        }
    }

    /**
     * Acts only on a verified session: it clears loggingIn, disconnects, broadcasts status -2, and
     * starts the re-login thread unless one is already running.
     */
    public static void handleLogout() {
        if (LoginSession.getInstance().verified) {
            loggingIn = false;
            closeSession();
            Intent intent = new Intent("com.galberex.action.changed_user_status");
            intent.putExtra("status", -2);
            O2obApplication.getInstance().sendBroadcast(intent);

            if (!XmppConnectionManager.getInstance().isLoginThreadAlive()) {
                XmppConnectionManager.getInstance().start2();
            }
        }
    }

    private static void login2() {
        doLogin();
    }

    /**
     * The check-and-set of loggingIn happens under the class lock, so a second concurrent call
     * returns without invoking its callback. retryCount and callback are set only by the thread
     * that won the flag.
     */
    public static void startLogin(final Callback cb) {
        new Thread(new Runnable() {
            public void run() {
                synchronized (OpenFireManager.class) {
                    if (!loggingIn) {
                        loggingIn = true;
                    } else {
                        return;
                    }
                }
                retryCount = 0;
                callback = cb;
                login2();
            }
        }).start();
    }

    /**
     * Returns true only when an entry for the name exists and its removal succeeds; an unknown
     * name or an XMPPException gives false.
     */
    public static boolean removeFriend(String friendName) {
        Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
        RosterEntry entry = roster.getEntry(friendName + "@yixin");
        if (entry != null) {
            try {
                roster.removeEntry(entry);
                return true;
            } catch (XMPPException e) {
                Logger.printThrowable("OpenFireManager", e);
                Logger.checkEnabled("OpenFireManager", "删除好友：" + friendName + "失败");
                return false;
            }
        }
        return false;
    }

    /**
     * The name is lowercased, then compared with the part of each roster JID before "@", and the
     * entry must also have subscription type "both". Only entries reached through roster groups
     * are visited. Example: "Bob" matches an entry "bob@yixin" of type both.
     */
    public static boolean isMutualFriend(String name) {
        name = name.toLowerCase();
        Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
        Iterator<RosterGroup> it = roster.getGroups().iterator();
        while (it.hasNext()) {
            RosterGroup group = it.next();
            Iterator<RosterEntry> it2 = group.getEntries().iterator();
            while (it2.hasNext()) {
                RosterEntry entry = it2.next();
                String selfName = entry.getUser();
                int atIdx = selfName.indexOf("@");
                if (name.equals(selfName.substring(0, atIdx))
                        && "both".equals(entry.getType().name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the input at character 50 and encodes the two halves separately, joined by "#06#"; a
     * 70-character input yields the encoded first 50 and encoded last 20. Input shorter than 50
     * characters makes substring throw.
     */
    private static String encodeCredential(String password) {
        int offset = 50;
        StringBuffer sb = new StringBuffer();
        sb.append(RsaBase64Encoder.encode(password.substring(0, offset)) + "#06#");
        sb.append(RsaBase64Encoder.encode(password.substring(offset, password.length())));
        return sb.toString();
    }

    /**
     * Creates a roster entry in group "Friends" with no nickname, then sends a subscribed presence
     * from the user's own JID. Any failure is rethrown as a RuntimeException, which addFriendAsync
     * turns into onComplete(false).
     */
    private static void addFriend(String friendName) {
        try {
            XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
            Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
            roster.createEntry(friendName + "@yixin", null,
                    new String[]{"Friends"});

            Presence subscription = new Presence(Presence.Type.subscribed);
            subscription.setTo(friendName + "@yixin");
            String selfName = O2obUserManager.getInstance().getCurrentUser().getUsername();
            subscription.setFrom(selfName + "@yixin");
            conn.sendPacket(subscription);

            Logger.checkEnabled("OpenFireManager", "添加好友:" + subscription.toXML());
        } catch (Exception e) {
            Logger.printThrowable("OpenFireManager", e);
            throw new RuntimeException(e);
        }
    }

    public static void closeSession() {
        XmppConnectionManager.getInstance().disconnect();
    }

    /**
     * Drops a connection that is still connected first, logging but ignoring disconnect errors,
     * then sets global Smack options: a 15000 ms reply timeout, keep-alive disabled with -1, and
     * PLAIN as SASL mechanism at index 0. doLogin passes the derived token as password; a failed
     * login throws rather than returning false.
     */
    private static boolean connectAndLogin(String userName, String password) throws XMPPException {
        XMPPConnection conn = XmppConnectionManager.getInstance().currentConnection();
        if (conn != null && conn.isConnected()) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                Logger.verbose("OpenFireManager", "conn.disconnect() failed: Not connected to server");
            }
        }
        SmackConfiguration.setPacketReplyTimeout(15000);
        SmackConfiguration.setKeepAliveInterval(-1);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        XmppConnectionManager.getInstance().getConnection().login(userName, password);
        return true;
    }

    /**
     * Removes each roster entry whose subscription type name differs from the argument; a null
     * argument removes nothing. An exception stops the loop and is only logged.
     */
    public static void removeFriendsExcept(String groupType) {
        try {
            Roster roster = XmppConnectionManager.getInstance().getConnection().getRoster();
            Iterator<RosterGroup> it = roster.getGroups().iterator();
            while (it.hasNext()) {
                RosterGroup group = it.next();
                Iterator<RosterEntry> it2 = group.getEntries().iterator();
                while (it2.hasNext()) {
                    RosterEntry entry = it2.next();
                    if (groupType != null && !groupType.equals(entry.getType().name())) {
                        String selfName = entry.getUser();
                        int atIdx = selfName.indexOf("@");
                        removeFriend(selfName.substring(0, atIdx));
                    }
                }
            }
        } catch (Exception e) {
            Logger.printThrowable("OpenFireManager", e);
        }
    }

    /**
     * The result reaches listener.onComplete on the new thread, true after addFriend returns and
     * false on any exception; a null listener is skipped.
     */
    public static void addFriendAsync(final String friendName, final TimeoutCallback listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    addFriend(friendName);
                    if (listener != null) {
                        listener.onComplete(true);
                    }
                } catch (Exception e) {
                    Logger.printThrowable("OpenFireManager", e);
                    if (listener != null) {
                        listener.onComplete(false);
                    }
                }
            }
        }).start();
    }

    /**
     * The third-party pair is kept in the user's third-party fields and the master pair stored
     * with type MAIN_ACCOUNT and main login status false. So the next prepareCredentials takes the
     * first branch, and after onLoginSuccess sets the status true, later logins take the
     * third-party branch. loggingIn is cleared first so startLogin's guard lets the new login run
     * with the same callback and a fresh retryCount.
     */
    private static void switchToMainAccount(String masterAccount,String token) {
        loggingIn = false;
        String masterUsername = masterAccount;
        String masterPassword = token;

        O2obUser user = O2obUserManager.getInstance().getCurrentUser();
        user.setThirdPartyUsername(username);
        user.setThirdPartyPassword(password);
        username = masterUsername;
        password = masterPassword;

        user.setNickname("");//旨在清除来自于第三方的昵称
        user.setUsername(masterUsername);
        user.setPassword(masterPassword);
        user.setUsertype(PlatfromSupport.MAIN_ACCOUNT.toString());
        user.setUserDescription(masterUsername);
        user.setMainAccountLoginStatus(false);
        O2obUserManager.getInstance().saveUser(user);
        startLogin(callback);
    }

    /**
     * Queries the presence status URL for the device JID and reads only the first line of the
     * reply. The finally block calls onProgress exactly once on every path, including the early
     * returns and exceptions, which report 0.
     */
    public static void checkOnlineStatus(final Device device,final TimeoutCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                // 1 = online, 2 = offline, 0 otherwise
                int status = 0;
                try {
                    String urlStr = ServerConfig.getInstance().getServerUrl() + "/plugins/presence/status?" +
                            "jid=" + device.getDeviceId() + "@yixin&type=xml";
                    Logger.checkEnabled("OpenFireManager", "urlStr:" + urlStr);
                    URL url = new URL(urlStr);
                    URLConnection urlConnection = url.openConnection();
                    if (urlConnection == null) {
                        return;
                    }

                    BufferedReader input = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String str;
                    try {
                        str = input.readLine();
                    } finally {
                        input.close();
                    }
                    // An unavailable marker sets 2, but the checks below still run, so a later
                    // error marker resets the result to 0.
                    if (str.indexOf("type=\"unavailable\"") >= 0) {
                        status = 2;
                        Logger.checkEnabled("OpenFireManager", "在线状态:" + device.getDeviceId() + " 离线");
                    }

                    if (str.indexOf("type=\"error\"") >= 0) {
                        status = 0;
                        return;
                    }

                    if (str.indexOf("priority") >= 0 || str.indexOf("id=\"") >= 0) {
                        status = 1;
                        Logger.checkEnabled("OpenFireManager", "在线状态:" + device.getDeviceId() + " 在线");
                    }
                } catch (Exception e) {
                    Logger.printThrowable("OpenFireManager", e);
                } finally {
                    callback.onProgress(status);
                }
            }
        }).start();
    }

    /**
     * heartbeatPending is set before the IQ is sent.
     */
    public static void sendHeartbeat(TimeoutCallback listener) {
        Logger.checkEnabled("OpenFireManager", "send xmpp heartbeat ...");
        AppConfig.getInstance().heartbeatPending = true;
        new IqSender().sendHeartbeat(listener);
    }

    /**
     * Same as addFriendAsync without a listener; failures are only logged.
     */
    public static void addFriendSilently(final String friendName) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    addFriend(friendName);
                } catch (Exception e) {
                    Logger.printThrowable("OpenFireManager", e);
                }
            }
        }).start();
    }

    /**
     * Prefers the push registration id and stores it on the user; when it is null or empty, the
     * token already stored on the user is sent instead. On statusCode 0 the bind info, nickname
     * (only for PHONE, EMAIL and MAIN_ACCOUNT) and userPass are saved and the devices reconciled.
     * A non-zero status, any parse error or a network error leads to retryLogin, which logs in
     * again and reaches syncUserData once more.
     */
    public static void syncUserData(final O2obUser user) {
        String deviceToken = BaseRegistrar.getRegistrationId(O2obApplication.getInstance());
        if (deviceToken == null || "".equals(deviceToken)) {
            deviceToken = user.getDeviceToken();
        } else {
            user.setDeviceToken(deviceToken);
            O2obUserManager.getInstance().saveUser(user);
        }

        Map<String, String> map = new HashMap<>();
        map.put("username", O2obUserManager.getInstance().getCurrentUser().getUsername());
        map.put("username", user.getUsername());
        map.put("clientType", "2");
        map.put("local", AppUtil.isChinaLocale() ? "zh_CN" : "en_US");
        map.put("deviceToken", deviceToken);

        VolleyRequest.sendRequest("user?method=syncData", map, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Logger.checkEnabled("OpenFireManager", "deviceToken:" + user.getDeviceToken() + json.toString());
                    if (json.optInt("statusCode") == 0) {
                        AppConfig.getInstance().deviceListStale = false;

                        user.setUserBindInfo(json.get("userBindInfo").toString());

                        if (PlatfromSupport.PHONE.toString().equals(user.getUsertype())
                                || PlatfromSupport.EMAIL.toString().equals(user.getUsertype())
                                || user.getUsertype().equals(PlatfromSupport.MAIN_ACCOUNT
                                .toString())) {
                            user.setNickname(json.optString("nickname"));
                        }

                        String userPass = json.getString("userPass");
                        user.setUserPass(userPass);

                        O2obUserManager.getInstance().saveUser(user);
                        // Starts as every stored device of the user; each one the server returns
                        // is removed from this list, so what remains afterwards is deleted as
                        // stale.
                        List<Device> devices = DeviceManager.getInstance().listByUser(O2obUserManager.getInstance()
                                .getCurrentUser().getUsername());
                        List<Device> newDevices = new ArrayList<Device>();
                        JSONArray array = json.getJSONArray("devices");
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject deviceObj = array.getJSONObject(i);
                                JSONObject deviceManage = deviceObj.optJSONObject("deviceManage");
                                String adminUser = "";
                                // Without a deviceManage object the admin user is stored as empty.
                                if (deviceManage == null || "".equals(deviceManage)) {
                                    adminUser = "";
                                } else {
                                    adminUser = deviceManage
                                            .optString("adminUser");
                                }
                                Device deviceTmp = DeviceManager
                                        .getInstance()
                                        .getDevice(O2obUserManager.getInstance()
                                                .getCurrentUser().getUsername(), deviceObj
                                                .optString("deviceId"));
                                Device device;
                                // A device already stored for this user and deviceId is updated in
                                // place; otherwise a new one is built.
                                if (deviceTmp == null) {
                                    device = new Device();
                                } else {
                                    device = deviceTmp;
                                    devices.remove(device);
                                }
                                device.setAdminUserStyle(adminUser);
                                device.setDeviceServerId(deviceObj
                                        .optString("id"));
                                device.setDeviceId(deviceObj
                                        .optString("deviceUser"));
                                device.setDeviceName(deviceObj
                                        .optString("deviceName"));
                                device.setDeviceIcon(FileManager.getDeviceIconName(deviceObj
                                        .optString("deviceId")));
                                device.setDeviceUser(user.getUsername());
                                device.setDeviceDdns(deviceObj
                                        .optString("deviceDdns"));
                                device.setDeviceAudioType(deviceObj
                                        .optInt("audioType"));
                                device.setDeviceIdentifer(deviceObj.optLong("id"));
                                // sysVersion must parse as an integer and firmwareStatus must be
                                // present, or the exception aborts the sync into retryLogin;
                                // firmwareStatus "1" marks a firmware update as needed.
                                device.setDeviceVersionCode(Integer.parseInt(deviceObj.getString("sysVersion")));

                                device.setIsNeedUpdateFirmware(deviceObj
                                        .getString("firmwareStatus").equals(
                                                "1"));
                                device.setDeviceSerialNumber(deviceObj.optString("serialNumber"));
                                // The intro is read only when petInfo is neither empty nor the
                                // literal text "null".
                                if (!"".equals(deviceObj.optString("petInfo"))&& !"null".equals(deviceObj.optString("petInfo"))) {
                                    device.setDeviceIntroduce(deviceObj
                                            .optJSONObject("petInfo").optString("introduction"));
                                }
                                newDevices.add(device);
                            }
                            // Returned devices are saved and handed to the unread-message store
                            // before the stale ones are deleted.
                            DeviceManager.getInstance().saveAll(newDevices);
                            UnreadMessageManager.getInstance()
                                    .updateDevices(user.getUsername(), newDevices);
                            for (Device device : devices) {
                                DeviceManager.getInstance().deleteByUserAndId(device.getDeviceUser(), device.getDeviceId());
                            }
                        } else {
                            // An empty devices array deletes every stored device.
                            DeviceManager.getInstance().deleteAll();
                        }
                        O2obApplication.getInstance().sendBroadcast(new Intent("com.galberex.action.refresh_device_list"));
                        // The saved devices' online state is checked now; onLoginSuccess can do so
                        // only on logins after the first, when the devices are already stored.
                        AccountManager.getInstance().syncDeviceStatus();

                        notifySuccess();
                    } else {
                        retryLogin();
                    }
                } catch (Exception e) {
                    Logger.printThrowable("OpenFireManager", e);
                    retryLogin();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The retry starts before the error is logged.
                retryLogin();
                Logger.printThrowable("OpenFireManager", error);
            }
        });
    }

    /**
     * The reply comes back through listener.onDetail, which onLoginSuccess uses to decide the
     * login outcome.
     */
    public static void connectAsync(TimeoutCallback listener) {
        new IqSender().requestAccountInfo(listener);
    }

}
