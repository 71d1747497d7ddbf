/*
 * Gives room tests one feeder bound to the signed-in account, and helpers to reach its room and
 * read it. enterRoom must run first. It seeds plans on the feeder, signs in, waits until the
 * device is stored with state 1, taps its row, and keeps the started RoomActivity in room. text,
 * planList and row then read from room. The dialog helpers act on the most recently shown dialog,
 * so a test uses them right after that dialog opens.
 */
package com.galberex.hp.room;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.db2.DeviceManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import standin.DeviceStandIn;

/** The account's feeder, its room as the user opens it from the home list, and the room's dialogs. */
abstract class RoomTestBase extends AppTestBase {
    static final String DEVICE = "feeder01";
    DeviceStandIn feeder;
    RoomActivity room;

    @Before
    public void addFeeder() {
        // Bound to USER under the name "Kitchen feeder", which the reboot toast repeats.
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
    }

    /** Signs in, taps the device row once the device is online and waits for the server's room data. */
    RoomActivity enterRoom(String... planTimes) {
        // Plans get ids p0, p1, … in argument order, each with two portions and switched on. They
        // are on the feeder before sign-in, so the first load carries them.
        for (int i = 0; i < planTimes.length; i++) addPlan(feeder, "p" + i, planTimes[i], 2, 1);
        Activity home = signIn();
        ListView list = home.findViewById(R.id.device_listview);
        waitUntil(() -> list.getChildCount() == 1);
        waitUntil(() -> DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceState() == 1);
        list.getChildAt(0).findViewById(R.id.img_jump2nextpage).performClick();
        room = (RoomActivity) start(waitForStarted(home));
        waitUntil(() -> text(R.id.feedingDetail_desc_line2).length() > 0); // loadDeviceInfo shown
        return room;
    }

    static void addPlan(DeviceStandIn d, String id, String time, int portions, int on) {
        JsonObject p = new JsonObject();
        p.addProperty("deviceId", d.id);
        p.addProperty("planId", id);
        p.addProperty("feedTime", time);
        p.addProperty("feedScore", portions);
        p.addProperty("planStatus", on);
        d.plans.put(id, p);
    }

    String text(int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    static String today(DeviceStandIn d) {
        // Gives yyyyMMdd in the feeder's own zone, e.g. 20240105, the key format of feedDays. Near
        // midnight it can differ from the phone's date.
        return LocalDate.now(ZoneId.of(d.timeZone)).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    static String clock(DeviceStandIn d, long millis) {
        // Formats in the feeder's zone, so the result matches the room's display whatever the
        // JVM's default zone is.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        f.setTimeZone(TimeZone.getTimeZone(d.timeZone));
        return f.format(new Date(millis));
    }

    ListView planList() {
        return room.findViewById(R.id.timeListView);
    }

    /** The plan list's row showing {@code time}, or null. */
    View row(String time) {
        ListView list = planList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Only laid-out children are searched, and the first row whose time matches is
            // returned.
            if (((TextView) r.findViewById(R.id.showtime)).getText().toString().equals(time)) return r;
        }
        return null;
    }

    static Dialog dialog() {
        // Null until some dialog has been shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the digits on the time dialog's keypad and confirms. */
    static void typeTime(String digits) {
        View keypad = dialog().findViewById(R.id.numinputtable_time);
        // Tags 0–9 are the digit keys, and tag 10 confirms.
        for (char c : digits.toCharArray()) keypad.findViewWithTag(c - '0').performClick();
        keypad.findViewWithTag(10).performClick();
    }

    void tapConfirm() {
        dialog().findViewById(R.id.confirm).performClick();
    }

    long sent(int type) {
        // Counts every command of that type the feeder has received since it was added in
        // addFeeder.
        return feeder.commands.stream().filter(c -> c.get("COMMAND_TYPE").getAsInt() == type).count();
    }
}
