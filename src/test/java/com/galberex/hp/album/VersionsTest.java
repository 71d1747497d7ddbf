/*
 * Drives the version screen against the test server and a simulated feeder. It covers a firmware
 * update started from the feeder's row, a firmware download that fails and is cancelled and then
 * retried, the once-only firmware update prompt with its no-prompt box, and an app download that
 * pauses, resumes and ends in an install offer. Each test sets the server's firmware or app
 * version first. openVersions then signs in and waits until all four rows are drawn. Started
 * services don't run on their own here, so startedService takes their intents off the shadow's
 * queue and the tests build UpdateAppService by hand with them.
 */
package com.galberex.hp.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.service.UpdateAppService;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.DownloadInfoManager;
import com.galberex.hp.view.dialog.UpdateAppPromptDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.function.Predicate;

import standin.DeviceStandIn;

/** The version screen (firmware and app updates) and the firmware update prompt. */
public class VersionsTest extends AppTestBase {

    /**
     * Device id the server registers for the signed-in user; every DeviceManager lookup in these
     * tests uses it.
     */
    private static final String DEVICE = "feeder01";
    /**
     * Set by openVersions; tests flip its flags (firmwareUpdateNeeded, firmwareDownloadFails) and
     * read back the commands it received and its version code.
     */
    private DeviceStandIn feeder;
    /**
     * Set by openVersions; row and tapRow index its children, where position 1 holds the app
     * version and position 3 the feeder's firmware.
     */
    private ListView rows;
    /**
     * The checkStatus intent captured by the first poll; later polls replay it, because
     * startedService has already drained the queue it came from.
     */
    private Intent check;

    /** Signs in (with the feeder online) and opens the version screen from the home menu. */
    private Activity openVersions() {
        // The device is registered before signing in, and the two waits below hold until its row
        // is stored and its state reads 1.
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
        Activity home = signIn();
        waitUntil(() -> DeviceManager.getInstance().findDevice(USER, DEVICE) != null);
        // Kept apart from the previous wait so that findDevice is already non-null when
        // getDeviceState is read.
        waitUntil(() -> DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceState() == 1);
        home.findViewById(R.id.sliding_menu_version).performClick();
        // The menu click only records an activity intent; start launches it and yields the version
        // screen.
        Activity versions = start(waitForStarted(home));
        rows = versions.findViewById(R.id.version_list_view);
        // Waits until the stored remote version equals what the server offers and all four rows
        // exist, so row(3) can be read safely.
        waitUntil(() -> DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceRemoteVersionCode() == server.firmwareVersionCode
                && rows.getChildCount() == 4);
        return versions;
    }

    /** The next service the app started that matches, as the host would see it. */
    private Intent startedService(Predicate<Intent> wanted) {
        // A one-slot array, because the lambda may only change the contents of an effectively
        // final variable.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each check drains the whole queue: intents that don't match are dropped, and if
            // several match, the last one wins.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the status polling the screen asked UpdateAppService for (command 34 to each feeder). */
    private void poll() {
        if (check == null) check = startedService(i -> "checkStatus".equals(i.getStringExtra("action")));
        // The service is built and started by hand with the captured intent, using start id 1
        // every time.
        Robolectric.buildService(UpdateAppService.class, check).create().startCommand(0, 1);
    }

    private String row(int position) {
        return ((TextView) rows.getChildAt(position).findViewById(R.id.txt_version_list_item_version_description)).getText().toString();
    }

    private void tapRow(int position) {
        // The position doubles as the item id.
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    @Test
    public void firmwareUpdateFromTheVersionScreen() {
        server.firmwareVersionCode = 11;
        server.firmwareVersionName = "1.1.0";
        Activity versions = openVersions();
        feeder.firmwareUpdateNeeded = true; // the feeder's own check found a firmware to flash
        // Before any poll, row 3 shows the get-status text; only the poll's report switches it to
        // the firmware-update text.
        assertEquals(versions.getString(R.string.version_info_get_status), row(3));
        poll();
        waitUntil(() -> row(3).equals(versions.getString(R.string.version_firmware_update)));
        assertEquals("Kitchen feeder", ((TextView) rows.getChildAt(3).findViewById(R.id.txt_version_list_item_device_name)).getText().toString());
        tapRow(3);
        // The title bar's edit button acts on the ticked row.
        versions.findViewById(R.id.common_title_img_edit_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick(); // "update the firmware?"
        // Success shows the already-latest text with the server's version name appended, here
        // "1.1.0".
        waitUntil(() -> row(3).equals(versions.getString(R.string.version_latest_version_already) + "1.1.0"));
        // The first type-35 command the feeder received must carry status "2" in CONTENT;
        // findFirst().get() throws if none was sent.
        assertEquals("2", feeder.commands.stream().filter(c -> c.get("COMMAND_TYPE").getAsInt() == 35).findFirst().get()
                .getAsJsonObject("CONTENT").get("status").getAsString());
        assertEquals(11, feeder.versionCode);
        assertFalse(feeder.firmwareUpdateNeeded);
        // The stored device row must follow the feeder's new version code.
        assertEquals(11, (int) DeviceManager.getInstance().findDevice(USER, DEVICE).getDeviceVersionCode());
    }

    @Test
    public void failedFirmwareDownloadIsCancelledThenRetried() {
        server.firmwareVersionCode = 11;
        server.firmwareVersionName = "1.1.0";
        Activity versions = openVersions();
        feeder.firmwareUpdateNeeded = true;
        // Set after the screen is open, so only the download during the update fails.
        feeder.firmwareDownloadFails = true;
        poll();
        waitUntil(() -> row(3).equals(versions.getString(R.string.version_firmware_update)));
        // Cancelling the retry dialog puts row 3 back to the firmware-update text, and the cancel
        // must have sent a type-37 command.
        updateFails(versions).findViewById(R.id.cancle).performClick();
        waitUntil(() -> row(3).equals(versions.getString(R.string.version_firmware_update)));
        assertTrue(feeder.commands.stream().anyMatch(c -> c.get("COMMAND_TYPE").getAsInt() == 37)); // the status polling sends 34s too
        Dialog retry = updateFails(versions);
        // Cleared after the second failure's dialog is up, so the retry's download succeeds and a
        // type-36 command must appear.
        feeder.firmwareDownloadFails = false;
        retry.findViewById(R.id.confirm).performClick();
        waitUntil(() -> row(3).equals(versions.getString(R.string.version_latest_version_already) + "1.1.0"));
        assertTrue(feeder.commands.stream().anyMatch(c -> c.get("COMMAND_TYPE").getAsInt() == 36)); // the status polling sends 34s too
        assertEquals(11, feeder.versionCode);
    }

    /** Ticks the feeder's row and confirms its firmware update, whose download fails: the retry dialog. */
    private Dialog updateFails(Activity versions) {
        tapRow(3);
        versions.findViewById(R.id.common_title_img_edit_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick(); // "update the firmware?"
        // The confirm dialog is also a dialog, so the retry dialog is told apart by its message
        // text.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && versions.getString(R.string.firmware_download_failure_need_retry)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()));
        // While the retry dialog shows, row 3 reads as updating.
        assertEquals(versions.getString(R.string.version_updating_version), row(3));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the versions while firmware 1.2.0 is out, and returns the update prompt that the status poll shows. */
    private Dialog firmwarePrompt() {
        // Version code 12 and name 1.2.0, unlike the 11 of the direct-update tests.
        server.firmwareVersionCode = 12;
        server.firmwareVersionName = "1.2.0";
        openVersions();
        poll();
        // The poll's status report is what brings up the prompt.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateAppPromptDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firmwareUpdatePromptShowsOnceAndSendsTheUpdate() {
        Dialog prompt = firmwarePrompt();
        poll(); // another report of the same feeder: no second prompt
        // Waits for two show-update broadcasts, one per poll, so the count below runs only after
        // the second report has been handled.
        waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.galberex.hp.action.show_update_pu_dialod".equals(i.getAction())).count() == 2);
        // Only one UpdateAppPromptDialog appears among all shown dialogs, despite the two
        // broadcasts.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateAppPromptDialog).count());
        ((CheckBox) prompt.findViewById(R.id.checkbox_noPrompt)).setChecked(true);
        prompt.findViewById(R.id.confirm).performClick();
        waitUntil(() -> feeder.versionCode == 12);
        // The statuses of all type-35 commands must add up to 1, so a second non-zero update
        // command would fail this check.
        assertEquals(1, feeder.commands.stream().filter(c -> c.get("COMMAND_TYPE").getAsInt() == 35)
                .mapToInt(c -> c.getAsJsonObject("CONTENT").get("status").getAsInt()).sum());
        // The ticked box is stored per device id.
        assertTrue(AccountManager.isNoShowUpdatePrompt(DEVICE));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void untickedNoPromptBoxKeepsThePromptComing() {
        Dialog prompt = firmwarePrompt();
        CheckBox noPrompt = prompt.findViewById(R.id.checkbox_noPrompt);
        noPrompt.setChecked(true);
        noPrompt.setChecked(false); // the user changes their mind
        prompt.findViewById(R.id.confirm).performClick();
        waitUntil(() -> feeder.versionCode == 12);
        // Only the box's state when confirming counts, so the flag stays false.
        assertFalse(AccountManager.isNoShowUpdatePrompt(DEVICE));
    }

    @Test
    public void appUpdateDownloadsResumesAfterAPauseAndOffersTheInstall() throws Exception {
        server.appVersionCode = 2;
        server.appVersionName = "2.0";
        // 300,000 random bytes from seed 7 give a fixed expected file; the 20 ms delay per chunk
        // slows the download enough to pause it midway.
        server.apk = new byte[300_000];
        new Random(7).nextBytes(server.apk);
        server.apkChunkDelayMillis = 20;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity versions = openVersions();
        // Row 1 offers the update with the server's app version name appended.
        assertEquals(versions.getString(R.string.version_enable_update_to) + "2.0", row(1));
        tapRow(1);
        versions.findViewById(R.id.common_title_img_edit_text).performClick();
        // The download is the started service that carries a url extra; that url keys the
        // DownloadInfo ranges that done sums.
        Intent download = startedService(i -> i.getStringExtra("url") != null);
        String url = download.getStringExtra("url");
        Robolectric.buildService(UpdateAppService.class, download).create().startCommand(0, 1);
        // Pauses only once some bytes are stored.
        waitUntil(() -> done(url) > 0);
        // The notification's tap pauses; the stored ranges keep what was fetched.
        app.sendBroadcast(new Intent("com.galberex.hp.action.update_control").setPackage(app.getPackageName()));
        // The edit button becoming visible again is taken as the sign that the pause took effect.
        waitUntil(() -> versions.findViewById(R.id.common_title_img_edit_text).getVisibility() == View.VISIBLE);
        Thread.sleep(200); // a chunk read just before the pause may still be stored
        // Sampled after the settle delay, then checked again more than a second later; an
        // unchanged total shows the download stopped.
        long paused = done(url);
        Thread.sleep(1100);
        waitUntil(() -> true);
        assertEquals(paused, done(url));
        // The pause must come before the whole file is stored.
        assertTrue(paused < server.apk.length);
        // Confirming again on the version screen resumes; the finished file is offered for install.
        String apk = FileManager.getApkFilePath("2.0");
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA); // keeps its FileProvider
        // The installed app and the downloaded archive get the same one-entry signature array.
        own.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(own);
        PackageInfo archive = new PackageInfo();
        archive.signatures = own.signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive);
        versions.findViewById(R.id.common_title_img_edit_text).performClick();
        // The second confirm leads straight to an activity intent that views the archive.
        Intent install = waitForStarted(versions);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme()); // a file: URI may not leave the app
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the content URI through the resolver must give the downloaded bytes, so the URI
        // resolves to the finished file.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(server.apk, in.readAllBytes());
        }
        assertArrayEquals(server.apk, Files.readAllBytes(Paths.get(apk)));
        // A finished download leaves no stored ranges for its url.
        assertTrue(DownloadInfoManager.getInstance().findByUrl(url).isEmpty());
    }

    /**
     * Adds up the completed sizes of all stored ranges for the url, giving 0 when there are none;
     * ranges with 0 and 60 done sum to 60.
     */
    private static long done(String url) {
        long sum = 0;
        for (DownloadInfo info : DownloadInfoManager.getInstance().findByUrl(url)) sum += info.getCompeleteSize();
        return sum;
    }
}
