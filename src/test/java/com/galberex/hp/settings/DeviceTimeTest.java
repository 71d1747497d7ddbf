/*
 * Exercises the device time screen from the room drawer: showing the feeder's zone, turning
 * automatic time off, picking a zone from a letter-sorted list, and setting the date and time
 * through two pickers. Each change must reach the server's feeder model. The screen opened again
 * must show what the feeder reports. For a feeder with version code 7, a zone change first asks
 * for confirmation, and only after it is confirmed does command 24 go out with an empty newPlan.
 * Helpers simulate a side-bar tap at a letter's band, find the first sent command of a type, and
 * find a zone's list position by name.
 */
package com.galberex.hp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.ListView;

import com.easething.happypet.R;
import com.galberex.hp.view.sortlistview.PetItem;
import com.galberex.hp.view.sortlistview.SideBar;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The device's time and zone from the room drawer. */
public class DeviceTimeTest extends SettingsTestBase {

    @Test
    public void zoneAndDateAreSetOnTheDeviceAndShownBack() {
        feeder.timeZone = "America/New_York";
        openRoom();
        Activity screen = openFromDrawer(R.id.mRel_device_time);
        waitUntil(() -> "Eastern Time (New York)".equals(text(screen, R.id.textView_timezongDis)));
        screen.findViewById(R.id.checkBox_Automatically_set).performClick();
        // Clicking the automatic checkbox must leave the feeder's autoTime at 0.
        waitUntil(() -> feeder.autoTime == 0);

        screen.findViewById(R.id.relativeLayout_timeZone).performClick();
        ListView cities = screen.findViewById(R.id.listview_timezong);
        int beijing = positionOf(cities, "China Standard Time (Beijing)");
        // A null view is enough for performItemClick; the position is passed as both position and
        // id.
        cities.performItemClick(null, beijing, beijing);
        waitUntil(() -> "Asia/Shanghai".equals(feeder.timeZone));
        // The left title button leaves the zone list and goes back to the time screen before the
        // date row is tapped.
        screen.findViewById(R.id.common_title_button_left).performClick();

        screen.findViewById(R.id.relativeLayout_systime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 0 is January, and the value shows as
        // 2030-01-15.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time picker appears only after the date is confirmed, so the test waits for it to
        // become the latest dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> feeder.clockOffset > 0);

        // back to the room, and the screen opened again shows what the device reports
        screen.findViewById(R.id.common_title_button_left).performClick();
        Activity again = openFromDrawer(R.id.mRel_device_time);
        waitUntil(() -> "China Standard Time (Beijing)".equals(text(again, R.id.textView_timezongDis)));
        // The hour and minute given to updateTime (9, 7) come back zero-padded as 09:07.
        assertEquals("2030-01-15 09:07", text(again, R.id.textView_systimeDis));
    }

    @Test
    public void oldFirmwareAsksFirstAndThenClearsThePlans() {
        feeder.versionCode = 7;
        feeder.timeZone = "Europe/Paris";
        openRoom();
        Activity screen = openFromDrawer(R.id.mRel_device_time);
        waitUntil(() -> "Central European Time (Paris)".equals(text(screen, R.id.textView_timezongDis)));
        screen.findViewById(R.id.relativeLayout_timeZone).performClick();
        ListView cities = screen.findViewById(R.id.listview_timezong);
        int hongKong = positionOf(cities, "Hong Kong Time (Hong Kong)");
        cities.performItemClick(null, hongKong, hongKong);
        // Cancelling the confirmation keeps the old zone on screen, and command 24 is never sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        assertEquals("Central European Time (Paris)", text(screen, R.id.textView_timezongDis));
        // sent returns null when no command of type 24 has reached the feeder.
        assertEquals(null, sent(24));
        cities.performItemClick(null, hongKong, hongKong);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitUntil(() -> "Asia/Hong_Kong".equals(feeder.timeZone));
        // After the confirmation, command 24 carries a newPlan array with no entries.
        waitUntil(() -> sent(24) != null && sent(24).getAsJsonArray("newPlan").size() == 0);
    }

    @Test
    public void zoneListIsInLetterOrderAndTheSideBarJumpsToALetter() {
        openRoom();
        Activity screen = openFromDrawer(R.id.mRel_device_time);
        screen.findViewById(R.id.relativeLayout_timeZone).performClick();
        ListView cities = screen.findViewById(R.id.listview_timezong);
        SideBar bar = screen.findViewById(R.id.sidrbar);
        // The test waits for layout, because touch works out y from the side bar's height and the
        // list needs rows before scrolling can be checked.
        waitUntil(() -> bar.getHeight() > 0 && cities.getChildCount() > 0);
        String previous = "A";
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            PetItem item = (PetItem) cities.getAdapter().getItem(i);
            // Each item's sort letter is the first character of its name, and starting from "A"
            // the letters never decrease down the list.
            assertEquals(item.getName().substring(0, 1), item.getSortLetter());
            assertTrue(item.getSortLetter().compareTo(previous) >= 0);
            previous = item.getSortLetter();
        }
        touch(bar, "E");
        waitUntil(() -> letterAt(cities, cities.getFirstVisiblePosition()).equals("E"));
        int first = cities.getFirstVisiblePosition();
        // The row before the first visible one has another letter, so the jump landed on the first
        // "E" zone and not on a later one.
        assertTrue(first > 0 && !letterAt(cities, first - 1).equals("E"));
        touch(bar, "Q"); // no zone under Q: the list stays where it is
        assertEquals(first, cities.getFirstVisiblePosition());
    }

    private void touch(SideBar bar, String letter) {
        // y is the middle of the letter's band: for a letter at index 4 among 27 on a 540-pixel
        // bar, (4 + 0.5) × 540 / 27 = 90.
        float y = (Arrays.asList(SideBar.LETTERS).indexOf(letter) + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        // A down event followed by an up event at x = 5 makes a full tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        waitUntil(() -> true);
    }

    private JsonObject sent(int type) {
        // Commands are scanned in the order the feeder received them, and the first one whose
        // COMMAND_TYPE matches gives its CONTENT object.
        for (JsonObject c : feeder.commands) if (c.get("COMMAND_TYPE").getAsInt() == type) return c.getAsJsonObject("CONTENT");
        return null;
    }

    private static String letterAt(ListView list, int position) {
        return ((PetItem) list.getAdapter().getItem(position)).getSortLetter();
    }

    static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((PetItem) list.getAdapter().getItem(i)).getName())) return i;
        // The error carries the missing zone name, so a failed lookup names what the list lacked.
        throw new AssertionError(name);
    }
}
