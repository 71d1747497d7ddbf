/*
 * Walks the album from the home menu and from a device room, and checks the about, FAQ and service
 * agreement pages. snapshots writes three pictures with rising modification times so that the grid
 * order is known, newest first. The tests tap grid cells by position, open the pager, delete a
 * selection and share through a popup platform grid. They also compare the web views' loaded URLs
 * with asset pages read by page.
 */
package com.galberex.hp.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.db2.DeviceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** The album (pager, picture share) and the about, FAQ and service agreement pages. */
public class AlbumTest extends AppTestBase {

    /** Three snapshots in the album, "c.png" the newest. */
    private File[] snapshots() throws IOException {
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(FileManager.getAlbumPicDir(), (char) ('a' + i) + ".png");
            // Each file gets a distinct single byte, so the three are different pictures.
            Files.write(files[i].toPath(), new byte[] {(byte) i});
            // Modification times rise with the index: a at 1,000,000 ms, b at 2,000,000 and c at
            // 3,000,000, which makes c the newest.
            files[i].setLastModified(1_000_000L * (i + 1));
        }
        return files;
    }

    @Test
    public void albumBrowsesOpensThePagerAndDeletesPictures() throws Exception {
        File[] files = snapshots();
        Activity album = fromHomeMenu(R.id.sliding_menu_album);
        GridView grid = album.findViewById(R.id.photo_gridview);
        // Tapping before all three cells exist would miss, so the test waits for the full grid.
        waitUntil(() -> grid.getChildCount() == 3);
        // The pager opens on the tapped picture (b.png, the second newest).
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitUntil(() -> album.findViewById(R.id.photoopen_viwepage) != null);
        ViewPager pager = album.findViewById(R.id.photoopen_viwepage);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager holds every picture and opens on the tapped position.
        assertEquals(1, pager.getCurrentItem());
        List<Fragment> shown = ((FragmentActivity) album).getSupportFragmentManager().getFragments();
        // The pager's fragment is the last one added, and its left title button returns to the
        // grid.
        shown.get(shown.size() - 1).getView().findViewById(R.id.common_title_button_left).performClick();
        assertTrue(grid.isShown());
        // Delete the newest and the oldest.
        album.findViewById(R.id.common_title_button_right).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        album.findViewById(R.id.common_title_button_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The delete is awaited through the adapter count, then checked on disk, where only b.png
        // must survive.
        waitUntil(() -> grid.getAdapter().getCount() == 1);
        assertFalse(files[0].exists() || files[2].exists());
        assertTrue(files[1].exists());
    }

    @Test
    public void aPictureIsSharedFromTheRoomsAlbum() throws Exception {
        snapshots();
        server.addDevice("feeder01", USER, "Kitchen feeder");
        Activity home = signIn();
        ListView list = home.findViewById(R.id.device_listview);
        // The device must be in the local database as well as on screen before its last-frame
        // image opens the room.
        waitUntil(() -> list.getChildCount() == 1 && DeviceManager.getInstance().findDevice(USER, "feeder01") != null);
        list.getChildAt(0).findViewById(R.id.img_device_last_frame).performClick();
        Activity room = start(waitForStarted(home));
        room.findViewById(R.id.picshow).performClick();
        Activity album = start(waitForStarted(room));
        GridView grid = album.findViewById(R.id.photo_gridview);
        waitUntil(() -> grid.getChildCount() == 3);
        // Tapping a cell's flag area marks that picture, and the right title text then opens the
        // share popup.
        grid.getChildAt(1).findViewById(R.id.rl_image_flag).performClick();
        album.findViewById(R.id.common_title_text_right).performClick();
        GridView platforms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.share_pop_gridview);
        platforms.performItemClick(platforms.getChildAt(0), 0, 0); // Facebook
        // Success shows only as the share_success toast.
        waitUntil(() -> album.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutFaqAndServiceAgreementShow() throws Exception {
        Activity home = signIn();
        home.findViewById(R.id.sliding_menu_about).performClick();
        Activity about = start(waitForStarted(home));
        // The version label is the app name, two spaces and "V1.0".
        assertEquals(about.getString(R.string.app_name) + "  V1.0", ((TextView) about.findViewById(R.id.txt_appVersion)).getText().toString());
        about.findViewById(R.id.serviceAgreement).performClick();
        Activity agreement = start(waitForStarted(about));
        String url = agreement.getString(R.string.service_agreement_url);
        assertEquals(url, shadowOf((WebView) agreement.findViewById(R.id.service_agreement)).getLastLoadedUrl());
        // Beyond the URL, the shipped asset must contain the expected text.
        assertTrue(page(url).contains("Service agreement"));
        home.findViewById(R.id.sliding_menu_help).performClick();
        Activity faq = start(waitForStarted(home));
        String faqUrl = faq.getString(R.string.faq_url);
        assertEquals(faqUrl, shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(page(faqUrl).contains("How do I share a feeder?"));
    }

    /** The text of a page the app ships (file:///android_asset/...). */
    private static String page(String url) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(url.replace("file:///android_asset/", ""))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
