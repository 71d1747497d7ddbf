/*
 * Drives the service-message screen against the server and the local database. Each test seeds the
 * server's messages or the unread counters, calls openMessages to sign in and reach the screen
 * from the home menu, then acts on list rows through the rows, row and text helpers. It checks the
 * results in three places: the server's records, the MessageManager copy and the UnreadMessage
 * rows. The home controller is kept in a field so a test can go back home afterwards.
 */
package com.galberex.hp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.SQLiteManager.model.UnreadMessage;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.activity.MessageDetailActivity;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.db2.MessageManager;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.PushChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The service messages (list, paging, detail, sharing invitations, clear all, delete, push switch). */
public class ServiceMessagesTest extends AppTestBase {

    /**
     * Set by openMessages and resumed later by the invitation test to read the home device list;
     * null until openMessages runs.
     */
    private ActivityController<MainActivity> home;

    /** Signs in, taps the home menu's message entry and returns the message screen (home paused behind it). */
    private Activity openMessages() {
        // setup() takes home through create, start and resume; the menu click starts the message
        // screen, whose intent is captured before home is paused and the new screen is started on
        // top.
        home = Robolectric.buildActivity(MainActivity.class, waitForStarted(typeSignIn(USER, PASSWORD))).setup();
        home.get().findViewById(R.id.sliding_menu_message).performClick();
        Intent open = waitForStarted(home.get());
        home.pause();
        return start(open);
    }

    /**
     * Adds a message for USER with the device name also used as the device id, and returns what
     * the server's addMessage returns.
     */
    private String message(String type, String device, String msg) {
        JsonObject content = new JsonObject();
        content.addProperty("msg", msg);
        content.addProperty("deviceName", device);
        return server.addMessage(USER, device, type, content);
    }

    /** A device shared with USER by its owner, and the invitation the server keeps for USER. */
    private void invitation(String deviceId, String owner) {
        // The device is owned by the owner's account and shared with USER; the invitation carries
        // cuNickname, and the list shows the owner as the row title, as "[ Carol ]" is checked
        // below.
        server.addAccount(owner + "@example.com", "x", owner);
        server.addDevice(deviceId, owner + "@example.com", owner + "'s feeder").shares.put(USER, new JsonObject());
        JsonObject content = new JsonObject();
        content.addProperty("msg", owner + " shares a feeder");
        content.addProperty("deviceName", owner + "'s feeder");
        content.addProperty("cuNickname", owner);
        server.addMessage(USER, deviceId, "sharingDevice", content);
    }

    /**
     * Leaves out the paging footer: with 15 messages and one footer getCount is 16 and this
     * returns 15.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * getChildAt counts only children on screen, so the adapter position is shifted by the first
     * visible one; a row out of view gives null.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Status of the index-th message in the server's list for USER; tests wait for "1" once a
     * message is read or answered.
     */
    private String serverStatus(int index) {
        return server.account(USER).messages.get(index).get("status").getAsString();
    }

    /**
     * The row key is account and type joined by '#', the same key unread() loads; the count is
     * stored as text.
     */
    private void setUnread(String type, int count) {
        O2obApplication.getInstance().getDaoSession().getUnreadMessageDao()
                .insertOrReplace(new UnreadMessage(USER + "#" + type, USER, type, String.valueOf(count)));
    }

    /**
     * Null when no row exists, which is how a dropped counter shows.
     */
    private String unread(String type) {
        UnreadMessage row = O2obApplication.getInstance().getDaoSession().getUnreadMessageDao().load(USER + "#" + type);
        return row == null ? null : row.getUnread_count();
    }

    @Test
    public void theListLoadsAndPagesAtItsEnd() {
        // Twenty messages; the first page shows 15, newest first, so row 0 holds "Food low 20".
        for (int i = 1; i <= 20; i++) message("foodSurplusLow", "feeder01", "Food low " + i);
        ListView list = openMessages().findViewById(R.id.mXListView);
        waitUntil(() -> rows(list) == 15 && list.getChildCount() > 0);
        assertEquals("Food low 20", text(row(list, 0), R.id.mTxt_service_content));
        assertEquals("[ feeder01 ]", text(row(list, 0), R.id.formmationlistenelent_mTxt_service_title));

        // The user scrolls to the end: the scroll settles with the footer in view.
        list.setSelection(rows(list) - 1);
        waitUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // setSelection reports no scroll state, so AbsListView's hidden reportScrollStateChange is
        // called by reflection to tell the scroll listener a fling happened, after which the next
        // page is loaded.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        waitUntil(() -> rows(list) == 20);
        // The second load starts where the first page ended, at index 15, and brings the last
        // five, with the oldest at position 19.
        assertEquals("15", server.lastHttpParams("pushmessage?method=load").get("startIndex"));
        assertEquals("Food low 1", ((Message) list.getItemAtPosition(19)).getMsg_details());
        // All 20 are also kept in the local database.
        assertEquals(20, MessageManager.getInstance().listByAccount(USER).size());
    }

    @Test
    public void aMessageOpensAndIsReadOnTheServer() {
        message("otaUpdate", "feeder01", "The update is ready");
        Activity messages = openMessages();
        ListView list = messages.findViewById(R.id.mXListView);
        waitUntil(() -> list.getChildCount() > 0 && rows(list) == 1);
        // The unread mark shows before the message is opened and is invisible after.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_message_prompt).getVisibility());

        row(list, 0).findViewById(R.id.information_listenelent_item_left).performClick();
        Activity detail = start(waitForStarted(messages));
        assertTrue(detail instanceof MessageDetailActivity);
        assertEquals("The update is ready", ((TextView) detail.findViewById(R.id.txt_message_content)).getText().toString());
        // The server marks the message read; the local copy and the row's mark follow.
        waitUntil(() -> "1".equals(serverStatus(0)));
        assertEquals("1", MessageManager.getInstance().listByAccount(USER).get(0).getMsg_read());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.img_message_prompt).getVisibility());
    }

    @Test
    public void anAcceptedInvitationBringsTheDeviceHomeAndARejectedOneDoesNot() {
        server.addDevice("feeder01", USER, "Kitchen feeder");
        invitation("feeder02", "Bob");
        invitation("feeder03", "Carol");
        setUnread("system", 2);
        Activity messages = openMessages();
        ListView list = messages.findViewById(R.id.mXListView);
        waitUntil(() -> list.getChildCount() > 0 && rows(list) == 2);
        assertEquals("[ Carol ]", text(row(list, 0), R.id.formmationlistenelent_mTxt_service_title));
        // An unanswered invitation shows its reject button; Carol's is row 0 because it was added
        // last.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.select_item_2).getVisibility());

        row(list, 0).findViewById(R.id.select_item_2).performClick();   // reject Carol's
        row(list, 1).findViewById(R.id.select_item_1).performClick();   // accept Bob's
        // Both invitations are answered on the server, both rows lose the accept button, and the
        // system counter drops from 2 to 0, one per answer.
        waitUntil(() -> "1".equals(serverStatus(0)) && "1".equals(serverStatus(1)));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.select_item_1).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.select_item_1).getVisibility());
        assertEquals("0", unread("system"));

        // Back home: the list syncs the account's devices as the host runs the service home starts.
        messages.findViewById(R.id.common_title_button_left).performClick();
        home.resume();
        Intent sync;
        // Skips other services started earlier and stops at the first SyncUserDataService intent,
        // which is then run by hand.
        do sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SyncUserDataService.class.getName().equals(sync.getComponent().getClassName()));
        Robolectric.buildService(SyncUserDataService.class, sync).create().startCommand(0, 1);
        ListView devices = home.get().findViewById(R.id.device_listview);
        // Only the own feeder and Bob's accepted one are listed; Carol's rejected device is not.
        waitUntil(() -> devices.getAdapter().getCount() == 2 && devices.getChildCount() == 2);
        // Compared as a set, since the order of the two rows is not checked.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) names.add(text(devices.getChildAt(i), R.id.txt_device_name));
        assertEquals(Set.of("Kitchen feeder", "Bob's feeder"), names);
    }

    @Test
    public void clearAllEmptiesTheListHereAndOnTheServer() {
        message("feedPet", "feeder01", "Fed");
        message("foodSurplusLow", "feeder01", "Food low");
        Activity messages = openMessages();
        ListView list = messages.findViewById(R.id.mXListView);
        waitUntil(() -> rows(list) == 2);
        // The title's edit button asks for confirmation in a dialog; confirming empties the server
        // list, the local copy and the rows, and shows the empty-list view.
        messages.findViewById(R.id.common_title_img_edit_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitUntil(() -> rows(list) == 0);
        assertTrue(server.account(USER).messages.isEmpty());
        assertTrue(MessageManager.getInstance().listByAccount(USER).isEmpty());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.ll_nomsg).getVisibility());
    }

    @Test
    public void thePushSwitchTurnsDeliveryOffAndOn() {
        List<Boolean> delivered = new ArrayList<>();
        // Records whether each push was delivered; each message() call below makes the server push
        // once.
        server.pushOutlet = (token, body) -> delivered.add(PushChannel.deliver(RuntimeEnvironment.getApplication(), token, body));
        CheckBox pushSwitch = openMessages().findViewById(R.id.information_main_upSwitchBox);
        assertTrue(pushSwitch.isChecked());

        // Switching off stores 0 for USER and disables the push agent, so the next push is
        // refused; switching on stores 1 and the following push gets through, giving false then
        // true.
        pushSwitch.performClick();
        assertEquals(0, SettingsStore.getMessagePushStatus(USER));
        assertFalse(PushAgent.getInstance(RuntimeEnvironment.getApplication()).isEnabled());
        message("feedPet", "feeder01", "Fed");
        pushSwitch.performClick();
        assertEquals(1, SettingsStore.getMessagePushStatus(USER));
        message("feedPet", "feeder01", "Fed again");
        assertEquals(List.of(false, true), delivered);
    }

    // ---- rules

    @Test
    public void onlyKnownTypesAreKeptAndPagingCountsTheEntriesDropped() {
        // The eleven types the screen keeps; any other, such as deviceOffline, is dropped.
        String[] known = {"feedPet", "versionUpdate", "versionUpdateFailure", "otaUpdate", "otaUpdateSuccess",
                "otaUpdateFailure", "foodSurplusLow", "sharingDevice", "properFeeding", "overmuchFeeding", "acceptSharing"};
        message("overmuchFeeding", "feeder01", "oldest");               // alone on the second page
        for (String type : known) message(type, "feeder01", type);
        for (int i = 0; i < 4; i++) message("deviceOffline", "feeder01", "unknown");
        ListView list = openMessages().findViewById(R.id.mXListView);
        // Sixteen messages, newest first: four unknown, eleven known, then the oldest. The first
        // page of 15 keeps only the eleven known ones. The second load still starts at 15, the
        // server index rather than the kept count, and brings the oldest, giving 12 rows from
        // exactly two loads.
        waitUntil(() -> rows(list) == 12);
        assertEquals("15", server.lastHttpParams("pushmessage?method=load").get("startIndex"));
        assertEquals(2, server.httpCalls("pushmessage?method=load"));
        Set<String> types = new HashSet<>();
        for (Message m : MessageManager.getInstance().listByAccount(USER)) {
            types.add(m.getMsg_type());
            // feedPet entries hold the feed_success text instead of the message's own msg.
            if ("feedPet".equals(m.getMsg_type()))
                assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feed_success), m.getMsg_details());
        }
        assertEquals(Set.of(known), types);
    }

    @Test
    public void theUnreadCounterFollowsTheDeviceListAndStopsAtZero() {
        server.addDevice("feeder01", USER, "Kitchen feeder");
        message("feedPet", "feeder01", "Fed");
        message("otaUpdate", "feeder01", "Update");
        setUnread("system", 1);
        setUnread("feeder01", 2);
        setUnread("feeder09", 3);                                        // a device no longer on the account
        Activity messages = openMessages();
        // The server lists only feeder01 for USER, so opening the screen removes feeder09's
        // counter and keeps feeder01's.
        assertEquals(null, unread("feeder09"));
        assertEquals("2", unread("feeder01"));
        ListView list = messages.findViewById(R.id.mXListView);
        waitUntil(() -> list.getChildCount() > 0 && rows(list) == 2);
        // The system counter starts at 1, yet two unread messages are opened; it stops at 0
        // instead of going below.
        row(list, 0).findViewById(R.id.information_listenelent_item_left).performClick();
        row(list, 1).findViewById(R.id.information_listenelent_item_left).performClick();
        assertEquals("0", unread("system"));
    }

    @Test
    public void openingAReadMessageAgainLeavesTheUnreadTotal() {
        message("feedPet", "feeder01", "Fed");
        message("otaUpdate", "feeder01", "Update");
        setUnread("system", 2);
        Activity messages = openMessages();
        ListView list = messages.findViewById(R.id.mXListView);
        waitUntil(() -> list.getChildCount() > 0 && rows(list) == 2);
        // Opening the first unread message takes the system counter from 2 to 1; the back button
        // then finishes the detail screen.
        row(list, 0).findViewById(R.id.information_listenelent_item_left).performClick();
        Activity detail = start(waitForStarted(messages));
        detail.findViewById(R.id.common_title_button_left).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("1", unread("system"));

        // The same message, now read, is opened again and the counter stays at 1.
        row(list, 0).findViewById(R.id.information_listenelent_item_left).performClick();
        assertTrue(start(waitForStarted(messages)) instanceof MessageDetailActivity);
        assertEquals("1", unread("system"));
    }

    @Test
    public void swipeDeleteRemovesARowOnlyWhenTheServerDeletedIt() {
        message("feedPet", "feeder01", "Fed");
        message("foodSurplusLow", "feeder01", "Food low");
        ListView list = openMessages().findViewById(R.id.mXListView);
        waitUntil(() -> list.getChildCount() > 0 && rows(list) == 2);
        // Tapping the row's right part deletes it: the row goes and the server keeps one message.
        row(list, 0).findViewById(R.id.information_listenelent_item_right).performClick();
        waitUntil(() -> rows(list) == 1);
        assertEquals(1, server.account(USER).messages.size());

        server.account(USER).messages.clear();                         // deleted meanwhile from another phone
        // The wait below looks for a newer dialog that is no longer showing, which marks the end
        // of the second delete.
        Dialog first = ShadowDialog.getLatestDialog();
        row(list, 0).findViewById(R.id.information_listenelent_item_right).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != first && !ShadowDialog.getLatestDialog().isShowing());
        // The server had nothing to delete, so the row stays; it is the older feedPet message,
        // since the newer one was deleted first.
        assertEquals(1, rows(list));
        assertEquals("feedPet", ((Message) list.getItemAtPosition(0)).getMsg_type());
    }
}
