/*
 * onClick sends the login button to signIn and each platform button to signInWith. Both build an
 * O2obUser and pass it to login, which saves it and starts OpenFireManager's login. A loading
 * dialog is shown before each attempt and dismissed in every callback that reports an outcome, and
 * those callbacks move to the UI thread before they touch the screen. A successful login opens
 * MainActivity and closes this screen.
 */
package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.bean.PhonePatterns;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.StringUtil;
import com.galberex.hp.util.ToastUtil;

import java.util.HashMap;

/**
 * The sign-in screen: an email or phone number and a password, logged in over XMPP, or an account
 * of QQ, Weibo, WeChat, Facebook or Twitter through ShareSDK. A phone number is checked against
 * the pattern of the dial code picked in the country list (China +86 until one is picked).
 */
public class LoginActivity extends NetworkBaseActivity implements View.OnClickListener {

	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private TextView countryText;
	/**
	 * Dial code without the plus sign. It selects the phone pattern and changes only when the
	 * country list returns a new one.
	 */
	private String countryCode = "86";

	/** The country list (HappyPetMainActivity, action CountryList) answers with result 1001. */
	private static final int REQUEST_COUNTRY = 1;

	@Override
	public void initViews() {
		setContentView(R.layout.activity_login);
		usernameEdit = (EditText) findViewById(R.id.ed_main);
		passwordEdit = (EditText) findViewById(R.id.passwd);
		loginButton = (Button) findViewById(R.id.login);
		countryText = (TextView) findViewById(R.id.mTv_country);
	}

	@Override
	public void bindListeners() {
		loginButton.setOnClickListener(this);
		countryText.setOnClickListener(this);
		for (int id : new int[] { R.id.dsf_qq_login, R.id.dsf_weibo_login, R.id.dsf_weixin_login,
				R.id.dsf_facebook_login, R.id.dsf_twitter_login }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void initData() {
		// Prefills the name field with the temporary username from SettingsStore.
		usernameEdit.setText(SettingsStore.getTempUsername());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login:
			// The name is trimmed, but the password is passed as typed, so its spaces count.
			signIn(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString());
			break;
		case R.id.mTv_country:
			Intent intent = new Intent(activity, HappyPetMainActivity.class);
			intent.putExtra("action", "CountryList");
			startActivityForResult(intent, REQUEST_COUNTRY);
			break;
		// Third-party user names are "<code>#<platform user id>", the codes that
		// AccountManagementActivity.PlatformSupport reads back.
		case R.id.dsf_qq_login:
			signInWith(QQ.NAME, PlatfromSupport.QQ, 1);
			break;
		case R.id.dsf_weibo_login:
			signInWith(SinaWeibo.NAME, PlatfromSupport.SinaWeibo, 2);
			break;
		case R.id.dsf_weixin_login:
			signInWith(Wechat.NAME, PlatfromSupport.WeChat, 3);
			break;
		case R.id.dsf_facebook_login:
			signInWith(Facebook.NAME, PlatfromSupport.Facebook, 4);
			break;
		case R.id.dsf_twitter_login:
			signInWith(Twitter.NAME, PlatfromSupport.Twitter, 5);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result of 1001 that carries data replaces the code and the label. A cancelled or
		// other result leaves the current code, 86 by default.
		if (requestCode == REQUEST_COUNTRY && resultCode == 1001 && data != null) {
			countryCode = data.getStringExtra("countryCode");
			countryText.setText(data.getStringExtra("countryName") + " +" + countryCode);
		}
	}

	private void signIn(String name, String password) {
		if (StringUtil.isBlank(name) || StringUtil.isBlank(password)) {
			ToastUtil.showToastRes(R.string.login_empty_fields);
			return;
		}
		boolean phone = !name.contains("@");
		String pattern = PhonePatterns.getCountryPatterns().get(countryCode);
		// When no pattern is stored for the code, the phone number is accepted unchecked.
		if (phone && pattern != null && !name.matches(pattern)) {
			ToastUtil.showToastRes(R.string.login_phone_invalid);
			return;
		}
		O2obUser user = new O2obUser();
		user.setUsername(name);
		user.setPassword(password);
		// The user type records whether the name was an email or a phone number.
		user.setUsertype(phone ? PlatfromSupport.PHONE.toString() : PlatfromSupport.EMAIL.toString());
		DialogManager.showLoading(activity);
		login(user);
	}

	/**
	 * Signs the phone's account of the platform in (ShareSDK) and logs in with its user id and
	 * access token; OpenFireManager picks the token prefix by the user type.
	 */
	private void signInWith(String platformName, final PlatfromSupport type, final int code) {
		DialogManager.showLoading(activity);
		Platform platform = ShareSDK.getPlatform(activity, platformName);
		platform.SSOSetting(false);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform plf, int action, HashMap<String, Object> data) {
				if (action == Platform.ACTION_USER_INFOR) {
					O2obUser user = new O2obUser();
					// With code 1 for QQ and a platform user id of 12345, the username is
					// "1#12345". The platform's access token is sent as the password.
					user.setUsername(code + "#" + plf.getDb().getUserId());
					user.setPassword(plf.getDb().getToken());
					user.setUsertype(type.toString());
					login(user);
				}
			}

			@Override
			public void onError(Platform plf, int action, Throwable t) {
				if (t instanceof WechatClientNotExistException) {
					showFailure(R.string.wechat_client_inavailable);
				} else if (t instanceof QQClientNotExistException) {
					showFailure(R.string.qq_client_inavailable);
				} else {
					showFailure(R.string.auth_failure);
				}
			}

			@Override
			public void onCancel(Platform plf, int action) {
				showFailure(R.string.auth_cancel);
			}
		});
		// Requests the signed-in platform user's info. Completion arrives in onComplete with
		// ACTION_USER_INFOR, which is the only action that leads on to a login.
		platform.showUser(null);
	}

	private void login(O2obUser user) {
		// The user is saved before the login starts. startLogin takes only a callback, so in this
		// code the saved record is the only way the credentials are handed over.
		O2obUserManager.getInstance().saveUser(user);
		OpenFireManager.startLogin(new OpenFireManager.Callback() {
			@Override
			public void onSuccess() {
				// Switches to the UI thread before dismissing the dialog and starting
				// MainActivity; finish then closes the login screen.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogManager.dismissDialog();
						startActivity(new Intent(activity, MainActivity.class));
						finish();
					}
				});
			}

			@Override
			public void onFailure() {
				showFailure(R.string.login_network_failure);
			}

			@Override
			public void onAuthFailure() {
				showFailure(R.string.login_auth_failure);
			}
		});
	}

	/**
	 * Shared by every failure path: on the UI thread, whatever thread the callback came on, it
	 * dismisses the loading dialog and shows the message.
	 */
	private void showFailure(final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogManager.dismissDialog();
				ToastUtil.showToastRes(messageId);
			}
		});
	}
}
