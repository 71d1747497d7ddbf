/*
 * Checks keep-alive and network handling. It covers DaemonService's heartbeat against the test
 * server, the repeating alarm that restarts the daemon, the session closing after three unanswered
 * heartbeats, Wi-Fi and connectivity broadcasts becoming network_change broadcasts and the online
 * state, a sync on resume, and network events being ignored before sign-in. Started services don't
 * run on their own here, so the tests take their intents from the shadow's queue and build the
 * services by hand. networkChanges must be registered before the broadcast it should record.
 */
package com.galberex.hp.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import android.widget.ListView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.adapter.DeviceListAdapter;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.service.DaemonService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Keep-alive and the network state. */
public class KeepAliveTest extends AppTestBase {

    /** Signs in and plays the host's part for the service the app starts: DaemonService. */
    private ServiceController<DaemonService> signInAndStartDaemon() {
        // The first service queued after sign-in must be DaemonService.
        signIn();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
        // Only created; each test sends startCommand itself to trigger a heartbeat.
        return Robolectric.buildService(DaemonService.class, started).create();
    }

    @Test
    public void heartbeatAfterSignInIsAnsweredAndTheAlarmRestartsTheDaemon() throws Exception {
        ServiceController<DaemonService> daemon = signInAndStartDaemon();
        daemon.startCommand(0, 1);
        // One ping at the server and no heartbeat outstanding show that the reply was handled.
        waitUntil(() -> server.pingsReceived() == 1 && !AppConfig.getInstance().heartbeatPending);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The daemon's alarm repeats every 30,000 ms.
        assertEquals(30000, alarm.interval);
        // Firing the alarm's PendingIntent must start DaemonService again.
        alarm.operation.send();
        waitUntil(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && DaemonService.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void threeUnansweredHeartbeatsCloseTheSession() {
        ServiceController<DaemonService> daemon = signInAndStartDaemon();
        server.setAnswerPings(false);
        // Each round sends one heartbeat with its own start id, then waits until the server has
        // seen that many pings and nothing is pending.
        for (int miss = 1; miss <= 3; miss++) {
            final int sent = miss;
            daemon.startCommand(0, miss);
            waitUntil(() -> server.pingsReceived() == sent && !AppConfig.getInstance().heartbeatPending);
            if (miss < 3) {
                // After the first and second misses the connection is still open; only the third
                // closes it.
                assertNotNull(XmppConnectionManager.getInstance().currentConnection());
            }
        }
        waitUntil(() -> XmppConnectionManager.getInstance().currentConnection() == null);
    }

    /** The actions of the network_change broadcasts the app sends from now on. */
    private List<Integer> networkChanges() {
        // Records the action extra of every broadcast, or 99 when it has none.
        final List<Integer> changes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getIntExtra("action", 99));
            }
        }, new IntentFilter("com.galberex.hp.action.network_change"), Context.RECEIVER_NOT_EXPORTED);
        return changes;
    }

    @Test
    public void wifiChangesBecomeStatusBroadcastsAndTheOnlineState() {
        signIn();
        List<Integer> changes = networkChanges();

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        waitUntil(() -> changes.size() == 1);
        // Wi-Fi disabled maps to action -1 and an unusable network.
        assertEquals(-1, (int) changes.get(0));
        assertFalse(networkUsable());

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        waitUntil(() -> changes.size() == 2);
        // Wi-Fi enabled maps to action 0 and a usable network.
        assertEquals(0, (int) changes.get(1));
        assertTrue(networkUsable());
    }

    @Test
    public void aPhoneWithoutMobileNetworkReportsTheNetworkDownWhenWifiDrops() {
        signIn();
        List<Integer> changes = networkChanges();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // No mobile network info at all, and Wi-Fi disconnected.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));

        // A plain connectivity broadcast is enough to trigger the down report.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> changes.size() == 1);
        assertEquals(-1, (int) changes.get(0));
        assertFalse(networkUsable());
    }

    @Test
    public void aReloadRequestSyncsTheAccountAgain() {
        Intent home = waitForStarted(typeSignIn(USER, PASSWORD));
        // MainActivity is built by hand from the sign-in's intent, so pause and resume can be
        // driven below.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        ListView list = main.get().findViewById(R.id.device_listview);
        // No devices yet, so the list shows its placeholder.
        assertTrue(((DeviceListAdapter) list.getAdapter()).showPlaceholder);
        server.addDevice("feeder02", USER, "Porch feeder");
        // The stale flag plus a pause and resume make the app start SyncUserDataService.
        AppConfig.getInstance().deviceListStale = true;
        main.pause().resume();
        Intent started = shadowOf(app).getNextStartedService();
        // Skips other services queued since sign-in until the sync service appears.
        while (!SyncUserDataService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(SyncUserDataService.class, started).create().startCommand(0, 1);
        // After the sync, the list shows the one new device and the stale flag is cleared.
        waitUntil(() -> !((DeviceListAdapter) list.getAdapter()).showPlaceholder);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(AppConfig.getInstance().deviceListStale);
    }

    /** What the app's network check answers (AppConfig.checkNetwork reads the online state). */
    private static boolean networkUsable() {
        // The result is read right after checkNetwork returns, so it stays false unless the
        // callback ran inside that call.
        final boolean[] usable = new boolean[1];
        AppConfig.getInstance().checkNetwork(new TimeoutCallback() {
            @Override
            public void onComplete(boolean available) {
                usable[0] = available;
            }
        });
        return usable[0];
    }

    @Test
    public void networkEventsBeforeSignInAreIgnored() throws Exception {
        launch();
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // Gives any receiver time to act; the network must still be usable and no connection open.
        Thread.sleep(200);
        waitUntil(() -> true);
        assertTrue(networkUsable());
        assertNull(XmppConnectionManager.getInstance().currentConnection());
    }
}
