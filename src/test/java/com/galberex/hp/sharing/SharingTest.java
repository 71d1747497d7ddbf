/*
 * Covers deleting a device from device management and sharing a device from the room drawer.
 * openRoom builds a RoomActivity through a controller, so the test can pause and resume it.
 * openSharing taps the drawer entry and pauses the room before starting the sharing screen, which
 * is why a test calls room.resume() before opening sharing again. The sharing screen shows its
 * steps in a ViewFlipper, and the assertions identify page 3 as password entry, 0 as the user
 * list, 2 as permissions and 5 as editing a user. Further tests check the pass code that makes the
 * user administrator, parsing in SharingAccount, and the size of the error popup.
 */
package com.galberex.hp.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.DeviceSharingActivity;
import com.galberex.hp.activity.RoomActivity;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.view.O2obEditText;
import com.galberex.hp.view.dialog.PassCodeDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

/** Device management, and device sharing from the room drawer. */
public class SharingTest extends AppTestBase {

    private static final String DEVICE = "feeder01";
    private DeviceStandIn feeder;
    private ActivityController<RoomActivity> room;

    /** Signs in and opens the feeder's room once the feeder shows online. */
    private void openRoom() {
        // setup() takes the activity through create, start and resume, with the room intent built
        // by the base class for DEVICE.
        room = Robolectric.buildActivity(RoomActivity.class, roomIntent(DEVICE)).setup();
    }

    /** Taps "share device" in the room's drawer; the room pauses behind the sharing screen. */
    private DeviceSharingActivity openSharing() {
        room.get().findViewById(R.id.mtxt_share_device).performClick();
        Intent open = waitForStarted(room.get());
        // Pausing matches the room going behind the sharing screen; it must be resumed before
        // openSharing is called again.
        room.pause();
        return (DeviceSharingActivity) start(open);
    }

    private static int page(Activity a) {
        // The flipper's displayed child index is how every test tells which sharing page is
        // showing.
        return ((ViewFlipper) a.findViewById(R.id.mFlipper_function_device_share)).getDisplayedChild();
    }

    /** The first sharing of a device asks for its sharing password; none is built in. */
    private static void enterSharingPassword(DeviceSharingActivity share, String password) {
        assertEquals(3, page(share));
        type(share, R.id.device_share_fill_device_password, password);
        share.findViewById(R.id.device_share_save_sharing_psd).performClick();
    }

    private void confirmDialog() {
        // The test polls until a dialog exists and is showing, then presses its confirm button.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    @Test
    public void deletingADeviceInDeviceManagementRemovesItEverywhere() {
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
        Activity home = signIn();
        waitUntil(() -> DeviceManager.getInstance().findDevice(USER, DEVICE) != null);
        home.findViewById(R.id.sliding_menu_equipment_manager).performClick();
        Activity manage = start(waitForStarted(home));
        ListView list = manage.findViewById(R.id.mList_equipmentmanagement_main);
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.equi_list_item_right).performClick();
        confirmDialog();
        // After the delete is confirmed, the adapter empties, the device has no owner on the
        // server, DeviceManager forgets it, and its roster entry disappears.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertNull(feeder.owner);
        assertNull(DeviceManager.getInstance().findDevice(USER, DEVICE));
        waitUntil(() -> XmppConnectionManager.getInstance().getConnection().getRoster().getEntry(DEVICE + "@yixin") == null);
    }

    @Test
    public void sharingPasswordUsersAndPermissionsFromTheRoomDrawer() {
        server.addAccount("bob@example.com", "x", "Bob");
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
        feeder.sharingPassword = "kitchen"; // set from another phone
        openRoom();
        DeviceSharingActivity share = openSharing();
        assertEquals(3, page(share));
        // Change the device's sharing password, then enter it.
        share.findViewById(R.id.imageview_jump_updatePass).performClick();
        type(share, R.id.mEdit_old_psd, "kitchen");
        type(share, R.id.mEdit_new_psd, "garden");
        type(share, R.id.mEdit_confirm_psd, "garden");
        share.findViewById(R.id.btn_change_userpwd).performClick();
        // A successful change returns to page 3, and the server's feeder now holds the new
        // password.
        waitUntil(() -> page(share) == 3);
        assertEquals("garden", feeder.sharingPassword);
        type(share, R.id.device_share_fill_device_password, "garden");
        share.findViewById(R.id.device_share_save_sharing_psd).performClick();
        waitUntil(() -> page(share) == 0);
        // The accepted password is kept locally per user and device in SettingsStore.
        assertEquals("garden", SettingsStore.getSharingPassword(USER, DEVICE));
        // Share with Bob, without the feeding permission.
        share.findViewById(R.id.common_title_text_right).performClick();
        type(share, R.id.edit_shared_username, "bob@example.com");
        share.findViewById(R.id.device_share_next_step).performClick();
        // Page 2 is where permissions are chosen for the account just entered.
        waitUntil(() -> page(share) == 2);
        ((android.widget.CheckBox) share.findViewById(R.id.linearLayout_sharing_authority)
                .findViewById(R.id.checkbox_open_feed_authority)).setChecked(false);
        share.findViewById(R.id.device_share_share).performClick();
        waitUntil(() -> page(share) == 0);
        JsonObject bob = feeder.shares.get("bob@example.com");
        // Only the feeding box was unchecked, so video permission stays granted.
        assertFalse(bob.get("FeedPermission").getAsBoolean());
        assertTrue(bob.get("VideoPermission").getAsBoolean());
        assertEquals(1, server.account("bob@example.com").messages.size()); // the invitation
        // Opened again, the list shows Bob with his user number.
        share.findViewById(R.id.common_title_button_left).performClick();
        // The left title button finishes the sharing screen, so the room is resumed before the
        // screen is opened again.
        assertTrue(share.isFinishing());
        room.resume();
        DeviceSharingActivity again = openSharing();
        ListView users = again.findViewById(R.id.mList_swipeListView);
        waitUntil(() -> users.getChildCount() == 1 && ((TextView) users.getChildAt(0).findViewById(R.id.tv_passport))
                .getText().toString().equals("(" + server.account("bob@example.com").userPass + ")"));
        assertEquals("bob@example.com", ((TextView) users.getChildAt(0).findViewById(R.id.mEquipment_Name)).getText().toString());
        // Edit: Bob may not call either.
        users.performItemClick(users.getChildAt(0), 0, 0);
        assertEquals(5, page(again));
        ((android.widget.CheckBox) again.findViewById(R.id.layout_modify_authority)
                .findViewById(R.id.checkbox_open_call_authority)).setChecked(false);
        again.findViewById(R.id.common_title_img_edit).performClick();
        // Saving returns to page 0, and the server's share for Bob now has CallPermission false.
        waitUntil(() -> page(again) == 0 && !feeder.shares.get("bob@example.com").get("CallPermission").getAsBoolean());
        assertTrue(again.findViewById(R.id.common_title_text_right).isShown()); // "add" is back
        // Remove Bob.
        users.getChildAt(0).findViewById(R.id.sharing_device_list_item_right).performClick();
        confirmDialog();
        // Confirming the removal empties both the adapter and the feeder's share map.
        waitUntil(() -> users.getAdapter().getCount() == 0);
        assertTrue(feeder.shares.isEmpty());
        assertEquals(again.getString(R.string.sharing_device_unbind_user_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingByUserNumberInvitesThatAccount() {
        // addAccount returns the account, and its userPass is the number another user can share
        // by.
        String number = server.addAccount("bob@example.com", "x", "Bob").userPass;
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
        openRoom();
        DeviceSharingActivity share = openSharing();
        enterSharingPassword(share, feeder.sharingPassword);
        waitUntil(() -> page(share) == 0);
        share.findViewById(R.id.common_title_text_right).performClick();
        // The user number goes into the field where an email address goes in the previous test.
        type(share, R.id.edit_shared_username, number);
        share.findViewById(R.id.device_share_next_step).performClick();
        waitUntil(() -> page(share) == 2);
        share.findViewById(R.id.device_share_share).performClick();
        waitUntil(() -> page(share) == 0);
        assertEquals(1, server.account("bob@example.com").messages.size()); // the invitation
        share.findViewById(R.id.common_title_button_left).performClick();
        room.resume();
        ListView users = openSharing().findViewById(R.id.mList_swipeListView);
        waitUntil(() -> users.getChildCount() == 1 && ((TextView) users.getChildAt(0).findViewById(R.id.tv_passport))
                .getText().toString().equals("(" + number + ")"));
        assertEquals("bob@example.com", ((TextView) users.getChildAt(0).findViewById(R.id.mEquipment_Name)).getText().toString());
    }

    @Test
    public void passCodeMakesTheUserAdministratorOfAnUnmanagedDevice() {
        feeder = server.addDevice(DEVICE, USER, "Kitchen feeder");
        feeder.owner = null; // its admin left it; USER keeps the share
        feeder.shares.put(USER, new JsonObject());
        openRoom();
        DeviceSharingActivity share = openSharing();
        enterSharingPassword(share, feeder.sharingPassword);
        // For a device with no owner, entering the sharing password brings up the PassCodeDialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof PassCodeDialog);
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.happycode_eidtext)).setText("feeder");
        code.findViewById(R.id.confirm_pass).performClick();
        // A wrong code shows the error toast and leaves the dialog open for another try.
        waitUntil(() -> share.getString(R.string.happy_code_errer).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(code.isShowing());
        // The code is the device id's first six characters reversed.
        ((EditText) code.findViewById(R.id.happycode_eidtext)).setText("redeef");
        code.findViewById(R.id.confirm_pass).performClick();
        waitUntil(() -> !code.isShowing());
        assertEquals(USER, feeder.owner);
        // The main looper is idled so work posted to the main thread runs before the local admin
        // style is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the pass code is accepted, the local record marks the user with admin style "1",
        // and the server's feeder owner is USER.
        assertEquals("1", DeviceManager.getInstance().findDevice(USER, DEVICE).getAdminUserStyle());
        assertEquals(share.getString(R.string.pass_admin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingAccountParsesTheDevicesEntriesAndNamesUserTypes() {
        // The Java literal gives JSON whose username value decodes to bob\40example.com; formart
        // turns the \40 escape into "@", as the next assertion shows.
        SharingAccount a = SharingAccount.formart("{\"username\":\"bob\\\\40example.com\",\"OpenStatus\":true,"
                + "\"PhotoPermission\":false,\"CallPermission\":true,\"FeedPermission\":true,\"VideoPermission\":false}");
        assertEquals("bob@example.com", a.getUsername());
        assertTrue(a.getOpenStatus() && a.getCallPermission() && a.getFeedPermission());
        assertFalse(a.getPhotoPermission() || a.getVideoPermission());
        // A missing permission stops the parsing: the ones after it keep their defaults.
        SharingAccount partial = SharingAccount.formart("{\"username\":\"x\",\"OpenStatus\":true,\"FeedPermission\":true}");
        assertTrue(partial.getOpenStatus());
        assertFalse(partial.getFeedPermission());
        a.setUserType("0");
        // Type code "0" is named EMAIL for a name containing "@" and PHONE for a digit-only name
        // such as 15500001111.
        assertEquals("EMAIL", a.getUserType());
        assertFalse(a.isThirdParty());
        SharingAccount phone = new SharingAccount("15500001111");
        phone.setUserType("0");
        assertEquals("PHONE", phone.getUserType());
        phone.setUserType("2");
        assertEquals("QQ", phone.getUserType());
        phone.setUserType("9"); // unknown codes keep the type
        assertEquals("QQ", phone.getUserType());
        assertTrue(phone.isThirdParty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_manager_type_qq), phone.getUserTypeName());
        phone.setUserType("1");
        assertEquals("SinaWeibo", phone.getUserType());
        assertTrue(new SharingAccount("y").isThirdParty()); // no type yet counts as third party
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text's real widths decide where it wraps
    public void errorPopupIsTallEnoughForItsWrappedText() {
        // launch() comes from the base class and gives an activity to host the field.
        Activity screen = launch();
        String message = "The sharing password is six to sixteen letters";
        // textWidth is measured with a default TextView paint, and the field's width is based on
        // this value.
        int textWidth = (int) Math.ceil(new TextView(screen).getPaint().measureText(message));
        O2obEditText field = new O2obEditText(screen);
        field.setPadding(20, 0, 20, 0);
        // One line at the field's width, two in the popup, which is 10 dp narrower than its inside.
        screen.addContentView(field, new ViewGroup.LayoutParams(textWidth + 45, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The main looper is idled so the field is laid out before the popup reads its width.
        shadowOf(Looper.getMainLooper()).idle();
        field.setErrorPopMessage(message);
        // The popup is taken from the application's shadow as the most recently shown PopupWindow.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        TextView error = popup.getContentView().findViewById(R.id.error_textview);
        // Measuring at most the popup's width with an unbounded height gives the height of the
        // text after wrapping.
        error.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The failure message shows both heights, so a failure reports by how much the text
        // overflows the popup.
        assertTrue(error.getMeasuredHeight() + " > " + popup.getHeight(), error.getMeasuredHeight() <= popup.getHeight());
    }
}
