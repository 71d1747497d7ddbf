/*
 * Exercises the db2 managers over the app's DaoSession, plus a few helpers, mostly without any
 * screen. Most tests write rows through a manager or the raw DAO and read them back through the
 * other. This pins down keying (device rows per user and id, ignoring email case), ordering
 * (messages newest first, feed history by date), derived values (default feed plans, feed count,
 * unread floor) and deletion. The remaining tests cover timestamp formatting with zones and zero
 * values, the XML map parser, the confirm dialog's callback, and map2JsonString leaving its input
 * map intact.
 */
package com.galberex.hp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.SQLiteManager.model.UnreadMessage;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.db.DaoSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.DownloadInfoManager;
import com.galberex.hp.db2.FeedHistoryManager;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.db2.MessageManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.db2.PetManager;
import com.galberex.hp.db2.UnreadMessageManager;
import com.galberex.hp.timer.TimeFormatUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.json.JsonUtils;
import com.galberex.hp.xml.XmlMapParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The data layer's rules: the db2 managers over the DAOs, time formatting, the XML map, the confirm dialog. */
public class DataTest extends AppTestBase {

    /**
     * The application's DAO session, used to read rows exactly as stored.
     */
    private static DaoSession dao() { return O2obApplication.getInstance().getDaoSession(); }

    /**
     * Sets only user, id and name; every other field keeps its default.
     */
    private static Device device(String user, String id, String name) {
        Device d = new Device();
        d.setDeviceUser(user);
        d.setDeviceId(id);
        d.setDeviceName(name);
        return d;
    }

    @Test
    public void deviceRowsAreKeyedByUserAndId() {
        DeviceManager devices = DeviceManager.getInstance();
        // The same device id under two users, with Bob's email in mixed case.
        devices.saveAll(Arrays.asList(device("Bob@Example.com", "feeder9", "old"), device("carol@example.com", "feeder9", "Carol's")));
        // Saving Bob's row again in lower case replaces the mixed-case row instead of adding one,
        // so a lookup in a third casing still finds exactly one.
        devices.saveAll(Arrays.asList(device("bob@example.com", "feeder9", "new")));
        assertEquals(1, devices.listByUser("BOB@example.com").size());
        assertEquals("new", devices.findDevice("bob@example.com", "feeder9").getDeviceName());
        // Deleting Bob's row leaves Carol's row with the same id untouched.
        devices.deleteByUserAndId("bob@example.com", "feeder9");
        assertNull(devices.findDevice("bob@example.com", "feeder9"));
        assertEquals("Carol's", devices.findDevice("carol@example.com", "feeder9").getDeviceName());
    }

    @Test
    public void userRowKeepsThirdPartyCredentialsAndResets() {
        O2obUser user = new O2obUser();
        user.setUsername("qq_42");
        user.setPassword("qq-token");
        user.setUsertype("QQ");
        O2obUserManager.getInstance().saveUser(user);
        // The user row is read back under the fixed key "happyPet".
        O2obUser stored = dao().getO2obUserDao().load("happyPet");
        // A QQ login's name, token and type land in the third-party fields.
        assertEquals("qq_42", stored.getThirdPartyUsername());
        assertEquals("qq-token", stored.getThirdPartyPassword());
        assertEquals("QQ", stored.getThirdPartyUserType());
        // Resetting blanks the username to "" both in the stored row and in the manager's current
        // user.
        O2obUserManager.getInstance().resetUser();
        assertEquals("", dao().getO2obUserDao().load("happyPet").getUsername());
        assertEquals("", O2obUserManager.getInstance().getCurrentUser().getUsername());
    }

    @Test
    public void messagesOfOneAccountNewestFirst() {
        List<Message> all = new ArrayList<>();
        // Account "a" has three rows saved out of date order; account "b"'s newer row must not
        // show up in a's list.
        String[][] rows = {{"a", "2024-01-02 10:00"}, {"a", "2024-03-01 09:00"}, {"b", "2025-01-01 00:00"}, {"a", "2024-02-01 08:00"}};
        for (String[] r : rows) {
            Message m = new Message();
            m.setMsg_account(r[0]);
            m.setMsg_full_date(r[1]);
            all.add(m);
        }
        MessageManager.getInstance().saveAll(all);
        List<Message> mine = MessageManager.getInstance().listByAccount("a");
        assertEquals(3, mine.size());
        // Newest first: March leads and January is last.
        assertEquals("2024-03-01 09:00", mine.get(0).getMsg_full_date());
        assertEquals("2024-01-02 10:00", mine.get(2).getMsg_full_date());
    }

    @Test
    public void defaultFeedPlansAndTheirJson() throws Exception {
        // The second argument selects the set: 0 gives three plans, the last at 17:00 and the
        // first with score 1; 2 gives five plans from 09:00 to 18:00, the last with score 3.
        List<FeedPlan> small = FeedPlanManager.createDefaultPlans(7, 0);
        List<FeedPlan> large = FeedPlanManager.createDefaultPlans(7, 2);
        List<String> times = new ArrayList<>();
        for (FeedPlan p : large) times.add(p.getFeedTime());
        assertEquals(Arrays.asList("09:00", "10:00", "12:00", "15:00", "18:00"), times);
        assertEquals(3, small.size());
        assertEquals("17:00", small.get(2).getFeedTime());
        assertEquals(1, (int) small.get(0).getFeedScore());
        assertEquals(3, (int) large.get(4).getFeedScore());
        // Each plan gets a distinct planId, and the first object carries the first argument, 7, as
        // deviceIdentifer.
        JSONArray json = FeedPlanManager.toJson(large);
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < json.length(); i++) ids.add(json.getJSONObject(i).getString("planId"));
        assertEquals(5, ids.size());
        JSONObject first = json.getJSONObject(0);
        assertEquals("09:00", first.getString("time"));
        assertEquals(3, first.getInt("num"));
        assertEquals(7, first.getInt("deviceIdentifer"));
        assertEquals(1, first.getInt("isOpened"));
        // Stored per device; a plan waiting to be sent marks the device.
        for (FeedPlan p : small) p.setDeviceId("feeder7");
        // One plan flagged to be added is enough to mark the device as pending.
        small.get(1).setIsNeedAdd(true);
        FeedPlanManager.getInstance().saveAll(small);
        assertEquals(3, FeedPlanManager.getInstance().listByDevice("feeder7").size());
        assertTrue(FeedPlanManager.getInstance().hasPendingPlan("feeder7"));
        FeedPlanManager.getInstance().deleteByDevice("feeder7");
        assertTrue(FeedPlanManager.getInstance().listByDevice("feeder7").isEmpty());
    }

    @Test
    public void feedHistoryByDateAndTheFeedCount() throws Exception {
        // Saved out of order; listByDevice returns them in ascending date order.
        String[] dates = {"20240303", "20240301", "20240302"};
        int[] grams = {75, 25, 50};
        for (int i = 0; i < dates.length; i++) {
            FeedHistory h = new FeedHistory();
            h.setDeviceId("feeder7");
            h.setDate(dates[i]);
            h.setValue(grams[i]);
            h.setCount(i + 1);
            FeedHistoryManager.getInstance().save(h);
        }
        List<FeedHistory> list = FeedHistoryManager.getInstance().listByDevice("feeder7");
        assertEquals("20240301", list.get(0).getDate());
        assertEquals("20240303", list.get(2).getDate());
        JSONArray json = FeedHistoryManager.getInstance().toJson(list);
        assertEquals("feeder7", json.getJSONObject(0).getString("device_id"));
        // The third item in the list, 20240303 with 75 g, carries feedAmount 75.
        assertEquals(75, json.getJSONObject(2).getInt("feedAmount"));
        // The count is the last day's amount in 25 g portions.
        assertEquals(3, FeedHistoryManager.getFeedCount(json));
        assertEquals(0, FeedHistoryManager.getFeedCount(new JSONArray()));
    }

    @Test
    public void petAndDownloadRecordsRoundTrip() {
        Pet pet = new Pet();
        pet.setDeviceName("Rex");
        PetManager.getInstance().savePet(pet);
        // The id is filled in on save, so loading by pet.getId() finds the row.
        assertEquals("Rex", dao().getPetDao().load(pet.getId()).getDeviceName());

        DownloadInfoManager downloads = DownloadInfoManager.getInstance();
        String url = "http://example.com/app.apk";
        // Two ranges for one url, bytes 0-99 and 100-199 under thread ids "0" and "1", both
        // starting with 0 completed.
        downloads.saveAll(Arrays.asList(new DownloadInfo("0", 0, 99, 0, url), new DownloadInfo("1", 100, 199, 0, url)));
        assertTrue(downloads.hasDownload(url));
        // Only thread "1" of that url changes, to 60.
        downloads.updateCompleteSize("1", 60, url);
        Map<String, Integer> done = new HashMap<>();
        for (DownloadInfo d : downloads.findByUrl(url)) done.put(d.getThreadId(), d.getCompeleteSize());
        assertEquals(Integer.valueOf(0), done.get("0"));
        assertEquals(Integer.valueOf(60), done.get("1"));
        // Deleting by url removes every range, so hasDownload turns false.
        downloads.deleteByUrl(url);
        assertFalse(downloads.hasDownload(url));
    }

    @Test
    public void unreadCountsFloorAtZeroAndFollowTheDevices() {
        // Rows are keyed "user#target" and store their counts as strings.
        dao().getUnreadMessageDao().insertOrReplace(new UnreadMessage("bob#system", "bob", "system", "1"));
        dao().getUnreadMessageDao().insertOrReplace(new UnreadMessage("bob#feeder1", "bob", "feeder1", "4"));
        dao().getUnreadMessageDao().insertOrReplace(new UnreadMessage("bob#feeder2", "bob", "feeder2", "2"));
        UnreadMessageManager unread = UnreadMessageManager.getInstance();
        // Two decrements from "1" stop at "0" rather than going negative.
        unread.decrementSystemUnread("bob");
        unread.decrementSystemUnread("bob");
        assertEquals("0", dao().getUnreadMessageDao().load("bob#system").getUnread_count());
        // An unknown user gets no system row created.
        unread.decrementSystemUnread("nobody");
        assertNull(dao().getUnreadMessageDao().load("nobody#system"));
        // Devices missing from the new list lose their rows (feeder1); listed devices and the
        // system row keep their counts.
        unread.updateDevices("bob", Arrays.asList(device("bob", "feeder2", "kept")));
        assertNull(dao().getUnreadMessageDao().load("bob#feeder1"));
        assertEquals("2", dao().getUnreadMessageDao().load("bob#feeder2").getUnread_count());
        assertEquals("0", dao().getUnreadMessageDao().load("bob#system").getUnread_count());
    }

    @Test
    public void timestampsFormatInTheirZoneAndZeroMeansNone() {
        // 86,400,000 ms is one day after the epoch, so Shanghai at UTC+8 gives 08:00; an unknown
        // zone gives 00:00, the UTC time.
        assertEquals("1970-01-02 08:00", TimeFormatUtil.formatTimestamp("Asia/Shanghai", "86400000", "yyyy-MM-dd HH:mm"));
        assertEquals("1970-01-02 00:00", TimeFormatUtil.formatTimestampLong("No/Such_Zone", 86400000L, "yyyy-MM-dd HH:mm"));
        // Zero timestamps, as text or as a number, and a null number all yield null.
        assertNull(TimeFormatUtil.formatTimestamp("Asia/Shanghai", "0", "yyyy"));
        assertNull(TimeFormatUtil.formatTimestampLong("Asia/Shanghai", 0L, "yyyy"));
        assertNull(TimeFormatUtil.formatTimestampLong("Asia/Shanghai", null, "yyyy"));
    }

    @Test
    public void xmlMapKeysEntriesByAttributeWithWholeTexts() {
        // The entity must be decoded and the text returned whole; Paris has exactly two children,
        // Tokyo one.
        String xml = "<TimeZones>\n<TimeZone id=\"Europe/Paris\">\n  <city_en>Paris &amp; Brussels</city_en>\n"
                + "  <city_cn>巴黎</city_cn>\n</TimeZone>\n<TimeZone id=\"Asia/Tokyo\"><city_en>Tokyo</city_en></TimeZone>\n</TimeZones>";
        HashMap<String, HashMap<String, String>> map = XmlMapParser.parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "TimeZone");
        assertEquals(2, map.size());
        assertEquals("Paris & Brussels", map.get("Europe/Paris").get("city_en"));
        assertEquals("巴黎", map.get("Europe/Paris").get("city_cn"));
        assertEquals(2, map.get("Europe/Paris").size());
        assertEquals("Tokyo", map.get("Asia/Tokyo").get("city_en"));
    }

    @Test
    public void confirmDialogReportsTheButtonTapped() {
        Activity activity = launch();
        // Stays null until the callback fires and is reset every round, so each wait sees only the
        // current answer.
        Boolean[] answer = new Boolean[1];
        TimeoutCallback record = new TimeoutCallback() {
            @Override public void onComplete(boolean confirmed) { answer[0] = confirmed; }
        };
        Map<String, String> text = new HashMap<>();
        text.put("title", "T");
        text.put("content", "C");
        // Pairs of button id and expected answer, with 1 meaning true.
        int[][] taps = {{R.id.confirm, 1}, {R.id.cancle, 0}, {R.id.confirm, 1}};
        for (int[] tap : taps) {
            answer[0] = null;
            DialogManager.showConfirmDialog(activity, text, true, record);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(tap[0]).performClick();
            waitUntil(() -> answer[0] != null);
            assertEquals(tap[1] == 1, answer[0]);
            // Either button also dismisses the dialog.
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void mapToJsonStringLeavesTheCallersMap() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", "feeder01");
        // The result parses as JSON with the entry, and the caller's map still holds it
        // afterwards.
        assertEquals("feeder01", new JSONObject(JsonUtils.map2JsonString(params)).getString("deviceId"));
        assertEquals("feeder01", params.get("deviceId"));
    }
}
