/*
 * Checks that a push for the signed-in account becomes a system notification only when the
 * launcher is in front and the message type is one that gets shown. The server's push outlet hands
 * each body to PushChannel.deliver, which starts MyPushIntentService. push() runs that service by
 * hand, then waits until one more accept broadcast has been sent, so the counter field must grow
 * with every push. signInWithPushes must run first, since it sets the outlet and empties the queue
 * of services started at sign-in, and leave() decides whether the app counts as in the background.
 */
package com.galberex.hp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.core.service.MyPushIntentService;
import com.google.gson.JsonObject;
import com.umeng.message.PushChannel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** A message from the push stand-in becomes a notification that opens the home screen. */
public class PushNotificationTest extends AppTestBase {

    /**
     * Pushes handled so far in this test; broadcasts accumulate across pushes, so the second push
     * waits for a count of 2, not 1.
     */
    private int pushes;
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Signs in with the server's pushes going to the push stand-in. */
    private void signInWithPushes() {
        // Each push asserts that delivery was accepted, so a refused push fails the test inside
        // the server call instead of showing up later as a missing notification.
        server.pushOutlet = (token, body) -> assertTrue(PushChannel.deliver(app, token, body));
        signIn();
        // getNextStartedService removes what it returns, so this loop empties the queue and push()
        // then finds the service its own message started.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services sign-in started are not this test's
        }
    }

    /** The user leaves the app: the launcher is in front. */
    private void leave() {
        // A single running task with the launcher on top; without it the app stays in front, and
        // the second test shows that a feedPet push then makes no notification.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The server keeps and pushes a message; the host runs the push service the SDK started. */
    private void push(String type, String deviceName) {
        JsonObject content = new JsonObject();
        content.addProperty("msg", "Feeder news");
        content.addProperty("deviceName", deviceName);
        // Adding the message makes the server push it at once, which is why the started service
        // can be read on the next line.
        server.addMessage(USER, "feeder01", type, content);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyPushIntentService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1 for the intent that
        // delivery started.
        Robolectric.buildService(MyPushIntentService.class, started).create().startCommand(0, 1);
        // Copied into a local so the lambda can capture it.
        long expected = ++pushes;
        waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.galberex.action.accept_umeng_msg".equals(i.getAction())).count() == expected);
    }

    @Test
    public void aPushInTheBackgroundBecomesANotificationThatOpensHome() throws Exception {
        signInWithPushes();
        leave();
        push("feedPet", "Kitchen feeder");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // Sending the content intent starts an activity, which the shadow application records for
        // the next line to read.
        n.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(start(open) instanceof MainActivity);
    }

    @Test
    public void noNotificationWhileTheAppIsInFrontOrForAnUnknownType() {
        signInWithPushes();
        // Pushed before leave(), so the app is still in front; the second push comes in the
        // background but with a type that makes no notification.
        push("feedPet", "Kitchen feeder");
        leave();
        push("deviceOffline", "Kitchen feeder");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
