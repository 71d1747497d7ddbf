/*
 * Each test opens the account screen from the home menu after a full sign-in and works its
 * controls. It then checks the result in three places: the screen, the server's account record,
 * and the current user in O2obUserManager. Native graphics mode makes bitmaps hold real pixels,
 * which the avatar test decodes and reads.
 */
package com.galberex.hp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.activity.AccountManagementActivity;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.O2obUserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import standin.Account;

/** Account management and logout, from the home menu's account entry. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountManagementTest extends AppTestBase {

    private AccountManagementActivity openAccount() {
        return (AccountManagementActivity) fromHomeMenu(R.id.sliding_menu_account);
    }

    @Test
    public void nicknameAndPasswordChange() {
        AccountManagementActivity account = openAccount();
        // The flipper's displayed child shows which form is up: 0 for the account page and 1 for
        // the password form.
        ViewFlipper pages = account.findViewById(R.id.mFlipper_function_accountmanagement);
        account.findViewById(R.id.mBtn_layout_nickname).performClick();
        type(account, R.id.mEdit_accnikname_new_name, "Ally");
        account.findViewById(R.id.btn_change_user_nikename).performClick();
        TextView nickname = account.findViewById(R.id.mTxt_nickname);
        // The label is awaited first; by then the same nickname is expected on the server and in
        // the local user.
        waitUntil(() -> "Ally".equals(nickname.getText().toString()));
        assertEquals("Ally", server.account(USER).nickname);
        assertEquals("Ally", O2obUserManager.getInstance().getCurrentUser().getNickname());
        // Changing the nickname leaves the flipper on its first page.
        assertEquals(0, pages.getDisplayedChild());

        account.findViewById(R.id.mBtn_layout_changepsd).performClick();
        // The password button flips to page 1.
        assertEquals(1, pages.getDisplayedChild());
        type(account, R.id.mEdit_old_psd, PASSWORD);
        type(account, R.id.mEdit_new_psd, "n3w-secret");
        type(account, R.id.mEdit_confirm_psd, "n3w-secret");
        account.findViewById(R.id.btn_change_userpwd).performClick();
        waitUntil(() -> "n3w-secret".equals(O2obUserManager.getInstance().getCurrentUser().getPassword()));
        // The server must record exactly one changePassword call, so a repeated submission fails
        // this check.
        assertEquals(1, server.httpCalls("user?method=changePassword"));
        assertEquals(account.getString(R.string.message_dialog_content_pastwordchangesucess),
                ShadowToast.getTextOfLatestToast());
        // A successful change returns the flipper to page 0.
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void aCroppedPictureIsUploadedAsTheAvatar() throws Exception {
        AccountManagementActivity account = openAccount();
        account.findViewById(R.id.mBtn_layout_icon).performClick();
        // The icon row opens a dialog, and its gallery button starts the pick.
        ShadowDialog.getLatestDialog().findViewById(R.id.mBtn_Txt_GalleryPic).performClick();
        Pictures.pickAndCrop(account, Color.RED);
        Account alice = server.account(USER);
        waitUntil(() -> alice.icon != null);
        // The upload carries the avatar file name that AppConfig gives.
        assertEquals(AppConfig.getInstance().getAvatarFileName(), alice.iconName);
        // The 400 x 400 crop, decoded at 200 x 200 and sent as a JPEG.
        Bitmap sent = BitmapFactory.decodeByteArray(alice.icon, 0, alice.icon.length);
        assertEquals(200, sent.getWidth());
        // The centre pixel must stay close to pure red after JPEG compression: red above 240 and
        // green below 16.
        assertTrue(Color.red(sent.getPixel(100, 100)) > 240 && Color.green(sent.getPixel(100, 100)) < 16);
    }

    @Test
    public void aWeiboAccountIsBoundThenUnbound() throws Exception {
        AccountManagementActivity account = openAccount();
        TextView weibo = account.findViewById(R.id.txt_sina_bind);
        // The first tap binds, and the label switching to the unbind text marks completion.
        weibo.performClick();
        String unbindLabel = account.getString(R.string.unbind_user);
        waitUntil(() -> unbindLabel.equals(weibo.getText().toString()));
        String weiboId = ShareSDK.getPlatform(account, SinaWeibo.NAME).getDb().getUserId();
        // The binding is checked on both sides of the server: under key "3" of the account's
        // bindings, and as the master of the account named "2#" followed by the Weibo id.
        assertEquals(weiboId, server.account(USER).bindings.get("3"));
        assertEquals(USER, server.account("2#" + weiboId).masterAccount);
        // The local user's bind info holds the same id under the same key.
        assertEquals(weiboId, bindInfo().getString("3"));

        // A second tap on the same view unbinds.
        weibo.performClick();
        String bindLabel = account.getString(R.string.bind_user);
        waitUntil(() -> bindLabel.equals(weibo.getText().toString()));
        assertNull(server.account(USER).bindings.get("3"));
        assertNull(server.account("2#" + weiboId).masterAccount);
        // Locally, key "3" is kept with an empty string, while on the server the entry is removed.
        assertEquals("", bindInfo().getString("3"));
        // The Weibo platform's authorisation is dropped too.
        assertFalse(ShareSDK.getPlatform(account, SinaWeibo.NAME).isValid());
    }

    /**
     * Parses the current user's stored bind-info string as JSON; a non-JSON value makes the
     * calling test throw.
     */
    private static JSONObject bindInfo() throws Exception {
        return new JSONObject(O2obUserManager.getInstance().getCurrentUser().getUserBindInfo());
    }

    @Test
    public void logoutReturnsToSignInWithTheSessionCleared() {
        AccountManagementActivity account = openAccount();
        account.findViewById(R.id.mBtn_layout_exit).performClick();
        // Logout goes through only after the confirm button of the dialog it opens is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Intent next = waitForStarted(account);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After logout a current user still exists, but its username is empty.
        assertEquals("", O2obUserManager.getInstance().getCurrentUser().getUsername());
        assertFalse(LoginSession.getInstance().verified);
        // The server sees the disconnect asynchronously, so its online state is polled.
        waitUntil(() -> !server.isOnline(USER));
        LoginActivity login = (LoginActivity) start(next);
        // The sign-in screen opened after logout still shows the signed-out username, even though
        // the session itself was cleared.
        assertEquals(USER, ((EditText) login.findViewById(R.id.ed_main)).getText().toString());
    }
}
