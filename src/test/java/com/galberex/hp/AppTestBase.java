package com.galberex.hp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.easething.happypet.R;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.db2.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs each test against a fresh server stand-in on loopback, with the app's process-wide
 * singletons reset, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static final String USER = "alice@example.com";
    protected static final String PASSWORD = "secret";
    private static final String[] SINGLETONS = {"core.AppConfig", "core.ServerConfig", "core.state.LoginSession",
            "core.helper.AccountManager", "core.handler.MainHandler", "command.XmppConnectionManager",
            "db2.O2obUserManager", "db2.DeviceManager", "db2.FeedPlanManager", "db2.FeedHistoryManager",
            "db2.MessageManager", "db2.DownloadInfoManager", "db2.UnreadMessageManager", "db2.PetManager"};

    protected final StandInServer server = new StandInServer();
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("com.galberex.hp." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        OpenFireManager.loggingIn = false;
        Field callback = OpenFireManager.class.getDeclaredField("callback");
        callback.setAccessible(true);
        callback.set(null, null);
        server.start();
        ServerConfig config = ServerConfig.getInstance();
        config.host = StandInServer.HOST;
        config.xmppPort = server.xmppPort();
        config.httpPort = server.httpPort();
        server.addAccount(USER, PASSWORD, "Alice");
        // The app is in front: its toasts show.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), LoginActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void stopServer() throws InterruptedException {
        XmppConnectionManager.getInstance().stopRunning();
        // the server goes first: Smack's disconnect waits on its reader, which a closed socket frees
        server.stop();
        XmppConnectionManager.getInstance().disconnect();
        // lets the app's worker threads of this test (a login still retrying, the re-login loop,
        // XMPP listeners, HTTP replies) run out before the next test's server starts; a login that
        // ends meanwhile starts the re-login loop again, so it is stopped again each round
        long end = System.currentTimeMillis() + 20000;
        do {
            XmppConnectionManager.getInstance().stopRunning();
            Thread.sleep(300);
        } while ((OpenFireManager.loggingIn || XmppConnectionManager.getInstance().isLoginThreadAlive())
                && System.currentTimeMillis() < end);
    }

    /** Starts the launcher activity as the host would. */
    protected Activity launch() {
        return start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Starts the activity an intent names, as the host would after startActivity. */
    protected Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types the credentials on the sign-in screen and taps sign-in; returns the screen. */
    protected LoginActivity typeSignIn(String user, String password) {
        LoginActivity login = (LoginActivity) launch();
        ((EditText) login.findViewById(R.id.ed_main)).setText(user);
        ((EditText) login.findViewById(R.id.passwd)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Signs in from the start and returns the home screen that opens. */
    protected Activity signIn() {
        LoginActivity login = typeSignIn(USER, PASSWORD);
        return start(waitForStarted(login));
    }

    /** Signs in, taps an entry of the home menu and returns the screen it opens. */
    protected Activity fromHomeMenu(int entry) {
        Activity home = signIn();
        home.findViewById(entry).performClick();
        return start(waitForStarted(home));
    }

    /** Signs in and taps the device's picture on the home list once it shows online; returns the room's intent. */
    protected Intent roomIntent(String device) {
        Activity home = signIn();
        ListView list = home.findViewById(R.id.device_listview);
        waitUntil(() -> list.getChildCount() == 1);
        waitUntil(() -> DeviceManager.getInstance().findDevice(USER, device).getDeviceState() == 1);
        list.getChildAt(0).findViewById(R.id.img_device_last_frame).performClick();
        return waitForStarted(home);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected Intent waitForStarted(Activity from) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper, its clock following real time, until the condition holds (20 s at most). */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A condition that reads a host list another thread is adding to (broadcasts sent) may meet the change: not yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }
}
