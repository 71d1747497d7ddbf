package com.galberex.hp.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.FeedHistoryManager;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.view.dialog.TimeInputDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules the room's jobs rest on: the plan list's order and limit, the time dialog, the device's replies. */
public class RoomRulesTest extends RoomTestBase {

    @Test
    public void plansAreListedLatestFirstAndTwelveAtMost() {
        enterRoom("06:00", "21:30", "12:00", "07:15", "18:00", "09:45", "15:00", "10:30", "20:00", "13:20", "08:00");
        ListView list = planList();
        waitUntil(() -> list.getChildCount() == 11);
        String[] latestFirst = {"21:30", "20:00", "18:00", "15:00", "13:20", "12:00", "10:30", "09:45", "08:00", "07:15", "06:00"};
        for (int i = 0; i < 11; i++) {
            assertEquals(latestFirst[i], ((TextView) list.getChildAt(i).findViewById(R.id.showtime)).getText().toString());
            assertEquals(String.valueOf(i + 1), ((TextView) list.getChildAt(i).findViewById(R.id.txt_plan_num)).getText().toString());
        }
        room.findViewById(R.id.addPlanTime).performClick();
        waitUntil(() -> list.getChildCount() == 12);
        // the new plan waits at the end, the others locked, until it is confirmed
        assertEquals("00:00", ((TextView) list.getChildAt(11).findViewById(R.id.showtime)).getText().toString());
        assertFalse(list.getChildAt(0).findViewById(R.id.upSwitchBox).isEnabled());
        room.findViewById(R.id.addPlanTime).performClick();
        assertEquals(room.getString(R.string.feed_limit), ((TextView) dialog().findViewById(R.id.dialog_message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getChildCount());
        assertEquals(0, sent(23));
    }

    /** Types {@code keys} ('x' deletes) on a fresh time dialog seeded with 08:30, confirms, returns its result. */
    static String typed(Activity activity, String keys) {
        TimeInputDialog dialog = new TimeInputDialog(activity, "0830", R.style.Dialog);
        dialog.show();
        View keypad = dialog.findViewById(R.id.numinputtable_time);
        for (char c : keys.toCharArray()) keypad.findViewWithTag(c == 'x' ? -1 : c - '0').performClick();
        keypad.findViewWithTag(10).performClick();
        return dialog.getResult();
    }

    @Test
    public void theTimeDialogTakesOnlyTimesOfTheDay() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("0745", typed(a, "0745"));
        assertEquals("0745", typed(a, "745"));   // a first digit above 2 is the hour's second digit
        assertEquals("0907", typed(a, "097"));   // a minute's first digit above 5 is its second digit
        assertEquals("2300", typed(a, "25300")); // 25 is refused at its second digit
        assertEquals("1330", typed(a, "12x330"));
        assertEquals("2330", typed(a, "4xx2330")); // the hour typed before a correction does not count
        assertEquals("", typed(a, "2400"));      // hour 24 takes no minutes: the time stays incomplete
        assertEquals(a.getString(R.string.message_time_setting_incomplete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDevicesPlanAndFeedRepliesReachTheStore() {
        signIn();
        waitUntil(() -> server.isOnline(USER) && DeviceManager.getInstance().findDevice(USER, DEVICE) != null);
        // a feed result while no room is open is dropped
        feeder.notifyUser(USER, 58, JsonParser.parseString("{overfeed:0,data:[{feedDate:'20240105',feedTimes:1,feedAmount:25}],"
                + "feedInfo:{lastFeedTime:{},nextFeedTime:{},thisTimeFeeding:{feedNum:1}}}").getAsJsonObject(), 0);
        // a plan list (after an add, 61) replaces the stored plans and the feeding times
        JsonObject plans = JsonParser.parseString("{allFeedPlan:[{deviceId:'" + DEVICE + "',planId:'a',feedTime:'07:00',feedScore:2,"
                + "planStatus:1}],lastFeedTime:{},nextFeedTime:{feedDate:'1700000000000',feedAmount:50,timeZone:'Asia/Tokyo'}}").getAsJsonObject();
        feeder.notifyUser(USER, 61, plans, 0);
        waitUntil(() -> FeedPlanManager.getInstance().listByDevice(DEVICE).size() == 1);
        Device device = DeviceManager.getInstance().findDevice(USER, DEVICE);
        assertEquals("1700000000000", device.getNextFeedingTime());
        assertEquals("2", device.getNextFeedingCopies());
        assertEquals("Asia/Tokyo", device.getDeviceTimeCity());
        assertEquals("07:00", FeedPlanManager.getInstance().listByDevice(DEVICE).get(0).getFeedTime());
        // a refused delete (63) only says so
        plans.add("allFeedPlan", new JsonArray());
        feeder.notifyUser(USER, 63, plans, 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RoomRulesTest.string(R.string.delete_plan_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FeedPlanManager.getInstance().listByDevice(DEVICE).size());
        assertTrue(FeedHistoryManager.getInstance().listByDevice(DEVICE).isEmpty());
    }

    static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
