/*
 * Runs the device-sharing screen, where the user keeps the device's sharing password, changes a
 * password, looks up another user, sends a share with five permission flags, and views or edits
 * the accounts already shared. The pages live in one ViewFlipper, and pageMode, taken from the
 * intent's "action" extra, picks the first page and how the back button behaves. Commands go to
 * the device as command JSON through OpenFireManager.sendChatMessage. The replies come back
 * through messageHandler, which initData registers with MainHandler, and each reply code goes to
 * its own handler that updates the list, the stored password or the page. User lookup, user
 * details and the admin claim go over HTTP through VolleyRequest.
 */
package com.galberex.hp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.adapter.SharingDeviceAdapter;
import com.galberex.hp.bean.InputPatternWatcher;
import com.galberex.hp.bean.SharingAccount;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import com.galberex.hp.fragment.VideoPageSlidingMenu;
import com.galberex.hp.view.O2obEditText;
import com.galberex.hp.view.SwipeListView;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.PassCodeDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSharingActivity extends NetworkBaseActivity implements View.OnClickListener {

	/**
	 * Page container; the code uses child 0 (shared-account list), 1 (opened from the right title
	 * text), 2 (permissions for a new share), 3 (shown by showPasswordPage), 4 (shown by
	 * showOfflineDialog) and 5 (permissions of an existing account).
	 */
	private ViewFlipper flipper;
	private View nextStepView;
	private Button shareButton;
	private Button changePwdButton;
	private Button savePsdButton;
	private TextView rightTitleText;
	private TextView titleText;
	private ImageView jumpUpdatePassImage;

	/**
	 * Toggles whether devicePsdEdit shows its text; the listener is attached in bindListeners.
	 */
	private CheckBox devicePsdCheck;
	private EditText devicePsdEdit;
	private EditText usernameEdit;

	private EditText oldPsdEdit;
	private EditText newPsdEdit;
	private EditText confirmPsdEdit;
	private EditText sharingPsdEdit;

	private ImageView titleEditImage;
	private LinearLayout modifyAuthorityLayout;
	private LinearLayout sharingAuthorityLayout;
	private View titleBackView;

	private CheckBox changePwdShowCheck;
	private SwipeListView userList;
	private ScrollView scrollView;
	/**
	 * These five permission boxes are rebound to sharingAuthorityLayout by showAuthorityPage and
	 * to modifyAuthorityLayout by the list item click. sendShareRequest and saveSharingAuthority
	 * read whichever set was bound last.
	 */
	private CheckBox deviceAuthorityBox;
	private CheckBox videoAuthorityBox;
	private CheckBox feedAuthorityBox;
	private CheckBox callAuthorityBox;
	private CheckBox photoAuthorityBox;

	private Device device;
	/**
	 * Holds SettingsStore.isPassCheckNoPrompt for this device; when it is false the pass-code
	 * dialog is offered.
	 */
	private boolean adminBound;
	/**
	 * Set to 1 by the jump image; going back from child 3 or 4 then returns to the password page
	 * once and resets it to 0, instead of leaving.
	 */
	private int fromPasswordJump;

	private int userLookupState = 0; // 0: not started; 1: user found; 2: user not found
	/**
	 * True while a lookup started by the next-step button is in flight, so its reply moves on to
	 * the permissions page instead of only showing the user card.
	 */
	private boolean nextStepPending = false;

	/**
	 * Accounts from the device's list reply, handed to the adapter in initData. Each change is
	 * followed by refreshSharingList so the adapter redraws.
	 */
	private List<SharingAccount> sharingAccounts = new ArrayList<SharingAccount>();
	private View listLine;
	/**
	 * List entry currently open on child 5; saveSharingAuthority writes the checkbox states into
	 * this object before sending it.
	 */
	private SharingAccount selectedAccount = null;

	private int pageMode = 0; // 0： 密码； 1：密码；2：分享
	/**
	 * The account built by the last sendShareRequest.
	 */
	private SharingAccount newAccount = null;

	private SharingDeviceAdapter sharingAdapter = null;
	/**
	 * Set by sendShareRequest and cleared by the first following share reply, so the "request
	 * sent" toast shows at most once per request.
	 */
	private boolean shareRequestPending = false;

	/**
	 * Posts refreshSharingList to the UI thread, because it changes views and is called from
	 * icon-download callbacks.
	 */
	private void refreshListOnUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshSharingList();
			}
		});
	}
	
	/**
	 * Builds a SharingAccount from the entered username, the sharing password field, the current
	 * user as sharer, and the bound permission boxes, then sends it to the device as command 38.
	 * The reply arrives as message 939.
	 */
	private void sendShareRequest() {
		shareRequestPending = true;
		DialogManager.showLoading(activity);

		newAccount = new SharingAccount();
		String username = usernameEdit.getText().toString();
		String sharingPwd = sharingPsdEdit.getText().toString();
		newAccount.setUsername(username);
		newAccount.setSharer(O2obUserManager.getInstance().getCurrentUser().getUsername());
		newAccount.setSharerNickname(O2obUserManager.getInstance().getCurrentUser().getNickname());
		newAccount.setSharingPasswd(sharingPwd);

		newAccount.setOpenStatus(deviceAuthorityBox.isChecked());
		newAccount.setVideoPermission(videoAuthorityBox.isChecked());
		newAccount.setFeedPermission(feedAuthorityBox.isChecked());
		newAccount.setCallPermission(callAuthorityBox.isChecked());
		newAccount.setPhotoPermission(photoAuthorityBox.isChecked());

		// Gson serializes the whole account, so every field set above becomes part of the command
		// payload.
		OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson(
				(byte) 38, new Gson().toJson(newAccount)));
	}

	/**
	 * Copies the bound boxes into selectedAccount in place, so the list entry changes even before
	 * the device answers, then sends it with the same command code as a new share.
	 */
	private void saveSharingAuthority() {
		DialogManager.showLoading(activity);

		selectedAccount.setOpenStatus(deviceAuthorityBox.isChecked());
		selectedAccount.setVideoPermission(videoAuthorityBox.isChecked());
		selectedAccount.setFeedPermission(feedAuthorityBox.isChecked());
		selectedAccount.setCallPermission(callAuthorityBox.isChecked());
		selectedAccount.setPhotoPermission(photoAuthorityBox.isChecked());

		OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler.buildCommandJson(
				(byte) 38, new Gson().toJson(selectedAccount)));
	}

	/**
	 * Rebinds the permission fields to the new-share layout and starts with every box checked. It
	 * then slides to child 2 and hides the keyboard.
	 */
	private void showAuthorityPage() {
		deviceAuthorityBox = (CheckBox) sharingAuthorityLayout.findViewById(R.id.checkbox_open_device_authority);
		videoAuthorityBox = (CheckBox) sharingAuthorityLayout.findViewById(R.id.checkbox_open_video_authority);
		feedAuthorityBox = (CheckBox) sharingAuthorityLayout.findViewById(R.id.checkbox_open_feed_authority);
		callAuthorityBox = (CheckBox) sharingAuthorityLayout.findViewById(R.id.checkbox_open_call_authority);
		photoAuthorityBox = (CheckBox) sharingAuthorityLayout.findViewById(R.id.checkbox_open_photo_authority);
		// The boxes are checked before the listener is attached, so these calls trigger no
		// cascade.
		deviceAuthorityBox.setChecked(true);
		videoAuthorityBox.setChecked(true);
		feedAuthorityBox.setChecked(true);
		callAuthorityBox.setChecked(true);
		photoAuthorityBox.setChecked(true);
		// The device box acts as a master switch: checking it checks the other four and unchecking
		// clears them. Changing one of the four never changes the master.
		deviceAuthorityBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					videoAuthorityBox.setChecked(true);
					feedAuthorityBox.setChecked(true);
					callAuthorityBox.setChecked(true);
					photoAuthorityBox.setChecked(true);
				} else {
					videoAuthorityBox.setChecked(false);
					feedAuthorityBox.setChecked(false);
					callAuthorityBox.setChecked(false);
					photoAuthorityBox.setChecked(false);
				}
			}
		});

		flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
		flipper.setDisplayedChild(2);
		AppUtil.hideKeyboard(activity);
	}

	/**
	 * Hides the divider when the list is empty, redraws the adapter, then resizes the list to its
	 * content. The list sits inside a ScrollView and sets its own maximum height instead of
	 * scrolling on its own.
	 */
	private void refreshSharingList() {
		if (sharingAccounts.size() == 0) {
			listLine.setVisibility(View.GONE);
		} else {
			listLine.setVisibility(View.VISIBLE);
		}
		sharingAdapter.refresh();
		int height = SharingDeviceAdapter.setListViewHeightByContent(userList);
		userList.setMaxHeight(height);
	}

	/**
	 * Shared click handler; onKeyDown and the reply handlers also call it with the title back view
	 * to reuse the back logic.
	 */
	@Override
	public void onClick(View v) {
		String username;
		switch (v.getId()) {
		case R.id.common_title_button_left:
			// In sharing mode, back from the list closes the activity, and back from any other
			// page returns to the list.
			if (pageMode == 2) {
				// from sharing list page
				if (flipper.getDisplayedChild() == 0) {
					exitActivity();
				} else {
					backToShareList();
				}
				return;
			}

			AppUtil.hideKeyboard(this);
			// PWD reset return
			if (flipper.getDisplayedChild() == 3 || flipper.getDisplayedChild() == 4) {
				if (fromPasswordJump == 1) {
					showPasswordPage();
					fromPasswordJump = 0;
				} else {
					exitActivity();
				}
			} else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.back_account));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.to_left_out));
				flipper.setDisplayedChild(3);
			}
			break;
		case R.id.device_share_next_step:
			try {
				username = usernameEdit.getText().toString();
				// Next step needs both a username and a stored sharing password for this user and
				// device; an empty value for either shows one toast.
				String password = SettingsStore.getSharingPassword(O2obUserManager.getInstance().getCurrentUser()
						.getUsername(), device.getDeviceId());
				if ("".equals(username) || "".equals(password)) {
					ToastUtil.showToastInMain(activity.getResources().getString(R.string.sharing_device_not_empty));
				} else {
					// State 0 starts a lookup whose reply continues the flow, 1 goes straight to
					// permissions, and 2 repeats "not found". Editing the username resets the
					// state to 0.
					if (userLookupState == 0) {
						DialogManager.showLoading(this);
						nextStepPending = true;
						queryUser(usernameEdit.getText().toString());
					} else if (userLookupState == 1) {
						showAuthorityPage();
					} else {
						ToastUtil.showToastRes(R.string.user_not_found);
					}
				}
			} catch (Exception e) {
				Logger.printThrowable("DeviceSharingActivity", e);
			}
			break;
		// Search looks the user up without nextStepPending, so the reply only fills the user card.
		case R.id.iv_search:
			username = usernameEdit.getText().toString();
			if (!TextUtils.isEmpty(username)) {
				queryUser(username);
			}
			break;
		case R.id.imageview_jump_updatePass:
			// Marks that back should return to the password page, then opens child 4.
			this.fromPasswordJump = 1;
			this.showOfflineDialog();
			break;
		case R.id.device_share_share:
			sendShareRequest();
			break;
		case R.id.common_title_text_right:
			flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
			flipper.setDisplayedChild(1);
			break;
		case R.id.device_share_save_sharing_psd:
			// In mode 0 the button saves a non-empty sharing password. In modes 1 and 2 it opens
			// child 4 instead, since the field there is read-only.
			if (pageMode == 0) {
				if (TextUtils.isEmpty(sharingPsdEdit.getText().toString())) {
					ToastUtil.showToastInMain(activity.getResources().getString(R.string.password_not_empty));
					return;
				}
				saveSharingPassword();
			} else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
				flipper.setDisplayedChild(4);
				titleEditImage.setVisibility(View.GONE);
			}

			break;
		case R.id.btn_change_userpwd:
			changeUserPassword();
			break;
		case R.id.common_title_img_edit:
			// The title edit image saves permissions only when child 5 is shown; on other pages
			// the click does nothing.
			if (flipper.getDisplayedChild() == 5) {
				saveSharingAuthority();
			}

			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onClick(findViewById(R.id.common_title_button_left));
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	// results of the commands sent to the device
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches device replies by message code; each handler parses msg.obj as text, so a
			// null obj would throw here.
			switch (msg.what) {
			case 939:
				onShareRequestSent(msg.obj.toString());
				break;
			case 940:
				handleSharingListResult(msg.obj.toString());
				break;
			case 941:
				handleSharingPasswordResult(msg.obj.toString());
				break;
			case 942:
				handleUnbindResult(msg.obj.toString());
				break;
			case 943:
				handlePasswordChangeResult(msg.obj.toString());
				break;
			}
		}
	};

	/**
	 * Dismisses the loading dialog and, in its callback, clears the username, navigates back and
	 * toasts once if a share request was pending.
	 */
	private void onShareRequestSent(String result) {
		try {
			DialogManager.dismissWithCallback(new TimeoutCallback() {
				@Override
				public void onStart() {
					// Clearing the text fires the username watcher, which resets the lookup state
					// and hides the user card.
					usernameEdit.setText("");
					onClick(findViewById(R.id.common_title_button_left));
					
					if(shareRequestPending) {
						shareRequestPending = false;
						Toast.makeText(activity, R.string.share_request_send_result, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
			Logger.printThrowable("DeviceSharingActivity", e);
		}
	}

	/**
	 * 解绑
	 */
	private void handleUnbindResult(String content) {
		// On result 0, drops the account named in the reply from the list and toasts success;
		// otherwise toasts failure. The list is redrawn in both cases.
		try {
			DialogManager.dismissDialog();
			JSONObject base = new JSONObject(content);
			if (base.getInt("result") == 0) {
				String username = base.getString("username");
				// 设置解绑成功
				SharingAccount sa = null;
				for (SharingAccount _sa : sharingAccounts) {
					if (_sa.getUsername().equals(username.replace("\\40", "@"))) {
						sa = _sa;
					}
				}
				// When no account matches, sa stays null and remove(null) finds nothing to remove.
				sharingAccounts.remove(sa);
				ToastUtil.showToastInMain(activity.getResources().getString(R.string.sharing_device_unbind_user_success));
			} else {
				ToastUtil.showToastInMain(activity.getResources().getString(R.string.sharing_device_unbind_user_failure));
			}
			refreshSharingList();
		} catch (JSONException e) {
			Logger.printThrowable("DeviceSharingActivity", e);
		}
	}

	/**
	 * Checks the fields in a fixed order and shows only the first failing message. For example,
	 * old "a", new "a" stops at "same password" before the confirm field is checked. Only when
	 * every check passes does it send oldPsd and newPsd.
	 */
	private void changeUserPassword() {
		String oldPwd = oldPsdEdit.getText().toString();
		String newPwd = newPsdEdit.getText().toString();
		String confirmPwd = confirmPsdEdit.getText().toString();
		if (oldPwd.equals("")) {
			ToastUtil
					.showToastInMain(getString(R.string.message_popwindow_oldpasswordnotnull));
		} else if (!oldPwd.equals("") && oldPwd.equals(newPwd)) {
			ToastUtil.showToastInMain(getString(R.string.message_popwindow_newoldpasswordcannotsame));
		} else if (!oldPwd.trim().equals("") && newPwd.equals("")) {
			ToastUtil
					.showToastInMain(getString(R.string.message_popwindow_newpasswordcannotnull));
		} else if (confirmPwd.equals("")) {
			ToastUtil.showToastInMain(getString(R.string.message_popwindow_newpasswordnull));
		} else if (!newPwd.equals(confirmPwd)) {
			ToastUtil
					.showToastInMain(getString(R.string.message_popwindow_newpassworddisaffinity));
		} else {
			DialogManager.showLoading(activity);
			try {
				JSONObject pwd = new JSONObject();
				pwd.put("oldPsd", oldPwd);
				pwd.put("newPsd", newPwd);

				// Command 42; the outcome returns as message 943 and is handled by
				// handlePasswordChangeResult.
				OpenFireManager.sendChatMessage(device.getDeviceId(),
						CommandHandler.buildCommandJson(
								(byte) 42, pwd));
			} catch (Exception e) {
				Logger.printThrowable("DeviceSharingActivity", e);
			}
		}
	}

	/**
	 * Sends the field's text as "sharingPsd" with command 40; message 941 carries the outcome to
	 * handleSharingPasswordResult.
	 */
	private void saveSharingPassword() {
		try {
			DialogManager.showLoading(activity);
			String psd = sharingPsdEdit.getText().toString();
			JSONObject password = new JSONObject();
			password.put("sharingPsd", psd);

			OpenFireManager.sendChatMessage(device.getDeviceId(),
					CommandHandler.buildCommandJson(
							(byte) 40, password));
		} catch (Exception e) {
			Logger.printThrowable("DeviceSharingActivity", e);
		}
	}

	/**
	 * Starts one avatar download per account into the picture directory, using the file name built
	 * from username and user type. Each successful download redraws the list, so N accounts can
	 * cause up to N redraws.
	 */
	private void loadAccountIcons() {
		for (int i = 0; i < sharingAccounts.size(); i++) {
			String iconname = AppConfig.getInstance().buildAvatarFileName(sharingAccounts.get(i).getUsername(),
					sharingAccounts.get(i).getUserType());
			String url = ServerConfig.getInstance().getUserIconUrl(iconname);
			VolleyRequest.loadImage(url, FileManager.getPictureDir() + "/" + iconname,
					new TimeoutCallback() {
						@Override
						public void onComplete(boolean result) {
							if (result) {
								refreshListOnUi();
							}
						}
					});
		}
	}

	/**
	 * Asks the server for nickname, user type and userPass of every listed account in a single
	 * request, then copies them onto the matching accounts.
	 */
	private void fetchUserInfos() {
		StringBuffer buffer = new StringBuffer();
		for (SharingAccount sa : sharingAccounts) {
			// Each name is followed by a comma, so ["a","b"] is sent as "a,b," and an empty list
			// sends "".
			buffer.append(sa.getUsername() + ",");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("usernames", buffer.toString());
		VolleyRequest.sendRequest("user?method=getUserInfo",
				params, new VolleyCallback(activity, getResources().getString(R.string.message_loading_more)) {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response.optInt("statusCode") == 0) {
								JSONArray array = response.getJSONArray("userInfos");
								for (int i = 0; i < array.length(); i++) {
									JSONObject o = array.getJSONObject(i);
									// Only the first account with an equal username is updated;
									// server entries with no match are ignored.
									for (SharingAccount sa : sharingAccounts) {
										if (sa.getUsername().equals(o.getString("username"))) {
											sa.setSharerNickname(o.getString("nickname"));
											sa.setUserType(o.getString("userType"));
											sa.setUserPass(o.optString("userPass"));
											break;
										}
									}
								}

								// The list is redrawn first with the new names, and the icons are
								// fetched afterwards so their downloads can trigger further
								// redraws.
								refreshSharingList();
								loadAccountIcons();
							}
						} catch (Exception e) {
							Logger.printThrowable("DeviceSharingActivity", e);
						}
					}

					@Override
					public void onError(VolleyError error) {
						error.printStackTrace();
					}
				});
	}

	/**
	 * Closes the screen with the right-push transition.
	 */
	private void exitActivity() {
		this.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
		this.finish();
	}

	/**
	 * Returns to child 0 with the sharing title and the add action visible, and hides the save
	 * icon used by child 5.
	 */
	private void backToShareList() {
		flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.back_account));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.to_left_out));
		flipper.setDisplayedChild(0);
		titleEditImage.setVisibility(View.GONE);
		// The permissions page of a shared user hides "add"; the list shows it again.
		rightTitleText.setVisibility(View.VISIBLE);
		titleText.setText(getResources().getString(R.string.silding_menu_device_share));
		AppUtil.hideKeyboard(this);

		// Clearing the username also resets the lookup state through the text watcher, so the next
		// share starts with a fresh lookup.
		usernameEdit.setText("");
	}

	/**
	 * Shows child 3 under the device-password title, without a flip animation.
	 */
	private void showPasswordPage() {
		titleText.setText(getResources().getString(
				R.string.silding_menu_device_psw));
		flipper.setDisplayedChild(3);
	}

	/**
	 * Wires every click target to onClick and installs the password visibility toggles and the
	 * list item handler.
	 */
	@Override
	public void bindListeners() {

		EditText accountEdit = usernameEdit;
		accountEdit.addTextChangedListener(new InputPatternWatcher(accountEdit));

		rightTitleText.setOnClickListener(this);
		titleBackView.setOnClickListener(this);
		nextStepView.setOnClickListener(this);
		titleEditImage.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		changePwdButton.setOnClickListener(this);
		savePsdButton.setOnClickListener(this);
		jumpUpdatePassImage.setOnClickListener(this);

		findViewById(R.id.iv_search).setOnClickListener(this);

		devicePsdCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Switches devicePsdEdit between visible and hidden password input and
						// moves the cursor back to the end of the text.
						if (isChecked) {
							devicePsdEdit
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							devicePsdEdit.setSelection(devicePsdEdit.length());
						} else {
							devicePsdEdit
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							devicePsdEdit.setSelection(devicePsdEdit
									.length());
						}
					}
				});

		// One checkbox shows or hides all three change-password fields together by swapping their
		// transformation method.
		changePwdShowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					oldPsdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					newPsdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					confirmPsdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					oldPsdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					newPsdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					confirmPsdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		// Opens child 5 for the tapped account. The permission fields are rebound to
		// modifyAuthorityLayout and preset from that account.
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				deviceAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_device_authority);
				videoAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_video_authority);
				feedAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_feed_authority);
				callAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_call_authority);
				photoAuthorityBox = (CheckBox) modifyAuthorityLayout.findViewById(R.id.checkbox_open_photo_authority);

				flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
				flipper.setDisplayedChild(5);
				rightTitleText.setVisibility(View.GONE);
				titleEditImage.setVisibility(View.VISIBLE);
				titleText.setText(R.string.Share_Authority);
				titleEditImage.setImageResource(R.drawable.selector_save_pet_info);

				// The position indexes sharingAccounts directly, so the adapter must list accounts
				// in the same order.
				selectedAccount = sharingAccounts.get(position);
				// The device box is set first, so if a listener from an earlier tap fires and
				// cascades to the four boxes, the four calls below then overwrite that with the
				// account's own values.
				deviceAuthorityBox.setChecked(selectedAccount.getOpenStatus());
				videoAuthorityBox.setChecked(selectedAccount.getVideoPermission());
				feedAuthorityBox.setChecked(selectedAccount.getFeedPermission());
				callAuthorityBox.setChecked(selectedAccount.getCallPermission());
				photoAuthorityBox.setChecked(selectedAccount.getPhotoPermission());

				// A new listener is attached on every tap, replacing the earlier one on the same
				// box.
				deviceAuthorityBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							videoAuthorityBox.setChecked(true);
							feedAuthorityBox.setChecked(true);
							callAuthorityBox.setChecked(true);
							photoAuthorityBox.setChecked(true);
						} else {
							videoAuthorityBox.setChecked(false);
							feedAuthorityBox.setChecked(false);
							callAuthorityBox.setChecked(false);
							photoAuthorityBox.setChecked(false);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the device passed in the intent again from DeviceManager by current user and device
	 * id, and turns the "action" extra into pageMode.
	 */
	@Override
	public void initTracking() {
		super.initTracking();
		AppConfig.getInstance().registerActivity(activity, "DeviceSharingActivity");

		device = (Device) getIntent().getSerializableExtra("device");
		String fill = this.getIntent().getStringExtra("action");
		device = DeviceManager.getInstance().getDevice(
				O2obUserManager.getInstance().getCurrentUser().getUsername(), device.getDeviceId());

		// "fillSharingPsd" gives 0, "psw" gives 1, "sharing" gives 2; a missing or other action
		// leaves pageMode at its initial 0.
		if ("fillSharingPsd".equals(fill)) {
			pageMode = 0;
		} else if ("psw".equals(fill)) {
			pageMode = 1;
		} else if ("sharing".equals(fill)) {
			pageMode = 2;
		}
	}

	/**
	 * Needs device and pageMode from initTracking and the views from initViews. It registers the
	 * reply handler, sets up the password field and list, then opens the first page.
	 */
	@Override
	public void initData() {
		// After this, device replies reach messageHandler; sending commands before this line could
		// lose their replies.
		MainHandler.getInstance().setHandler(messageHandler);

		String password = SettingsStore.getSharingPassword(O2obUserManager.getInstance().getCurrentUser().getUsername(),
				device.getDeviceId());
		// Mode 0 starts with an empty, editable field and a confirm label. Mode 1 fills the stored
		// password and locks the field, so the button leads to child 4.
		if (pageMode == 0) {
			savePsdButton.setText(activity.getResources().getString(R.string.message_dialog_confirm));
		} else if (pageMode == 1) {
			savePsdButton.setText(activity.getResources().getString(R.string.device_share_modify_sharing_psd));
			sharingPsdEdit.setEnabled(false);
			sharingPsdEdit.setText(password);
		}

		// The adapter gets the list, the device id and the activity, and the list is sized to its
		// content right away.
		sharingAdapter = new SharingDeviceAdapter(userList, sharingAccounts,
				device.getDeviceId(), activity);
		userList.setAdapter(sharingAdapter);
		userList.setEmptyView(findViewById(R.id.ll_nomsg));
		userList.setParentScrollView(scrollView);
		int height = SharingDeviceAdapter.setListViewHeightByContent(userList);
		userList.setMaxHeight(height);


		// Sharing mode asks the device for its shared-account list with command 39; the answer
		// arrives as message 940.
		if (pageMode == 2) {
			titleText.setText(getResources().getString(R.string.silding_menu_device_share));
			OpenFireManager.sendChatMessage(device.getDeviceId(), CommandHandler
					.buildCommandJson((byte) 39, ""));
		} else if (pageMode == 0 && VideoPageSlidingMenu.sharingMode == 0) {
			this.showPasswordPage();
		} else {
			this.showOfflineDialog();
		}
	}

	/**
	 * Inflates the layout and looks up the views and fields the other setup methods use. The
	 * username watcher is attached here, before bindListeners adds its own.
	 */
	@Override
	public void initViews() {
		setContentView(R.layout.layout_device_share);

		flipper = (ViewFlipper) findViewById(R.id.mFlipper_function_device_share);
		rightTitleText = (TextView) findViewById(R.id.common_title_text_right);
		titleText = (TextView) findViewById(R.id.common_title_name);
		devicePsdEdit = (O2obEditText) findViewById(R.id.txt_device_device_password);

		usernameEdit = (EditText) findViewById(R.id.edit_shared_username);
		// Any edit of the username invalidates the last lookup: state goes back to 0, a pending
		// next step is dropped, and the user card is hidden.
		usernameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				userLookupState = 0;
				nextStepPending = false;
				findViewById(R.id.fl_user).setVisibility(View.INVISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		// Looks up the same view id as devicePsdEdit; the local variable is not used afterwards.
		O2obEditText accountEditText = (O2obEditText) findViewById(R.id.txt_device_device_password);
		oldPsdEdit = (EditText) findViewById(R.id.mEdit_old_psd);
		newPsdEdit = (EditText) findViewById(R.id.mEdit_new_psd);
		confirmPsdEdit = (EditText) findViewById(R.id.mEdit_confirm_psd);
		sharingPsdEdit = (EditText) findViewById(R.id.device_share_fill_device_password);
		modifyAuthorityLayout = (LinearLayout) findViewById(R.id.layout_modify_authority);
		sharingAuthorityLayout = (LinearLayout) findViewById(R.id.linearLayout_sharing_authority);
		shareButton = (Button) findViewById(R.id.device_share_share);
		changePwdButton = (Button) findViewById(R.id.btn_change_userpwd);
		savePsdButton = (Button) findViewById(R.id.device_share_save_sharing_psd);
		jumpUpdatePassImage = (ImageView) findViewById(R.id.imageview_jump_updatePass);
		titleBackView = findViewById(R.id.common_title_button_left);
		nextStepView = findViewById(R.id.device_share_next_step);

		titleEditImage = (ImageView) findViewById(R.id.common_title_img_edit);
		listLine = findViewById(R.id.sharing_device_list_line1);
		scrollView = (ScrollView) findViewById(R.id.mScrollView_device_share);

		devicePsdCheck = (CheckBox) findViewById(R.id.device_share_checkbox);
		AppUtil.setLowApiPaddingRes(devicePsdCheck, R.drawable.show_password_checkbox_selector, 8, 19);
		changePwdShowCheck = (CheckBox)  findViewById(R.id.changepwd_show_password);
		AppUtil.setLowApiPaddingRes(changePwdShowCheck, R.drawable.show_password_checkbox_selector, 8, 19);
		userList = (SwipeListView) findViewById(R.id.mList_swipeListView);

	}

	/**
	 * Switches the flipper to child 4 under the change-password title and hides the title edit
	 * image; no dialog is shown.
	 */
	public void showOfflineDialog() {
		flipper.setDisplayedChild(4);
		titleText.setText(getResources().getString(
				R.string.function_changepsd));
		titleEditImage.setVisibility(View.GONE);
	}

	/**
	 * Non-null while a pass-code dialog exists; the dismiss listener sets it back to null.
	 */
	PassCodeDialog happyCodeDialog = null;

	/**
	 * Shows the pass-code dialog after a 500 ms delay on the main looper, only if none exists. A
	 * correct code makes the request that claims admin rights for this device.
	 */
	public void showHappyCodeDialog() {
		if (happyCodeDialog == null) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					happyCodeDialog = new PassCodeDialog(activity, device.getDeviceId());
					happyCodeDialog.setConfirmListener(new BaseDialog(O2obApplication.getInstance()).new ButtonCallback() {

								@Override
								public void onClickText(Dialog dialog, View view,
										String msg) {
									// The expected code is the first six characters of the device
									// id reversed, e.g. id "ABC123XYZ" expects "321CBA". An id
									// shorter than six characters throws here.
									StringBuffer buffer = new StringBuffer(device.getDeviceId().substring(0, 6));
									String verificationCode = buffer.reverse().toString();

									if (!verificationCode.equals(msg)) {
										// On a wrong code the dialog stays open and shows an error
										// toast.
										happyCodeDialog.dismissOnClick = false;
										ToastUtil.showToastInMain(activity.getResources().getString(R.string.happy_code_errer));
									} else {
										setAdminManager(activity, happyCodeDialog);
									}
								}
							});
					happyCodeDialog
							.setCancelListener(new BaseDialog(O2obApplication.getInstance())
									.new ButtonCallback() {

								@Override
								public void onClickText(Dialog dialog, View view,
										String msg) {
									happyCodeDialog.dismissOnClick = true;
								}
							});
					happyCodeDialog.showFullWidth();

					// Clearing the field on dismiss lets a later list reply show the dialog again.
					happyCodeDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									happyCodeDialog = null;
								}
							});
				}
			}, 500);
		}
	}

	/**
	 * 修改密码
	 */
	private void handlePasswordChangeResult(String content) {
		// Result 0 saves the new password through SettingsStore and navigates back, -1 reports a
		// wrong old password, and any other value reports a general failure.
		try {
			DialogManager.dismissDialog();
			JSONObject base = new JSONObject(content);
			if (base.getInt("result") == 0) {
				// 获取修改密码成功
				ToastUtil.showToastInMain(activity.getResources().getString(
						R.string.message_dialog_content_pastwordchangesucess));
				// The password stored is the one the device echoes in the reply, not the field's
				// text.
				String newPwd = base.getString("newPsd");
				SettingsStore.setSharingPassword(O2obUserManager.getInstance().getCurrentUser()
						.getUsername(), device.getDeviceId(), newPwd);
				// Reuses the back logic, which from child 4 returns to the password page after a
				// jump and otherwise closes the screen.
				this.onClick(findViewById(R.id.common_title_button_left));
			} else if (base.getInt("result") == -1) {
				ToastUtil.showToastInMain(activity.getResources().getString(
						R.string.message_popwindow_oldpasswordiserror));
			} else {
				ToastUtil
						.showToastInMain(activity
								.getResources()
								.getString(
										R.string.message_dialog_content_pastwordchangefault));
			}

		} catch (JSONException e) {
			Logger.printThrowable("DeviceSharingActivity", e);
		}
	}

	/**
	 * 保存,设置分享密码
	 */
	private void handleSharingPasswordResult(String content) {
		// On success, stores the sharing password, relabels the button and locks the field. In
		// mode 0 it first switches to sharing mode, shows the list page and requests the list.
		try {
			DialogManager.dismissDialog();
			// The password stored below is whatever the field holds when the reply arrives, which
			// is also what was sent unless the field was edited meanwhile.
			String password = sharingPsdEdit.getText().toString();
			JSONObject base = new JSONObject(content);
			if (base.getInt("result") == 0) {
				// 设置分享密码成功
				if (pageMode == 0) {
					// 重设 不返回 成功后自动跳转到分享列表
					pageMode = 2;
					flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
					flipper.setDisplayedChild(0);
					titleText.setText(getResources().getString(R.string.silding_menu_device_share));
					OpenFireManager.sendChatMessage(device.getDeviceId(),
							CommandHandler.buildCommandJson((byte) 39, ""));
				}

				// Saved per current user and device; the next-step check and initData read the
				// password back from here.
				SettingsStore.setSharingPassword(O2obUserManager.getInstance().getCurrentUser().getUsername(),
						device.getDeviceId(), password);
				savePsdButton.setText(activity.getResources().getString(R.string.device_share_modify_sharing_psd));
				sharingPsdEdit.setEnabled(false);
			} else {
				// 设置分享密码失败
				ToastUtil.showToastInMain(activity.getResources().getString(R.string.sharing_device_sharing_psd_error));
			}
		} catch (JSONException e) {
			Logger.printThrowable("DeviceSharingActivity", e);
		}
	}

	/**
	 * 获取分享列表
	 */
	private void handleSharingListResult(String content) {
		// Rebuilds sharingAccounts from the JSON array and redraws it. If parsing fails, the list
		// keeps the accounts added before the failure.
		try {
			JSONArray array = new JSONArray(content);
			sharingAccounts.clear();
			for (int i = 0; i < array.length(); i++) {
				SharingAccount account = SharingAccount.formart(array.getString(i));
				sharingAccounts.add(account);
			}
			refreshSharingList();
		} catch (Exception e) {
			Logger.printThrowable("DeviceSharingActivity", e);
		} finally {
			// Runs even when parsing failed, so user details are always requested, even for an
			// empty or partial list.
			fetchUserInfos();

			if (pageMode == 2) {
				String adminUserStyle = device.getAdminUserStyle();
				String deviceId = device.getDeviceId();
				// An empty admin user style means no admin is recorded. The dialog is offered only
				// then, only in sharing mode, and only if the no-prompt flag is false.
				if ("".equals(adminUserStyle)) {
					adminBound = SettingsStore.isPassCheckNoPrompt(deviceId);
					if (!adminBound) {
						showHappyCodeDialog();
					}
				}
			}
		}
	}

	/**
	 * Looks a user up by the entered value. It fills userLookupState and either shows the user
	 * card or, when nextStepPending is set, continues straight to the permissions page.
	 */
	private void queryUser(String unique) {
		Map<String, String> params = new HashMap<>();
		params.put("userUnique", unique);
		VolleyRequest.sendRequest("user?method=getUserInfo", params,
				new VolleyCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							DialogManager.dismissDialog();
							if (response.optInt("statusCode") == 0) {
								JSONArray array = response.getJSONArray("userInfos");
								// An empty result sets state 2; a pending next step gets a toast,
								// and a plain search gets the "not found" card.
								if (array.length() == 0) {
									userLookupState = 2;
									if (nextStepPending) {
										nextStepPending = false;
										ToastUtil.showToastRes(R.string.user_not_found);
									} else {
										showSelectedUser(null);
									}
								} else {
									// Only the first match is used; its username, nickname, type
									// and userPass go into a local account that is shown on the
									// card.
									JSONObject o = array.getJSONObject(0);
									SharingAccount newAccount = new SharingAccount();
									newAccount.setUsername(o.getString("username"));
									newAccount.setSharerNickname(o.getString("nickname"));
									newAccount.setUserType(o.getString("userType"));
									newAccount.setUserPass(o.optString("userPass"));

									showSelectedUser(newAccount);
									userLookupState = 1;
									if (nextStepPending) {
										nextStepPending = false;
										showAuthorityPage();
									} else {
										showSelectedUser(newAccount);
									}
								}
							}
						} catch (JSONException e) {
							// A malformed reply also counts as "not found", so next step keeps
							// toasting until the username changes.
							userLookupState = 2;
							Logger.printThrowable("DeviceSharingActivity", e);
						}
					}

					@Override
					public void onError(VolleyError error) {
						error.printStackTrace();
						DialogManager.dismissDialog();
						// A network error leaves the state at 0, so pressing next step again
						// repeats the lookup.
						nextStepPending = false;
					}
				});
	}

	/**
	 * Asks the server to make the current user this device's manager. On status 0 it records admin
	 * style "1" and saves the device; the dialog is dismissed whether the call succeeds, fails or
	 * errors.
	 */
	public void setAdminManager(final Activity activity, final PassCodeDialog happyDialog) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceId", device.getDeviceId());
		VolleyRequest.sendRequest("device?method=setManage", params,
				new VolleyCallback(activity, activity.getString(R.string.load_pet_message)) {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						if (jsonObject.optInt("statusCode") == 0) {
							ToastUtil.showToastInMain(activity.getResources().getString(R.string.pass_admin));
							device.setAdminUserStyle("1");
							DeviceManager.getInstance().update(device);
						} else {
							ToastUtil.showToastInMain(activity.getResources().getString(R.string.pass_setFail));
						}
						happyDialog.dismiss();
					}

					@Override
					public void onError(VolleyError e) {
						e.printStackTrace();
						happyDialog.dismiss();
						ToastUtil.showToastInMain(activity.getResources().getString(R.string.pass_setFail));
					}
				});
	}

	/**
	 * Fills the user card: avatar from the built file name, the type name for third-party accounts
	 * or the username otherwise, and userPass in brackets when present. A null account hides
	 * avatar and id and shows "not found".
	 */
	private void showSelectedUser(SharingAccount account) {
		if (account != null) {
			SimpleDraweeView sdv = (SimpleDraweeView) findViewById(R.id.iv_user_icon_list);
			TextView tvUserList = (TextView) findViewById(R.id.tv_user_list);
			TextView tvUserId = (TextView) findViewById(R.id.tv_user_id);
			sdv.setVisibility(View.VISIBLE);
			tvUserId.setVisibility(View.VISIBLE);
			String fileName = AppConfig.getInstance().buildAvatarFileName(account.getUsername(), account.getUserType());
			sdv.setImageURI(Uri.parse(ServerConfig.getInstance().getUserIconUrl(fileName)));
			if (account.isThirdParty()) {
				tvUserList.setText(account.getUserTypeName());
			} else {
				tvUserList.setText(account.getUsername());
			}
			if (!TextUtils.isEmpty(account.getUserPass())) {
				tvUserId.setText("(" + account.getUserPass() + ")");
			}
		} else {
			SimpleDraweeView sdv = (SimpleDraweeView) findViewById(R.id.iv_user_icon_list);
			TextView tvUserList = (TextView) findViewById(R.id.tv_user_list);
			TextView tvUserId = (TextView) findViewById(R.id.tv_user_id);
			sdv.setVisibility(View.GONE);
			tvUserId.setVisibility(View.GONE);
			tvUserList.setText(R.string.user_not_found);
		}
		// The card is shown in both cases; the username watcher hides it again on the next edit.
		findViewById(R.id.fl_user).setVisibility(View.VISIBLE);
	}
}
