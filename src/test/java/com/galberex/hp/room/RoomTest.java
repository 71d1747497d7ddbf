/*
 * Each test runs one room feature end to end. It first seeds the feeder with plans, today's
 * totals, a version or a limit, then opens the room through enterRoom and taps the room's views.
 * It then checks three places: the feeder's received commands and plan map, the texts on screen,
 * and the app's stores (FeedPlanManager, FeedHistoryManager, DeviceManager). Replies arrive
 * asynchronously, so any check that depends on a round trip goes through waitUntil. Plain asserts
 * come after a wait, or check that something has not happened yet.
 */
package com.galberex.hp.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.FeedHistoryManager;
import com.galberex.hp.db2.FeedPlanManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.DeviceStandIn;

/** Opening a room, feeding now, feed plans and rebooting, each from the home list. */
public class RoomTest extends RoomTestBase {

    @Test
    public void openingARoomShowsTheServersFeedTotalsPlansAndMonthChart() {
        server.addDevice("other", "bob@example.com", "x"); // not this account's
        DeviceStandIn d = feeder;
        addPlan(d, "p2", "07:00", 4, 0); // switched off: not the next feeding
        // Today's entry in the feeder's daily totals, keyed as today() formats it. Index 1 holds
        // grams. Two portions feed 50 g in the next test, so a portion is 25 g, and 75 g is the 3
        // portions awaited below.
        d.feedDays.put(today(d), new int[] {2, 75});
        // A feed one minute ago, so clock() of it is the expected last-feeding time, and its 50 g
        // shows as 2 portions.
        d.lastFeedMillis = System.currentTimeMillis() - 60000;
        d.lastFeedGrams = 50;
        enterRoom("08:30");
        waitUntil(() -> text(R.id.mTxt_feeding_copies).equals("3"));

        // The room's info request names the device by its numeric serverId, not by the string
        // DEVICE.
        assertEquals(String.valueOf(d.serverId), server.lastHttpParams("device?method=loadDeviceInfo").get("id"));
        assertEquals(clock(d, d.lastFeedMillis), text(R.id.last_feeding_time));
        assertEquals("2", text(R.id.last_feeding_copies));
        // The 08:30 time and its 2 portions come from the plan enterRoom adds, switched on with
        // two portions.
        assertEquals("08:30", text(R.id.next_feeding_time));
        assertEquals("2", text(R.id.next_feeding_copies));
        // the month chart: one column per day of the 30 the server sent, today's 75 g in the store
        List<FeedHistory> month = FeedHistoryManager.getInstance().listByDevice(DEVICE);
        // Thirty history rows are stored, and the last one, index 29, is today's, holding the 75 g
        // seeded above.
        assertEquals(30, month.size());
        assertEquals(75, (int) month.get(29).getValue());
        float density = room.getResources().getDisplayMetrics().density;
        View chart = room.findViewById(R.id.ll_acharView);
        // Each product is cut to whole pixels before summing: at density 1 this is 2 × 30 + 29 ×
        // 60 = 1800 px. The width is set only after layout, so it must be awaited.
        waitUntil(() -> chart.getWidth() == 2 * (int) (30 * density) + 29 * (int) (60 * density));
        // the drawer lists the device's plans; the device was asked for its status (50)
        waitUntil(() -> planList().getChildCount() == 2);
        // Both plans are listed, the switched-off 07:00 one as well.
        assertTrue(row("08:30") != null && row("07:00") != null);
        waitUntil(() -> sent(50) == 1);
    }

    @Test
    public void feedingFromThePanelAddsToTheHistoryAndTotals() {
        feeder.versionCode = 16; // feeds from the two-button panel
        enterRoom();
        // The feeder has no entry for today, so the total starts at 0.
        assertEquals("0", text(R.id.mTxt_feeding_copies));

        View feed = room.findViewById(R.id.img_menu_feedpet);
        waitUntil(feed::isEnabled); // permissions (90) are in
        feed.performClick();
        // Waiting for the button to be clickable keeps the tap from landing before the panel takes
        // it.
        View button = room.findViewById(R.id.btn_cg);
        waitUntil(button::isClickable);
        button.performClick(); // 18, two portions
        waitUntil(() -> text(R.id.mTxt_feeding_copies).equals("2"));

        waitUntil(() -> room.getString(R.string.feed_success).equals(ShadowToast.getTextOfLatestToast()));
        // Two portions add 50 g to today's total on the feeder.
        assertEquals(50, feeder.feedDays.get(today(feeder))[1]);
        // The last-feeding line now shows the time of this feed, formatted in the feeder's zone.
        assertEquals(clock(feeder, feeder.lastFeedMillis), text(R.id.last_feeding_time));
        assertEquals("2", text(R.id.last_feeding_copies));
        List<FeedHistory> month = FeedHistoryManager.getInstance().listByDevice(DEVICE);
        // The newest history row is today's and holds the same 50 g.
        assertEquals(50, (int) month.get(month.size() - 1).getValue());
    }

    @Test
    public void anOverfeedIsFedOnlyAfterTheUserConfirms() {
        feeder.dailyLimit = 25; // below two portions
        enterRoom();

        View feed = room.findViewById(R.id.img_menu_feedpet); // an older device: a long press feeds
        waitUntil(feed::isEnabled);
        feed.performLongClick();
        // With the limit below two portions, the long press opens the overfeed dialog instead of
        // feeding.
        waitUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals(room.getString(R.string.message_dialog_pet_over_feed),
                ((TextView) dialog().findViewById(R.id.dialog_message)).getText().toString());
        // Nothing has been fed while the dialog waits.
        assertFalse(feeder.feedDays.containsKey(today(feeder)));
        tapConfirm();
        waitUntil(() -> text(R.id.mTxt_feeding_copies).equals("2"));
        // The feed sent after confirming carries forceFeeding 1.
        assertEquals(1, feeder.lastCommand.getAsJsonObject("CONTENT").get("forceFeeding").getAsInt());
        // The forced feed still adds the full two portions, 50 g, despite the 25 g limit.
        assertEquals(50, feeder.feedDays.get(today(feeder))[1]);
    }

    @Test
    public void aNewPlanTakesTheTypedTimeAndCountAndTheDevicesListIsShown() {
        enterRoom("08:30");
        waitUntil(() -> planList().getChildCount() == 1);
        // Opens the drawer that holds the add button.
        room.findViewById(R.id.openSlidingMenu).performClick();
        room.findViewById(R.id.addPlanTime).performClick();
        // A new plan first appears as a 00:00 row.
        waitUntil(() -> row("00:00") != null);
        row("00:00").findViewById(R.id.layout_settime).performClick();
        // Types on the dialog the time area opened; 0745 becomes the row's 07:45.
        typeTime("0745");
        waitUntil(() -> row("07:45") != null);
        row("07:45").findViewById(R.id.layout_numset).performClick();
        // Three portions, which reach the device as feedScore 3.
        dialog().findViewById(R.id.mImg_food_count3).performClick();
        dialog().findViewById(R.id.layout_feed_confirm).performClick();
        assertEquals(0, sent(23)); // nothing goes out before the row is confirmed
        row("07:45").findViewById(R.id.mBtn_confirm_modify).performClick();

        waitUntil(() -> feeder.plans.size() == 2 && planList().getChildCount() == 2);
        // The planId is the one the add command carried, so the device's copy is looked up by it.
        JsonObject added = feeder.lastCommand.getAsJsonObject("CONTENT").getAsJsonObject("PlanDesc");
        JsonObject stored = feeder.plans.get(added.get("planId").getAsString());
        assertEquals("07:45", stored.get("feedTime").getAsString());
        assertEquals(3, stored.get("feedScore").getAsInt());
        assertEquals(23, feeder.lastCommand.get("COMMAND_TYPE").getAsInt());
        // The row's count shows 3 only after the device's reply.
        waitUntil(() -> ((TextView) row("07:45").findViewById(R.id.num)).getText().toString().equals("3"));
        // Once the row is confirmed, no pending plan is left in the store.
        assertFalse(FeedPlanManager.getInstance().hasPendingPlan(DEVICE));
    }

    @Test
    public void aPlanIsEditedSwitchedOffAndDeletedOnTheDevice() {
        // enterRoom names plans by index: p0 is 08:30 and p1 is 18:00.
        enterRoom("08:30", "18:00");
        waitUntil(() -> planList().getChildCount() == 2);
        ListView list = planList();
        // The list is latest first, so 18:00 sits at index 0 and 08:30 at 1. The index is looked
        // up rather than assumed.
        int at = list.indexOfChild(row("08:30"));
        list.performItemClick(list.getChildAt(at), at, at); // opens the row's edit area
        row("08:30").findViewById(R.id.layout_settime).performClick();
        typeTime("0915");
        waitUntil(() -> feeder.plans.get("p0").get("feedTime").getAsString().equals("09:15") && row("09:15") != null);
        // An edit goes out as type 13, unlike the add's 23.
        assertEquals(13, feeder.lastCommand.get("COMMAND_TYPE").getAsInt());

        row("18:00").findViewById(R.id.upSwitchBox).performClick();
        waitUntil(() -> feeder.plans.get("p1").get("planStatus").getAsInt() == 0);

        row("09:15").findViewById(R.id.item_right).performClick();
        // The delete dialog names the plan by its new time.
        assertTrue(((TextView) dialog().findViewById(R.id.dialog_message)).getText().toString().contains("09:15"));
        tapConfirm();
        waitUntil(() -> !feeder.plans.containsKey("p0") && planList().getChildCount() == 1);
        assertEquals(25, feeder.lastCommand.get("COMMAND_TYPE").getAsInt());
        // The store keeps only p1, and its switched-off status has reached the store too.
        waitUntil(() -> {
            List<FeedPlan> stored = FeedPlanManager.getInstance().listByDevice(DEVICE);
            return stored.size() == 1 && stored.get(0).getPlanStatus() == 0;
        });
    }

    @Test
    public void recommendedPlansReplaceTheDevicesPlans() {
        enterRoom("08:30");
        room.findViewById(R.id.mtxt_tjfa).performClick();
        dialog().findViewById(R.id.mLinear_chichang).performClick(); // eats a lot: five plans of three portions
        dialog().findViewById(R.id.layout_tjjh_confirm).performClick();
        // Confirming the recommendation opens a second dialog with its own confirm button, which
        // must be showing before the tap.
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.confirm) != null);
        tapConfirm();

        // The five recommended plans replace p0 instead of joining it.
        waitUntil(() -> feeder.plans.size() == 5 && !feeder.plans.containsKey("p0"));
        waitUntil(() -> planList().getChildCount() == 5);
        for (String time : new String[] {"09:00", "10:00", "12:00", "15:00", "18:00"})
            assertEquals("3", ((TextView) row(time).findViewById(R.id.num)).getText().toString());
        // the list that came back from the device is the stored one, under the device
        waitUntil(() -> FeedPlanManager.getInstance().listByDevice(DEVICE).size() == 5);
    }

    @Test
    public void rebootingDisablesTheButtonUntilTheDeviceIsBack() {
        feeder.rebootMillis = 3000; // the disabled button is seen before the device is back
        enterRoom();
        View reboot = room.findViewById(R.id.mRel_reboot_device);
        room.findViewById(R.id.openSlidingMenu).performClick();
        reboot.performClick();
        tapConfirm();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null); // 93: the device restarts
        assertEquals(room.getString(R.string.ready_restart_success), ShadowToast.getTextOfLatestToast());
        // The button is off right after the restart toast, while the device is still rebooting.
        assertFalse(reboot.isEnabled());
        waitUntil(reboot::isEnabled);
        // By the time the button is back, exactly one type 49 command has gone out.
        assertEquals(1, sent(49));
        // The last toast is the device's name in quotes joined to the success text.
        waitUntil(() -> ("\"Kitchen feeder\"" + room.getString(R.string.restart_success)).equals(ShadowToast.getTextOfLatestToast()));
        // The stored rebooting flag clears as well.
        waitUntil(() -> !DeviceManager.getInstance().findDevice(USER, DEVICE).getIsRebootingDevice());
    }
}
