/*
 * Tests the parts beneath the version screen. DownloadJob runs against the server's APK to check
 * how it splits a file into ranges, records progress per range in DownloadInfoManager and resumes
 * from those records. DeviceVersionAdapter gets hand-built Device rows to check the description
 * and update box each state shows. AccountManager's no-prompt setting is checked for exact id
 * matching. done sums a URL's recorded progress and is the test's measure of how far a download
 * has got.
 */
package com.galberex.hp.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.adapter.DeviceVersionAdapter;
import com.galberex.hp.bean.DownloadJob;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.db2.DownloadInfoManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The rules under the version screen: DownloadJob's ranges and resume, DeviceVersionAdapter's rows, the no-prompt setting. */
public class VersionRulesTest extends AppTestBase {

    private static long done(String url) {
        // Adds up the completed size of every range record for the URL; the sum equals the file
        // length once all ranges finish.
        long sum = 0;
        for (DownloadInfo info : DownloadInfoManager.getInstance().findByUrl(url)) sum += info.getCompeleteSize();
        return sum;
    }

    @Test
    public void downloadJobSplitsTheFileResumesFromItsRecordsAndReportsFailures() throws Exception {
        server.appVersionName = "3.0";
        // 100,003 bytes does not divide by four, so the last range must take the remainder; the
        // fixed seed keeps the bytes the same on every run.
        server.apk = new byte[100_003];
        new Random(3).nextBytes(server.apk);
        // A delay per chunk keeps the download slow enough to pause midway.
        server.apkChunkDelayMillis = 20;
        String url = server.serverUrl() + "/files/apk/HappyPet_3.0.apk";
        File file = new File(app.getCacheDir(), "HappyPet_3.0.bak");
        Handler progress = new Handler(Looper.getMainLooper());
        // The fourth argument is the number of ranges; the constructor already knows the server's
        // file size and has written the range records.
        DownloadJob first = new DownloadJob(url, file.getPath(), 4, app, progress);
        assertEquals(100_003, first.getLoadInfo().getFileSize());
        List<String> ranges = new ArrayList<>();
        for (DownloadInfo r : DownloadInfoManager.getInstance().findByUrl(url)) ranges.add(r.getStartPos() + "-" + r.getEndPos());
        // Each range is 100,003 / 4 = 25,000 bytes, except the last, which runs to byte 100,002
        // and so holds 25,003.
        assertEquals(Arrays.asList("0-24999", "25000-49999", "50000-74999", "75000-100002"), ranges);
        first.start();
        waitUntil(() -> done(url) > 0);
        first.pause();
        // Gives work still in flight time to record its progress before the stored total is read.
        Thread.sleep(100);
        long stored = done(url);
        // A new job for the same file goes on from the stored ranges.
        DownloadJob second = new DownloadJob(url, file.getPath(), 4, app, progress);
        // The resumed job starts its completed count from the stored records rather than from
        // zero.
        assertEquals(stored, second.getLoadInfo().getComplete());
        second.start();
        waitUntil(() -> done(url) == server.apk.length);
        // The resumed ranges must fit together into the exact server file.
        assertArrayEquals(server.apk, Files.readAllBytes(file.toPath()));
        // An address the server doesn't know: no size, no job, a DOWNLOAD_FAIL broadcast.
        assertNull(new DownloadJob(url + ".x", file.getPath() + "2", 4, app, progress).getLoadInfo());
        // The failure is announced as the most recent broadcast.
        assertEquals(DownloadJob.ACTION_DOWNLOAD_FAIL, shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    private Device device(String name, boolean obtained, int descFlag, boolean updating, boolean firmware, String style) {
        Device d = new Device();
        d.setDeviceId(name);
        d.setDeviceName(name);
        // The version name ends in the length of the name, so "current" gives 1.0.7 and "phone"
        // gives 1.0.5.
        d.setDeviceVersionName("1.0." + name.length());
        d.setIsObtainedDeviceInfo(obtained);
        d.setIsObtainedDeviceInfoDescFlag(descFlag);
        d.setIsUpdatingVersion(updating);
        d.setIsNeedUpdateFirmware(firmware);
        d.setAdminUserStyle(style);
        return d;
    }

    private View row(DeviceVersionAdapter adapter, int position) {
        // A null convertView makes the adapter inflate a fresh row for each call.
        return adapter.getView(position, null, new FrameLayout(app));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.txt_version_list_item_version_description)).getText().toString();
    }

    private static int box(View row) {
        return row.findViewById(R.id.checkbox_version_update).getVisibility();
    }

    @Test
    public void versionRowsShowEachStateInPriorityOrder() throws Exception {
        Device phone = device("phone", true, 0, false, false, "1");
        phone.setDeviceRemoteVersionCode(2);
        phone.setDeviceRemoteVersionName("2.0");
        phone.setIsNeedUpdateApp(true);
        // Positions 0 and 2 are blank Devices; position 0 renders the phone title, and each named
        // row covers one state.
        List<Device> rows = Arrays.asList(new Device(), phone, new Device(),
                device("asking", false, 0, false, false, "1"), device("silent", false, 1, false, false, "1"),
                device("busy", true, 0, true, true, "1"), device("flash", true, 0, false, true, "1"),
                device("current", true, 0, false, false, "1"), device("guest", true, 0, false, true, "0"));
        Map<String, String> selected = new HashMap<>();
        // Marks the "flash" row as selected, which shows as its checked box.
        selected.put("flash", "2");
        DeviceVersionAdapter adapter = new DeviceVersionAdapter(app, rows, selected, 2, "2.0");
        assertEquals(app.getString(R.string.version_info_title_phone),
                ((TextView) row(adapter, 0).findViewById(R.id.textView_version_type_title)).getText().toString());
        assertEquals(app.getString(R.string.version_enable_update_to) + "2.0", text(row(adapter, 1)));
        assertEquals(View.VISIBLE, box(row(adapter, 1)));
        assertEquals(app.getString(R.string.version_info_get_status), text(row(adapter, 3)));
        assertEquals(app.getString(R.string.version_info_get_status_fail), text(row(adapter, 4)));
        assertEquals(app.getString(R.string.version_updating_version), text(row(adapter, 5))); // updating wins over firmware
        View flash = row(adapter, 6);
        assertEquals(app.getString(R.string.version_firmware_update), text(flash));
        assertEquals(true, ((android.widget.CheckBox) flash.findViewById(R.id.checkbox_version_update)).isChecked());
        assertEquals(app.getString(R.string.version_latest_version_already) + "1.0.7", text(row(adapter, 7)));
        assertEquals(View.GONE, box(row(adapter, 8))); // only the admin may choose an update
        // The app row: an APK of the newer version already downloaded asks to install it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(FileManager.getApkFilePath("2.0"));
        apk.getParentFile().mkdirs();
        // An empty file at the path for version 2.0 is enough to count as downloaded.
        apk.createNewFile();
        assertEquals(app.getString(R.string.version_please_install_app), text(row(adapter, 1)));
        phone.setDeviceVersionCode(2); // the installed app is the newest
        // Once the installed code equals the remote one, the phone row reports its own version:
        // 1.0.5, from the five letters of "phone".
        assertEquals(app.getString(R.string.version_latest_version_already) + "1.0.5", text(row(adapter, 1)));
    }

    @Test
    public void noPromptSettingMatchesWholeDeviceIds() {
        AccountManager.setNoShowUpdatePrompt("X10", true);
        assertTrue(AccountManager.isNoShowUpdatePrompt("X10"));
        assertFalse(AccountManager.isNoShowUpdatePrompt("X1")); // a prefix of a suppressed id is still prompted
        AccountManager.setNoShowUpdatePrompt("X1", true);
        // Setting and then clearing X1 must not disturb X10.
        AccountManager.setNoShowUpdatePrompt("X1", false);
        assertFalse(AccountManager.isNoShowUpdatePrompt("X1"));
        assertTrue(AccountManager.isNoShowUpdatePrompt("X10")); // removing one id leaves the others whole
    }
}
