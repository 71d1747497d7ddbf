package com.galberex.hp.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.StringUtil;
import com.galberex.hp.util.ToastUtil;

/**
 * The sign-in screen: an email or phone number and a password, logged in over XMPP.
 */
public class LoginActivity extends NetworkBaseActivity implements View.OnClickListener {

	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;

	@Override
	public void initViews() {
		setContentView(R.layout.activity_login);
		usernameEdit = (EditText) findViewById(R.id.ed_main);
		passwordEdit = (EditText) findViewById(R.id.passwd);
		loginButton = (Button) findViewById(R.id.login);
	}

	@Override
	public void bindListeners() {
		loginButton.setOnClickListener(this);
	}

	@Override
	public void initData() {
		usernameEdit.setText(SettingsStore.getTempUsername());
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.login) {
			signIn(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString());
		}
	}

	private void signIn(String name, String password) {
		if (StringUtil.isBlank(name) || StringUtil.isBlank(password)) {
			ToastUtil.showToastRes(R.string.login_empty_fields);
			return;
		}
		O2obUser user = new O2obUser();
		user.setUsername(name);
		user.setPassword(password);
		user.setUsertype(name.contains("@") ? PlatfromSupport.EMAIL.toString() : PlatfromSupport.PHONE.toString());
		O2obUserManager.getInstance().saveUser(user);
		DialogManager.showLoading(activity);
		OpenFireManager.startLogin(new OpenFireManager.Callback() {
			@Override
			public void onSuccess() {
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
