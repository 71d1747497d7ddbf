package com.galberex.hp.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.db2.O2obUserManager;
import com.org.appspot.apprtc.AppRTCAudioManager;
import com.org.appspot.apprtc.AppRTCClient;
import com.org.appspot.apprtc.PeerConnectionClient;
import com.umeng.message.PushAgent;

import org.jivesoftware.smack.XMPPConnection;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide state of the app: the flags the screens and services share, the open screens, and
 * the device whose room is open.
 */
public class AppConfig {

    private static AppConfig instance;

    /** Adding-device mode: the phone is on the device's access point, not on the server. */
    public boolean forceOffline;
    /** The pairing flow needs the XMPP login back. */
    public boolean needsSync;
    /** The device list must be reloaded. */
    public boolean deviceListStale;
    /** The app update download is running. */
    public boolean updateDownloading;
    /** The app update download is paused. */
    public boolean updatePaused;
    public boolean heartbeatPending;
    public boolean heartbeatEnabled;
    /** The video call is paused or blocked. */
    public boolean callBlocked;
    /** Id of the device being added. */
    public String addingDeviceId = "";
    public int retryCount;
    /** TCP port of the device's access-point socket. */
    public int localPort = 8989;

    private String sessionId = "";
    private boolean online = true;
    private long startTime;
    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != -1;
    }

    /** -1 no network, 1 Wi-Fi, 2 mobile. */
    public int getNetworkType() {
        return getNetworkType(O2obApplication.getInstance());
    }

    private int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    public void checkNetwork(TimeoutCallback callback) {
        callback.onComplete(online && getNetworkType() != -1);
    }

    public boolean checkAuthentication(Context context) {
        XMPPConnection connection = XmppConnectionManager.getInstance().currentConnection();
        return isNetworkAvailable(context) && connection != null && connection.isAuthenticated();
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void registerActivity(Activity activity, String name) {
        activities.put(name, activity);
    }

    public void finishAllActivities() {
        for (Activity activity : activities.values()) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    public String buildAvatarFileName(String username, String userType) {
        return "userIcon_" + username + "_" + userType + ".png";
    }

    public String getAvatarFileName() {
        O2obUser user = O2obUserManager.getInstance().getCurrentUser();
        return buildAvatarFileName(user.getUsername(), user.getUsertype());
    }

    /** The push aliases of the user's devices go with the user. */
    public void removeDeviceAliases(String username) {
        PushAgent.getInstance(O2obApplication.getInstance()).removeAlias(username, "HappyPet");
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public void resetState() {
        forceOffline = false;
        needsSync = false;
        deviceListStale = false;
        callBlocked = false;
        heartbeatPending = false;
        addingDeviceId = "";
        sessionId = "";
    }

    // The RTC objects of the video call, kept for the whole app (VideoAreaFragment sets them).
    private AppRTCAudioManager rtcAudioManager;
    private AppRTCClient appRtcClient;
    private PeerConnectionClient peerConnectionClient;
    /** No call's RTC objects are set up yet; HeartbeatService sends the 0x1D heartbeat only while false. */
    private boolean callReady = true;

    public void setAudioManager(AppRTCAudioManager audioManager) { this.rtcAudioManager = audioManager; }

    public void setAppRtcClient(AppRTCClient appRtcClient) { this.appRtcClient = appRtcClient; }

    public void setPeerConnectionClient(PeerConnectionClient client) { this.peerConnectionClient = client; }

    public void onRtcInitialized() { callReady = false; }

    public boolean isCallReady() { return callReady; }

    private NotificationManager notificationManager;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void cancelNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
