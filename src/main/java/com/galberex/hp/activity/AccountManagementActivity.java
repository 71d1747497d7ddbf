/*
 * Runs the account settings screen, where a ViewFlipper shows the main page (child 0), the
 * change-password page (child 1) or the nickname page (child 2), and the back button or back key
 * returns to the main page before the screen closes. Nickname, password, bind and unbind requests
 * go to the server through VolleyRequest. Their results come back either as ResultHandler message
 * codes or as direct UI updates inside the callbacks. A new avatar comes from the camera or
 * gallery, goes through a crop step, and is then resized and uploaded on a worker thread. Bind
 * state is held in the current user's bind-info JSON, which initData loads into bindInfo before
 * saveBindInfo can update it.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.bean.InputPatternWatcher;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.image.FrescoImageLoader;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.crypto.RsaBase64Encoder;
import com.galberex.hp.chart.BitmapUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.tauth.c_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener and the checked-change listener for its own views. bindListeners
 * attaches it, and the login type decides which views get it.
 */
public class AccountManagementActivity extends NetworkBaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Starts as null. When it is non-null, onActivityResult hands the result to its a method and
     * then clears it, so that result never reaches the avatar flow.
     */
    private c_2 authListener = null;
    private View nicknameLayout;
    private EditText nicknameEdit;
    private Button changeNicknameButton;
    private View changePasswordLayout;
    private View exitLayout;
    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;

    private View oldPasswordCancelButton, newPasswordCancelButton,
            confirmPasswordCancelButton;
    private View changePasswordButton;
    /**
     * These labels toggle between the bind and unbind look through setBindButtonState.
     */
    private TextView qqBindText, sinaBindText, weixinBindText, facebookBindText, twitterBindText;
    /**
     * Child indexes are fixed: 0 is the main page, 1 is the password page and 2 is the nickname
     * page. Back handling checks for index 0.
     */
    private ViewFlipper flipper;
    private TextView titleText;
    private SimpleDraweeView iconView;
    private RelativeLayout iconLayout;
    private Dialog iconDialog;
    private Window iconDialogWindow;
    private View cameraPicButton, galleryPicButton;
    private TextView accountTypeText, nicknameText, passwordLabelText, passwordValueText;

    private View backButton;
    private View rightTitleButton;
    private CheckBox showPasswordCheckBox;

    /**
     * These codes are the one-character prefixes of third-party usernames that isUsernameOfType
     * reads. Each is one less than the bind-type string used elsewhere: QQ code 1 pairs with bind
     * type "2", and Twitter code 5 pairs with "6".
     */
    public enum PlatformSupport {
        QQ(1), SinaWeibo(2), WeChat(3), Facebook(4), Twitter(5);

        private int code = 0;

        PlatformSupport(int code) {
            this.code = code;
        }

        /**
         * It is private, but the outer class can still call it because the enum is nested.
         */
        private int getCode() {
            return this.code;
        }
    }

    /**
     * The handler is created while the activity is constructed, so its messages are handled on
     * that thread's looper. Network callbacks and the upload thread post their result codes here.
     */
    private Handler handler = new ResultHandler();

    class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = "";
            // Code table: 701 means the password changed, 702 means the change failed, 704 means
            // the old password was wrong, 705 and 706 mean the nickname update succeeded or
            // failed, and 1000 reloads the avatar. Any other code, including the 0 that
            // changePassword leaves for an unexpected status, shows the generic password failure
            // text.
            switch (msg.what) {
                case 701:
                    message = getString(R.string.message_dialog_content_pastwordchangesucess);
                    // This is a simulated back click. The password page is showing at this point,
                    // so it returns to the main page instead of closing.
                    onClick(findViewById(R.id.common_title_button_left));
                    break;
                case 702:
                    message = getString(R.string.message_dialog_content_pastwordchangefault);
                    break;
                case 704:
                    message = getString(R.string.message_popwindow_oldpasswordiserror);
                    break;
                case 705:
                    message = getString(R.string.message_dialog_content_usernamechangesucess);
                    // showOfflineDialog reads the nickname field. That field still holds the
                    // submitted name, because nothing clears it before this message arrives.
                    showOfflineDialog();
                    break;
                case 706:
                    message = getString(R.string.message_dialog_content_usernamechangefault);
                    break;
                case 707:
                    message = getString(R.string.message_dialog_content_userbindfault);
                    break;
                case 708:
                    message = getString(R.string.message_dialog_content_userbingisexisterror);
                    break;
                case 709:
                    message = getString(R.string.message_dialog_content_userunbindfault);
                    break;
                case 1000:
                    loadAvatar();
                    // Returning here skips the toast, because an avatar reload has no message to
                    // show.
                    return;
                default:
                    message = getString(R.string.message_dialog_content_passwordchangefault);
                    break;
            }
            ToastUtil.showToast(message);
        }
    }

    /**
     * Maps bind-type strings "2" to "6" to the bound id, with an empty string when nothing is
     * bound. refreshBindState sets it, and saveBindInfo writes into it, so that method needs it to
     * be non-null.
     */
    private JSONObject bindInfo = null;

    /**
     * Gets the WeChat login result broadcast. Only a "success" status binds the returned openid,
     * as type "4". A null map or any other status is ignored.
     */
    private BroadcastReceiver weixinAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.galberex.action.weixin_auth_login".equals(intent
                    .getAction())) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> map = (HashMap<String, String>) intent.getExtras().getSerializable("data");
                if (map != null) {
                    if ("success".equals(map.get("WxLoginStatus"))) {
                        String openid = map.get("openid");
                        bindPlatform(openid, "4");
                    }
                }
            }
        }
    };

    @Override
    public void initTracking() {
        super.initTracking();
        AppConfig.getInstance().registerActivity(activity, "AccountManagementActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.checkEnabled("AccountManagementActivity", "onDestroy");
        // unregisterReceiver throws if this receiver was never registered, for example when
        // afterInit did not run. The throw is caught and logged so destroy still finishes.
        try {
            activity.unregisterReceiver(weixinAuthReceiver);
        } catch (Exception e) {
            Logger.printThrowable("AccountManagementActivity", e);
        }
    }

    /**
     * It takes a View so it can act as a click handler, ignores that view, and runs the same path
     * as the nickname button.
     */
    public void changUserNickname(View view) {
        updateNickname();
    }

    /**
     * Validates the nickname, sends it to the server, and on status 0 saves it to the stored user.
     * It then posts 705 on success or 706 on failure to ResultHandler.
     */
    private void updateNickname() {
        final String nickname = nicknameEdit.getText().toString();
        // A blank or all-whitespace name such as "   " empties the field and shows a toast without
        // sending any request.
        if (nickname.trim().equals("")) {
            nicknameEdit.setText("");
            ToastUtil.showToastInMain(getString(R.string.message_Popwindow_usernamecannotnull));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();

        // The username is sent as it is here, unlike changePassword, which encodes every field
        // first.
        params.put("username", O2obUserManager.getInstance().getCurrentUser().getUsername());
        params.put("nickname", nickname);
        String url = "user?method=updateNickname";
        VolleyRequest.sendRequest(url, params, new VolleyCallback(activity, getResources().getString(
                R.string.message_Popwindow_usernamechangeing)) {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                Logger.checkEnabled("AccountManagementActivity", jsonObj.toString());
                int statusCode = jsonObj.optInt("statusCode");
                Message msg = new Message();
                // Only status 0 counts as success. Any other status, or a network error, posts
                // 706.
                if (statusCode == 0) {
                    msg.what = 705;
                    // The stored user is saved before 705 is posted. When showOfflineDialog runs,
                    // only the visible labels are left to update.
                    O2obUser u = O2obUserManager.getInstance().getCurrentUser();
                    u.setNickname(nickname);
                    O2obUserManager.getInstance().saveUser(u);
                } else
                    msg.what = 706;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                Message msg = new Message();
                msg.what = 706;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The checks run in order, and the first one that fails shows its toast and stops: old
     * password empty, new password empty, old equal to new, confirmation empty, confirmation
     * differing. For example, old "abc" with new "abc" stops at the third check, so the
     * confirmation is never looked at.
     */
    private void changePassword() {
        String oldPass = oldPasswordEdit.getText().toString();
        String newPass = newPasswordEdit.getText().toString();
        String confirmPass = confirmPasswordEdit.getText().toString();
        if (oldPass.equals("")) {
            ToastUtil.showToastInMain(getString(R.string.message_popwindow_oldpasswordnotnull));
            return;
        }
        if (newPass.equals("")) {
            ToastUtil.showToastInMain(getString(R.string.message_popwindow_newpasswordcannotnull));
            return;
        }
        if (!oldPass.equals("") && oldPass.equals(newPass)) {
            ToastUtil.showToastInMain(getString(R.string.message_popwindow_newoldpasswordcannotsame));
            return;
        }
        if (confirmPass.equals("")) {
            ToastUtil.showToastInMain(getString(R.string.message_popwindow_newpasswordnull));
            return;
        }
        if (!newPass.equals(confirmPass)) {
            ToastUtil.showToastInMain(getString(R.string.message_popwindow_newpassworddisaffinity));
            return;
        }
        if (!oldPass.trim().equals("") && newPass.equals("")) {
            ToastUtil.showToastInMain(getString(R.string.message_popwindow_newpasswordcannotnull));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Each value passes through RsaBase64Encoder.encodeUrl before it goes into the request
        // parameters.
        params.put("username", RsaBase64Encoder.encodeUrl(O2obUserManager.getInstance().getCurrentUser().getUsername()));
        params.put("oldPassword", RsaBase64Encoder.encodeUrl(oldPass));
        params.put("newPassword", RsaBase64Encoder.encodeUrl(newPass));
        String url = "user?method=changePassword";
        VolleyRequest.sendRequest(url, params, new VolleyCallback(activity, getResources().getString(
                R.string.changing_password)) {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                Logger.checkEnabled("AccountManagementActivity", jsonObj.toString());
                int statusCode = jsonObj.optInt("statusCode");
                Message msg = new Message();
                // Status 0 maps to 701, 1 to 702 and 23 to 704. Any other status leaves what at 0,
                // which ResultHandler handles in its default branch.
                if (statusCode == 0) {
                    msg.what = 701;
                    // The new password is read from the field before clearPasswordFields empties
                    // it. Reversing these two lines would store an empty password.
                    O2obUserManager.getInstance().updatePassword(newPasswordEdit.getText().toString());
                    clearPasswordFields();
                } else if (statusCode == 1) {
                    msg.what = 702;
                } else if (statusCode == 23) {
                    msg.what = 704;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                // A network error gets the same 702 message as server status 1.
                Message msg = new Message();
                msg.what = 702;
                handler.sendMessage(msg);
            }
        });
    }

    private void clearPasswordFields() {
        oldPasswordEdit.setText("");
        newPasswordEdit.setText("");
        confirmPasswordEdit.setText("");
    }

    /**
     * Shows a confirm dialog. Only a positive answer logs out, and cancelling leaves the session
     * as it is.
     */
    private void confirmLogout() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", getResources().getString(R.string.message_dialog_system_alert));
        map.put("content", getResources().getString(R.string.message_dialog_exit_app));
        DialogManager.showConfirmDialog(activity, map, true, new TimeoutCallback() {

            @Override
            public void onComplete(boolean isConfirm) {
                if (isConfirm) {
                    Logger.verbose("AccountManagementActivity", "Log out current account");
                    AccountManager.getInstance().logout(activity);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked shows all three password fields as plain text, and unchecked masks all three
        // again, so the fields always stay in step.
        switch (buttonView.getId()) {
            case R.id.changepwd_show_password:
                if (isChecked) {
                    oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles taps for the title bar, the main-page rows, the page buttons and the bind
        // labels. Which of these views are wired at all depends on bindListeners.
        switch (v.getId()) {
            case R.id.common_title_button_left:
                // On the main page this closes the activity. On either sub-page it slides back to
                // the main page instead.
                if (flipper.getDisplayedChild() == 0) {
                    closeActivity();
                } else
                    showMainPage();
                break;
            case R.id.mBtn_layout_icon: {
                // A new dialog is built on every tap. Its two buttons start the camera (request 2)
                // or the gallery picker (request 3), and onActivityResult continues the flow from
                // there.
                iconDialog = new Dialog(this, R.style.Dialog);
                iconDialog.setContentView(R.layout.equipmentmanagement_changeicon_dailog);
                iconDialog.setCanceledOnTouchOutside(true);
                iconDialogWindow = iconDialog.getWindow();

                cameraPicButton = (View) iconDialogWindow
                        .findViewById(R.id.mBtn_Txt_CameraPic);
                galleryPicButton = (View) iconDialogWindow
                        .findViewById(R.id.mBtn_Txt_GalleryPic);

                cameraPicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iconDialog.dismiss();
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to crop_img.png in the crop directory. The same file
                        // is later the crop output that uploadIcon reads.
                        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileManager.getCropDir(), "crop_img.png")));
                        startActivityForResult(i, 2);
                    }
                });

                galleryPicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iconDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setDataAndType(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, 3);
                    }
                });

                iconDialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
                android.view.WindowManager.LayoutParams lp = iconDialogWindow.getAttributes();
                iconDialogWindow.setGravity(Gravity.CENTER);
                Display display = getWindowManager().getDefaultDisplay();
                // The dialog size is a fraction of the display. A 1080x1920 display gives an
                // 864x480 dialog at 0.9 alpha.
                lp.width = (int) (display.getWidth() * 0.8);
                lp.height = (int) (display.getHeight() * 0.25);
                lp.alpha = 0.9f;
                iconDialogWindow.setAttributes(lp);
                iconDialog.show();
                break;
            }
            case R.id.mBtn_layout_nickname:
                titleText.setText(R.string.function_changenickname);
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
                flipper.setDisplayedChild(2);
                break;
            case R.id.btn_change_user_nikename:
                updateNickname();
                break;
            case R.id.mBtn_layout_changepsd:
                titleText.setText(R.string.function_changepsd);
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
                // Opens the password page and installs the watchers that show or hide each field's
                // clear button.
                flipper.setDisplayedChild(1);
                addPasswordWatchers();
                break;
            case R.id.mBtn_layout_exit:
                confirmLogout();
                break;
            case R.id.mBtn_psd_old_cancel:
                oldPasswordEdit.setText("");
                break;
            case R.id.mBtn_psd_new_cancel:
                newPasswordEdit.setText("");
                break;
            case R.id.mBtn_psd_confirm_cancel:
                confirmPasswordEdit.setText("");
                break;
            case R.id.btn_change_userpwd:
                changePassword();
                break;
            // Each bind row passes its bind-type string. onBindItemClick acts only on "2" to "6",
            // so "1" does nothing there.
            case R.id.txt_phone_bind:
                onBindItemClick("1");
                break;
            case R.id.txt_qq_bind:
                onBindItemClick("2");
                break;
            case R.id.txt_sina_bind:
                onBindItemClick("3");
                break;
            case R.id.txt_weixin_bind:
                onBindItemClick("4");
                break;
            case R.id.txt_facebook_bind:
                onBindItemClick("5");
                break;
            case R.id.txt_twitter_bind:
                onBindItemClick("6");
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When a sub-page is showing, back returns to the main page and returns true to consume
        // the key, so the activity stays open. On the main page the default back handling applies.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (flipper.getDisplayedChild() == 0) {
                    return super.onKeyDown(keyCode, event);
                } else {
                    showMainPage();
                    return true;
                }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void showMainPage() {
        titleText.setText(R.string.function_accountmanagement);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.back_account));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.to_left_out));
        // Hides the soft keyboard before switching pages, so a keyboard opened on the nickname or
        // password page does not stay over the main page.
        AppUtil.hideKeyboard(this);
        flipper.setDisplayedChild(0);
    }

    private void closeActivity() {
        // Sets the slide-right exit animation for the finish call that follows.
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
        finish();
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);
        rightTitleButton.setOnClickListener(this);
        showPasswordCheckBox.setOnCheckedChangeListener(this);
        // Email, phone and main-account logins get every edit and bind listener. Any other login
        // type gets no listeners on those rows and no editor actions, so tapping them does
        // nothing. It also gets their labels recolored and the bind buttons turned grey.
        if (userType.equals(PlatfromSupport.EMAIL.toString()) ||
                userType.equals(PlatfromSupport.PHONE.toString()) ||
                userType.equals(PlatfromSupport.MAIN_ACCOUNT.toString())) {
            nicknameLayout.setOnClickListener(this);
            iconLayout.setOnClickListener(this);
            changePasswordLayout.setOnClickListener(this);
            oldPasswordEdit.setOnClickListener(this);
            newPasswordEdit.setOnClickListener(this);
            confirmPasswordEdit.setOnClickListener(this);
            oldPasswordCancelButton.setOnClickListener(this);
            newPasswordCancelButton.setOnClickListener(this);
            confirmPasswordCancelButton.setOnClickListener(this);
            changePasswordButton.setOnClickListener(this);
            changeNicknameButton.setOnClickListener(this);
            nicknameEdit.setOnEditorActionListener(nicknameEditorListener);
            nicknameEdit.addTextChangedListener(new InputPatternWatcher(nicknameEdit));
            confirmPasswordEdit.setOnEditorActionListener(confirmPasswordEditorListener);
            qqBindText.setOnClickListener(this);
            sinaBindText.setOnClickListener(this);
            weixinBindText.setOnClickListener(this);
            facebookBindText.setOnClickListener(this);
            twitterBindText.setOnClickListener(this);
        } else {
            // 修改第三方账号相关UI状态
            TextView mTxtItemIcon = (TextView)findViewById(R.id.mTxt_item_icon);
            mTxtItemIcon.setTextColor(getResources().getColor(R.color.text_color));

            TextView mTxtItemNickname = (TextView)findViewById(R.id.account_mTxt_item_nickname);
            mTxtItemNickname.setTextColor(getResources().getColor(R.color.text_color));

            TextView mTxtItemPassword = (TextView)findViewById(R.id.mTxt_item_password);
            mTxtItemPassword.setTextColor(getResources().getColor(R.color.text_color));

            TextView txtItemQQBind = (TextView)findViewById(R.id.txt_item_qq_bind);
            txtItemQQBind.setTextColor(getResources().getColor(R.color.text_color));

            TextView txtItemSinaBind = (TextView)findViewById(R.id.txt_item_sina_bind);
            txtItemSinaBind.setTextColor(getResources().getColor(R.color.text_color));

            TextView txtItemWeixinBind = (TextView)findViewById(R.id.txt_item_weixin_bind);
            txtItemWeixinBind.setTextColor(getResources().getColor(R.color.text_color));

            TextView txtItemFacebookBind = (TextView)findViewById(R.id.txt_item_facebook_bind);
            txtItemFacebookBind.setTextColor(getResources().getColor(R.color.text_color));

            TextView txtItemTwitterBind = (TextView)findViewById(R.id.txt_item_twitter_bind);
            txtItemTwitterBind.setTextColor(getResources().getColor(R.color.text_color));

            qqBindText.setBackgroundResource(R.drawable.bg_grey);
            sinaBindText.setBackgroundResource(R.drawable.bg_grey);
            weixinBindText.setBackgroundResource(R.drawable.bg_grey);
            facebookBindText.setBackgroundResource(R.drawable.bg_grey);
            twitterBindText.setBackgroundResource(R.drawable.bg_grey);
        }
        exitLayout.setOnClickListener(this);
    }

    /**
     * The DONE key on the nickname field clicks the nickname button, so it follows the same path
     * as a tap. It returns false, so the action is not reported as consumed.
     */
    private TextView.OnEditorActionListener nicknameEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                changeNicknameButton.performClick();
            }
            return false;
        }
    };

    /**
     * The DONE key on the confirmation field submits the password change through the change
     * button.
     */
    private TextView.OnEditorActionListener confirmPasswordEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                changePasswordButton.performClick();
            }
            return false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View facebookView = findViewById(R.id.relativeLayout_facebook);
        View twitterView = findViewById(R.id.relativeLayout_twitter);
        facebookView.setVisibility(View.VISIBLE);
        twitterView.setVisibility(View.VISIBLE);
    }


    /**
     * isBind is true when no id is stored under this type, which means the tap should start
     * authorization; otherwise the tap unbinds. If the JSON fails to parse, isBind stays false and
     * the unbind path runs. Example: with {"2":"","3":"x"}, tapping QQ ("2") authorizes and
     * tapping Sina ("3") unbinds.
     */
    private void onBindItemClick(String typeString) {
        boolean isBind = false;
        try {
            JSONObject jsonObject = new JSONObject(O2obUserManager.getInstance().getCurrentUser().getUserBindInfo());
            String bindId = jsonObject.optString(typeString);
            if (bindId.equals("")) {
                isBind = true;
            }
        } catch (JSONException e) {
            Logger.printThrowable("AccountManagementActivity", e);
        }
        // Types "2" to "6" map to QQ, SinaWeibo, Wechat, Facebook and Twitter in that order, and
        // any other type falls through without action.
        if ("2".equals(typeString)) {
            if (isBind) {
                authorizePlatform(QQ.NAME, typeString);
            } else {
                unbindPlatform(typeString);
            }
        } else if ("3".equals(typeString)) {
            if (isBind) {
                authorizePlatform(SinaWeibo.NAME, typeString);
            } else {
                unbindPlatform(typeString);
            }
        } else if ("4".equals(typeString)) {
            if (isBind) {
                authorizePlatform(Wechat.NAME, typeString);
            } else {
                unbindPlatform(typeString);
            }
        } else if ("5".equals(typeString)) {
            if (isBind) {
                authorizePlatform(Facebook.NAME, typeString);
            } else {
                unbindPlatform(typeString);
            }
        } else if ("6".equals(typeString)) {
            if (isBind) {
                authorizePlatform(Twitter.NAME, typeString);
            } else {
                unbindPlatform(typeString);
            }
        }
    }

    /**
     * Writes the id into bindInfo and saves it as the current user's bind info. An empty id, which
     * is how an unbind is recorded, also removes the SDK's saved account for that platform, so the
     * next bind starts a new authorization.
     */
    private void saveBindInfo(String typeString, String bindId) {
        try {
            bindInfo.put(typeString, bindId);
            O2obUser user = O2obUserManager.getInstance().getCurrentUser();
            user.setUserBindInfo(bindInfo.toString());
            O2obUserManager.getInstance().saveUser(user);
            if (typeString.equals("2") && "".equals(bindId)) {
                Platform qqPlf = ShareSDK.getPlatform(this, QQ.NAME);
                qqPlf.removeAccount();
            } else if (typeString.equals("3") && "".equals(bindId)) {
                Platform platform = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                platform.removeAccount();
            } else if (typeString.equals("4") && "".equals(bindId)) {
                Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
                wechat.removeAccount();
            } else if (typeString.equals("5") && "".equals(bindId)) {
                Platform facebook = ShareSDK.getPlatform(this, Facebook.NAME);
                facebook.removeAccount();
            } else if (typeString.equals("6") && "".equals(bindId)) {
                Platform twitter = ShareSDK.getPlatform(this, Twitter.NAME);
                twitter.removeAccount();
            }
        } catch (JSONException e) {
            Logger.printThrowable("AccountManagementActivity", e);
        }
    }

    /**
     * true means the platform is not bound, so the button shows bind_user on green; false shows
     * unbind_user on grey. Callers pass false after a successful bind and true after a successful
     * unbind.
     */
    private void setBindButtonState(TextView textView, boolean isBind) {
        int textId, backgroundId;
        if (isBind) {
            textId = R.string.bind_user;
            backgroundId = R.drawable.bg_green;
        } else {
            textId = R.string.unbind_user;
            backgroundId = R.drawable.bg_grey;
        }
        textView.setText(textId);
        textView.setBackgroundResource(backgroundId);
    }

    /**
     * Sends the id and type with the session username. Status "0" flips the matching button to its
     * unbind look and saves the id. Status "24" shows a different failure toast and removes the
     * SDK account. Any other status shows the generic failure toast.
     */
    private void bindPlatform(final String bindId, final String bindType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("bindId", bindId);
        params.put("bindType", bindType);
        String url = "user?method=bindUser";
        VolleyRequest.sendRequest(url, params, new VolleyCallback(activity,
                getResources().getString(R.string.message_bind_user)) {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {
                    Logger.checkEnabled("AccountManagementActivity", jsonObj.toString());
                    // optString turns a numeric status into text, so a numeric 0 still matches
                    // "0".
                    String statusCode = jsonObj.optString("statusCode");
                    if ("0".equals(statusCode)) {
                        if (bindType.equals("2")) {
                            setBindButtonState(qqBindText, false);
                        } else if (bindType.equals("3")) {
                            setBindButtonState(sinaBindText, false);
                        } else if (bindType.equals("4")) {
                            setBindButtonState(weixinBindText, false);
                        } else if (bindType.equals("5")) {
                            setBindButtonState(facebookBindText, false);
                        } else if (bindType.equals("6")) {
                            setBindButtonState(twitterBindText, false);
                        }
                        saveBindInfo(bindType, bindId);
                    } else if("24".equals(statusCode)) {
                        Toast.makeText(AccountManagementActivity.this.context,
                                R.string.account_bind_user_failure_2,
                                Toast.LENGTH_SHORT).show();
                        // The nested choice picks the platform from the bind type. "2", or any
                        // value not listed, ends at QQ.
                        Platform platform = ShareSDK.getPlatform(AccountManagementActivity.this.activity,
                                "3".equals(bindType) ? SinaWeibo.NAME
                                        : "4".equals(bindType) ? Wechat.NAME
                                        : "5".equals(bindType) ? Facebook.NAME
                                        : "6".equals(bindType) ? Twitter.NAME
                                        : QQ.NAME);
                        platform.removeAccount();
                    } else {
                        Toast.makeText(AccountManagementActivity.this.context,
                                R.string.account_bind_user_failure,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Logger.printThrowable("AccountManagementActivity", e);
                    Toast.makeText(AccountManagementActivity.this.context,
                            R.string.account_bind_user_failure,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(AccountManagementActivity.this.context,
                        R.string.account_bind_user_failure,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works like bindPlatform in reverse. On status "0" the button goes back to its bind look, and
     * saveBindInfo records an empty id, which also drops the SDK account. Exceptions here are only
     * logged, with no toast.
     */
    private void unbindPlatform(String bindType) {
        final String typeString = bindType;
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("bindType", bindType);
        String url = "user?method=unbindUser";
        VolleyRequest.sendRequest(url, params, new VolleyCallback(activity,
                getResources().getString(R.string.message_unbind_user)) {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {
                    Logger.checkEnabled("AccountManagementActivity", jsonObj.toString());
                    String statusCode = jsonObj.optString("statusCode");
                    if ("0".equals(statusCode)) {
                        if (typeString.equals("2")) {
                            setBindButtonState(qqBindText, true);
                        } else if (typeString.equals("3")) {
                            setBindButtonState(sinaBindText, true);
                        } else if (typeString.equals("4")) {
                            setBindButtonState(weixinBindText, true);
                        } else if (typeString.equals("5")) {
                            setBindButtonState(facebookBindText, true);
                        } else if (typeString.equals("6")) {
                            setBindButtonState(twitterBindText, true);
                        }
                        saveBindInfo(typeString, "");
                    } else {
                        Toast.makeText(AccountManagementActivity.this.context,
                                R.string.account_unbind_user_failure,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Logger.printThrowable("AccountManagementActivity", e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(AccountManagementActivity.this.context,
                        R.string.account_unbind_user_failure,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, including a cancelled crop, which leaves the current
        // avatar unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;

        // A pending authListener consumes the result only once and is cleared afterwards.
        if (authListener != null) {
            authListener.a(requestCode, resultCode, data);
            authListener = null;
            return;
        }
        Uri uri = null;
        // Avatar path: request 2 (camera) or 3 (gallery) starts the crop with request 0, and
        // request 0 then runs uploadIcon.
        switch (requestCode) {
            case 0:
                uploadIcon();
                break;
            case 2:
                // When the camera returns no data, the photo is in crop_img.png. It is decoded
                // within a 512x512 bound and saved back over its own path before cropping.
                if (data != null) {
                    uri = data.getData();
                } else {
                    uri = Uri.fromFile(new File(FileManager.getCropDir(), "crop_img.png"));
                    Bitmap bitmap = BitmapUtils.decodeBitmap(uri, 512, 512);
                    String path = BitmapUtils.getRealPath(O2obApplication.getInstance(), uri);
                    BitmapUtils.saveBitmap(bitmap, path, true);
                }
            // Case 2 has no break, so it continues into this case with uri already set. Only the
            // gallery path reaches here with uri still null and takes it from data.
            case 3:
                if (uri == null) {
                    uri = data.getData();
                }
                // The crop output overwrites crop_img.png, which uploadIcon decodes next.
                startActivityForResult(buildCropIntent(uri, Uri.fromFile(new File(FileManager.getCropDir(), "crop_img.png"))), 0);
                break;
            default:
                startActivityForResult(buildCropIntent(uri, Uri.fromFile(new File(FileManager.getCropDir(), "crop_img.png"))), 0);
                break;
        }
    }

    private void uploadIcon() {
        // Decoding, compressing and writing files happen on a new thread. The result returns to
        // the UI only through the 1000 message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath = FileManager.getPictureDir() + "/" + AppConfig.getInstance().getAvatarFileName();
                // Evicts the cached image for the local avatar file URI, so the image pipeline
                // does not serve the old bitmap for the same path.
                Fresco.getImagePipeline().evictFromCache(Uri.parse("file://" + filePath));
                // The cropped image is decoded within a 200x200 bound and written as JPEG at
                // quality 50 to the avatar file in the picture directory.
                Bitmap bitmap = BitmapUtils.decodeBitmap(new File(FileManager.getCropDir(), "crop_img.png").getAbsolutePath(), 200, 200);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                    out.flush();
                } catch (Exception e) {
                    Logger.printThrowable("AccountManagementActivity", e);
                } finally {
                    // The stream is closed in finally, whether or not the write succeeded.
                    BitmapUtils.close(out);
                }
                // The upload URL joins the plugin base URL, the avatar file name and the session's
                // auth query string.
                String url = ServerConfig.getInstance().getPluginUrl() +
                        "image?method=uploadUserIcon&imageFileName=" + AppConfig.getInstance().getAvatarFileName() +
                        LoginSession.getInstance().buildAuthQuery();
                File file = new File(filePath);
                FileManager.uploadFileWithDialog(activity, url, file, false, null, new TimeoutCallback() {

                    @Override
                    public void onFail(String message) {
                        Logger.checkEnabled("AccountManagementActivity", message);
                    }
                });
                // Posted after uploadFileWithDialog returns, so the avatar view reloads from the
                // remote picture URL on the handler's thread.
                handler.sendEmptyMessage(1000);
            }
        }).start();
    }

    /**
     * Each clear button shows only while its field holds text. Typing one character shows it, and
     * deleting back to nothing sets it to GONE.
     */
    private void addPasswordWatchers() {
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    oldPasswordCancelButton.setVisibility(View.VISIBLE);
                } else {
                    oldPasswordCancelButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    newPasswordCancelButton.setVisibility(View.VISIBLE);
                } else {
                    newPasswordCancelButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    confirmPasswordCancelButton.setVisibility(View.VISIBLE);
                } else {
                    confirmPasswordCancelButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds bindInfo from the stored user and sets each known platform's button from its id: an
     * empty id means the bind look, and a stored id means the unbind look. Keys other than "2" to
     * "6" are skipped, and platforms missing from the JSON keep their layout state.
     */
    private void refreshBindState() {
        O2obUser u = O2obUserManager.getInstance().getCurrentUser();
        // This local username comes from the stored user and hides the inherited username field
        // inside this method.
        String username = u.getUsername();
        try {
            bindInfo = new JSONObject(u.getUserBindInfo());
            Iterator<String> iterator = bindInfo.keys();
            while (iterator.hasNext()) {
                boolean state = false; // true while the platform is not bound yet
                String iKey = iterator.next();
                TextView bindTextView = null;
                String bindId = bindInfo.optString(iKey);
                if (bindId.equals("")) {
                    state = true;
                }
                if ("2".equals(iKey)) {
                    bindTextView = qqBindText;
                } else if ("3".equals(iKey)) {
                    bindTextView = sinaBindText;
                } else if ("4".equals(iKey)) {
                    bindTextView = weixinBindText;
                } else if ("5".equals(iKey)) {
                    bindTextView = facebookBindText;
                } else if ("6".equals(iKey)) {
                    bindTextView = twitterBindText;
                }
                // If current login account is the same type as button, set button to unbind
                if(isUsernameOfType(iKey, username)) {
                    state = false;
                }
                if(bindTextView != null) {
                    setBindButtonState(bindTextView, state);
                }
            }
            Logger.checkEnabled("AccountManagementActivity", bindInfo.toString());
        } catch (JSONException e) {
            Logger.printThrowable("AccountManagementActivity", e);
        }
    }

    private void loadAvatar() {
        // Builds the remote avatar URL from the picture base URL and the avatar file name, and
        // hands it to the Fresco loader.
        String url = FileManager.getPictureUrl() + "/" + AppConfig.getInstance().getAvatarFileName();
        FrescoImageLoader.loadImageUri(iconView, url);
    }

    @Override
    public void initData() {
        O2obUser user = O2obUserManager.getInstance().getCurrentUser();
        passwordValueText.setText(user.getUserPass());
        nicknameText.setText(user.getNickname());
        nicknameEdit.setHint(user.getNickname());
        String usertype = user.getUsertype();
        if (usertype.equals(PlatfromSupport.EMAIL.toString()) ||
                usertype.equals(PlatfromSupport.PHONE.toString()) ||
                usertype.equals(PlatfromSupport.MAIN_ACCOUNT.toString())) {
            accountTypeText.setText(user.getUsername());

            passwordLabelText.setTextColor(getResources().getColor(R.color.new_text_color));
            nicknameText.setTextColor(getResources().getColor(R.color.new_text_color));
        } else {
            // A type that none of these branches match leaves the account label and the colors as
            // the layout defines them.
            if (usertype.equals(PlatfromSupport.QQ.toString())) {
                accountTypeText.setText(getResources().getString(R.string.account_manager_type_qq));
                passwordLabelText.setTextColor(getResources().getColor(R.color.text_color));
                nicknameText.setTextColor(getResources().getColor(R.color.text_color));
            } else if (usertype
                    .equals(PlatfromSupport.SinaWeibo.toString())) {
                accountTypeText.setText(getResources().getString(R.string.account_manager_type_sina));
                passwordLabelText.setTextColor(getResources().getColor(R.color.text_color));
                nicknameText.setTextColor(getResources().getColor(R.color.text_color));
            } else if (usertype.equals(PlatfromSupport.WeChat.toString())) {
                accountTypeText.setText(getResources().getString(R.string.account_manager_type_weixin));
                passwordLabelText.setTextColor(getResources().getColor(R.color.text_color));
                nicknameText.setTextColor(getResources().getColor(R.color.text_color));
            } else if (usertype.equals(PlatfromSupport.Twitter.toString())) {
                accountTypeText.setText(getResources().getString(R.string.account_manager_type_twitter));
                passwordLabelText.setTextColor(getResources().getColor(R.color.text_color));
                nicknameText.setTextColor(getResources().getColor(R.color.text_color));
            } else if (usertype.equals(PlatfromSupport.Facebook.toString())) {
                accountTypeText.setText(getResources().getString(R.string.account_manager_type_facebook));
                passwordLabelText.setTextColor(getResources().getColor(R.color.text_color));
                nicknameText.setTextColor(getResources().getColor(R.color.text_color));
            }
        }
        loadAvatar();
        refreshBindState();
    }

    @Override
    public void afterInit() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberex.action.weixin_auth_login");
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
        // from other apps are not delivered to it. Earlier versions use the overload that has no
        // flags argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(weixinAuthReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(weixinAuthReceiver, filter);
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.accountmanagement);
        passwordValueText = (TextView) findViewById(R.id.mTxt_pass);
        flipper = (ViewFlipper) findViewById(R.id.mFlipper_function_accountmanagement);
        titleText = (TextView) findViewById(R.id.common_title_name);
        iconView = (SimpleDraweeView) findViewById(R.id.img_account_icon);
        iconLayout = (RelativeLayout) findViewById(R.id.mBtn_layout_icon);
        accountTypeText = (TextView) findViewById(R.id.mTxt_showmail);
        nicknameText = (TextView) findViewById(R.id.mTxt_nickname);
        nicknameLayout = findViewById(R.id.mBtn_layout_nickname);
        nicknameEdit = (EditText) findViewById(R.id.mEdit_accnikname_new_name);
        passwordLabelText = (TextView) findViewById(R.id.mTxt_password);
        changeNicknameButton = (Button) findViewById(R.id.btn_change_user_nikename);
        backButton = findViewById(R.id.common_title_button_left);
        rightTitleButton = findViewById(R.id.common_title_button_right);
        changePasswordLayout = findViewById(R.id.mBtn_layout_changepsd);
        exitLayout = findViewById(R.id.mBtn_layout_exit);
        oldPasswordEdit = (EditText) findViewById(R.id.mEdit_old_psd);
        newPasswordEdit = (EditText) findViewById(R.id.mEdit_new_psd);
        confirmPasswordEdit = (EditText) findViewById(R.id.mEdit_confirm_psd);
        oldPasswordCancelButton = findViewById(R.id.mBtn_psd_old_cancel);
        newPasswordCancelButton = findViewById(R.id.mBtn_psd_new_cancel);
        confirmPasswordCancelButton = findViewById(R.id.mBtn_psd_confirm_cancel);
        showPasswordCheckBox = (CheckBox) findViewById(R.id.changepwd_show_password);
        changePasswordButton = findViewById(R.id.btn_change_userpwd);
        qqBindText = (TextView) findViewById(R.id.txt_qq_bind);
        sinaBindText = (TextView) findViewById(R.id.txt_sina_bind);
        weixinBindText = (TextView) findViewById(R.id.txt_weixin_bind);
        facebookBindText = (TextView) findViewById(R.id.txt_facebook_bind);
        twitterBindText = (TextView) findViewById(R.id.txt_twitter_bind);
        backButton.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getText(R.string.function_accountmanagement));
        AppUtil.setLowApiPaddingRes(showPasswordCheckBox, R.drawable.show_password_checkbox_selector, 8, 19);
    }

    public void showOfflineDialog() {
        // Moves the submitted name from the edit field into the label and the hint, and clears the
        // field. It also sets the name on the in-memory user without saving, since updateNickname
        // saved it already. Then it goes back to the main page through the back button handler.
        final String newName = nicknameEdit.getText().toString();
        nicknameEdit.setText("");
        nicknameText.setText(newName);
        nicknameEdit.setHint(newName);
        O2obUser u = O2obUserManager.getInstance().getCurrentUser();
        u.setNickname(newName);
        onClick(findViewById(R.id.common_title_button_left));
    }

    /**
     * An all-digit username matches type "1" only. Otherwise, when the second character is '#',
     * the first character is a PlatformSupport code, and it matches the bind type one higher.
     * Examples: ("1", "12345") is true, ("4", "3#abc") is true because code 3 is WeChat, ("3",
     * "3#abc") is false, and a null argument gives false.
     */
    private boolean isUsernameOfType(String typeString, String username) {
        boolean result = false;
        if(typeString == null || username == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        if(pattern.matcher(username).matches()) {
            if("1".equals(typeString)) {
                return true;
            }
        } else {
            // Third-party usernames start with a platform code followed by '#'
            if("#".equals(username.substring(1, 2))) {
                String platformCode = username.substring(0, 1);
                if (platformCode.equals(String.valueOf(PlatformSupport.QQ.getCode()))) {
                    if("2".equals(typeString)) {
                        return true;
                    }
                } else if (platformCode.equals(String.valueOf(PlatformSupport.SinaWeibo.getCode()))) {
                    if("3".equals(typeString)) {
                        return true;
                    }
                } else if (platformCode.equals(String.valueOf(PlatformSupport.WeChat.getCode()))) {
                    if("4".equals(typeString)) {
                        return true;
                    }
                } else if (platformCode.equals(String.valueOf(PlatformSupport.Facebook.getCode()))) {
                    if("5".equals(typeString)) {
                        return true;
                    }
                } else if (platformCode.equals(String.valueOf(PlatformSupport.Twitter.getCode()))) {
                    if("6".equals(typeString)) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to 400x400 and written as JPEG to
     * output. return-data is false, so the image comes back as the output file rather than in the
     * result extras.
     */
    public Intent buildCropIntent(Uri source, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        return intent;
    }

    /**
     * Handles authorization outcomes on the thread that created it: 1 shows the cancel toast, 2
     * binds using the bundle's "bindId" and "bindType" strings, 3 shows the failure toast, and any
     * other code is ignored.
     */
    private final class AuthHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Bundle badnle = msg.getData();
                    bindPlatform(badnle.getString("bindId"), badnle.getString("bindType"));
                    break;
                case 3:
                    Toast.makeText(activity, R.string.auth_failure, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    }

    private final AuthHandler authHandler = new AuthHandler();

    /**
     * Repeats the bind-info check from onBindItemClick. If an id is already stored, it unbinds
     * instead of authorizing.
     */
    private void authorizePlatform(String platName, String bindType) {
        boolean isBind = false;
        try {
            JSONObject jsonObject = new JSONObject(O2obUserManager.getInstance().getCurrentUser().getUserBindInfo());
            String bindId = jsonObject.optString(bindType);
            if (bindId.equals("")) {
                isBind = true;
            }
        } catch (JSONException e) {
            Logger.printThrowable("AccountManagementActivity", e);
        }
        if (isBind) {
            DialogManager.showLoading(activity);
            Platform platform = ShareSDK.getPlatform(activity, platName);
            // Drops any saved SDK session and its cookies, so authorization starts again rather
            // than reusing an earlier account.
            if (platform.isValid()) {
                platform.removeAccount(true);
                ShareSDK.removeCookieOnAuthorize(true);
            }
            platform.SSOSetting(false);
            // Only the user-info action leads to toasts or binding, and the loading dialog is
            // dismissed in each of the three callbacks.
            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onError(Platform plf, int action, Throwable t) {
                    if (action == Platform.ACTION_USER_INFOR) {
                        // A missing WeChat or QQ client gets its own toast, posted with
                        // runOnUiThread. Any other user-info error posts failure message 3.
                        if (t instanceof WechatClientNotExistException) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(O2obApplication.getInstance().getString(R.string.wechat_client_inavailable));
                                }
                            });
                        } else if (t instanceof QQClientNotExistException) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(O2obApplication.getInstance().getString(R.string.qq_client_inavailable));
                                }
                            });
                        } else {
                            authHandler.sendEmptyMessage(3);
                        }
                    }
                    DialogManager.dismissDialog();
                }

                @Override
                public void onComplete(Platform plf, int action, HashMap<String, Object> data) {
                    DialogManager.dismissDialog();
                    if (action == Platform.ACTION_USER_INFOR) {
                        if (data == null || plf == null) {
                            authHandler.sendEmptyMessage(3);
                        } else {
                            // The user id comes from the SDK's stored platform data. The platform
                            // name is mapped back to bind types "2" to "6", the same table
                            // onBindItemClick uses.
                            String userId = plf.getDb().getUserId();
                            if (plf.getName() == SinaWeibo.NAME) {
                                bindPlatform(userId, "3");
                            } else if (plf.getName() == Wechat.NAME) {
                                bindPlatform(userId, "4");
                            } else if (plf.getName() == QQ.NAME) {
                                bindPlatform(userId, "2");
                            } else if (plf.getName() == Facebook.NAME) {
                                bindPlatform(userId, "5");
                            } else if (plf.getName() == Twitter.NAME) {
                                bindPlatform(userId, "6");
                            }
                        }
                    }
                }

                @Override
                public void onCancel(Platform plf, int action) {
                    DialogManager.dismissDialog();
                    if (action == Platform.ACTION_USER_INFOR) {
                        // Cancelling during the user-info step also removes the partly authorized
                        // account. Every cancel shows the cancel toast through message 1.
                        plf.removeAccount(true);
                    }
                    authHandler.sendEmptyMessage(1);
                }
            });
            // Requests the current user's profile, which runs authorization first. The outcome
            // arrives in the listener set above.
            platform.showUser(null);
        } else
            unbindPlatform(bindType);
    }
}
