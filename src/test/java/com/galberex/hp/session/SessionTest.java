/*
 * Drives the signed-in home screen against the server to check device presence, reconnection after
 * a dropped link, forced sign-out and the left menu. Each test signs in through the base class and
 * then changes state on the server, such as a device's online flag, the open connections or a
 * kick. It then polls with waitUntil until the home list, a dialog or a started intent shows the
 * result. rowState reads the first row's label again on every poll rather than keeping a view. The
 * menu test clicks every entry in turn from the same home activity.
 */
package com.galberex.hp.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.AccountManagementActivity;
import com.galberex.hp.activity.EquipmentManagementActivity;
import com.galberex.hp.activity.HappyPetMainActivity;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.ServiceMessageActivity;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.fragment.AboutAppFragment;
import com.galberex.hp.fragment.FaqFragment;
import com.galberex.hp.fragment.PictureFolderFragment;
import com.galberex.hp.fragment.VersionInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Session upkeep, the left menu and device presence, from the home list. */
public class SessionTest extends AppTestBase {

    /** The online/offline label of the home list's first row (rows are rebuilt on every reload). */
    static String rowState(Activity home) {
        ListView list = home.findViewById(R.id.device_listview);
        // When the list has no row yet this returns null, so the callers' online.equals(...)
        // checks stay false and keep polling instead of throwing.
        View row = list.getChildAt(0);
        return row == null ? null : ((TextView) row.findViewById(R.id.device_list_online_state)).getText().toString();
    }

    @Test
    public void presenceSetsTheRowState() {
        server.addDevice("feeder01", USER, "Kitchen feeder");
        Activity home = signIn();
        // Expected labels come from resources, so the comparisons hold in whatever locale the app
        // resolves.
        String online = home.getString(R.string.device_online), offline = home.getString(R.string.device_offline);
        // Right after sign-in the presence plugin tells the state; later the roster presence does.
        waitUntil(() -> online.equals(rowState(home)));
        server.setDeviceOnline("feeder01", false);
        waitUntil(() -> offline.equals(rowState(home)));
        // The stored device state is 0 after the offline presence, so the local model changed, not
        // only the row's text.
        assertEquals(0, (int) DeviceManager.getInstance().findDevice(USER, "feeder01").getDeviceState());
        server.setDeviceOnline("feeder01", true);
        waitUntil(() -> online.equals(rowState(home)));
    }

    @Test
    public void droppedLinkIsLoggedInAgainAndStatesChecked() {
        server.addDevice("feeder01", USER, "Kitchen feeder");
        Activity home = signIn();
        // The test waits for both the user's server session and the online label, so the drop
        // starts from a settled state.
        waitUntil(() -> server.isOnline(USER) && home.getString(R.string.device_online).equals(rowState(home)));
        server.dropConnections();
        waitUntil(() -> !server.isOnline(USER));
        // Gone while the link is down: only the presence check after the re-login can tell.
        server.setDeviceOnline("feeder01", false);
        waitUntil(() -> server.isOnline(USER) && home.getString(R.string.device_offline).equals(rowState(home)));
        // After the re-login, exactly one session is open for USER, so the reconnection replaced
        // the dropped session instead of adding a second one.
        assertEquals(1, server.sessionCount(USER));
    }

    @Test
    public void loggedInElsewhereEndsOnTheSignInScreen() {
        Activity home = signIn();
        waitUntil(() -> server.isOnline(USER));
        server.kick(USER);
        // The kick surfaces as a dialog, and the test polls until it is both created and showing
        // before it reads the message.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.message_dialog_offline),
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
        Intent next = waitForStarted(home);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Confirming the dialog clears the verified flag and the current user's name, yet the
        // sign-in screen started from the intent still has USER filled into its field.
        assertFalse(LoginSession.getInstance().verified);
        assertEquals("", O2obUserManager.getInstance().getCurrentUser().getUsername());
        assertEquals(USER, ((EditText) start(next).findViewById(R.id.ed_main)).getText().toString());
        assertFalse(server.isOnline(USER));
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        Activity home = signIn();
        Object[][] entries = {
                {R.id.sliding_menu_account, AccountManagementActivity.class},
                {R.id.sliding_menu_message, ServiceMessageActivity.class},
                {R.id.sliding_menu_equipment_manager, EquipmentManagementActivity.class},
                {R.id.sliding_menu_album, PictureFolderFragment.class},
                {R.id.sliding_menu_help, FaqFragment.class},
                {R.id.sliding_menu_about, AboutAppFragment.class},
                {R.id.sliding_menu_version, VersionInfoFragment.class}};
        // Each entry is clicked from the same home activity, and the intent it started is launched
        // before the next entry.
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            Activity screen = start(waitForStarted(home));
            // Fragment entries open HappyPetMainActivity, so the test checks the class of the
            // fragment in its container; activity entries are compared directly.
            if (screen instanceof HappyPetMainActivity) {
                Fragment shown = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                assertEquals(entry[1], shown.getClass());
            } else {
                assertEquals(entry[1], screen.getClass());
            }
        }
    }
}
