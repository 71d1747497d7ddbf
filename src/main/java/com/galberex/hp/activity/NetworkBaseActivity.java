/*
 * Serves as the base for the app's screens. onCreate starts the push agent, caches the current
 * user's name, type and nickname, and registers a receiver for two app broadcasts. It then calls
 * the hooks initTracking, initViews, bindListeners, initData and afterInit in that order, and
 * subclasses override them. isResumed is true between onResume and onPause, and the receiver uses
 * it so the update prompt appears only on a foreground screen. Back presses go first to a fragment
 * registered through onResult, then to the fragment back stack, then to the default handling.
 */
package com.galberex.hp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.easething.happypet.R;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.ResultCallback;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.helper.SettingsStore;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.fragment.BaseFragment;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ScreenUtil;
import com.galberex.hp.view.dialog.UpdateAppPromptDialog;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class NetworkBaseActivity extends FragmentActivity implements
		ResultCallback {
	/**
	 * Both activity and context refer to this instance, but they are only set in onCreate, so they
	 * are null before that.
	 */
	public NetworkBaseActivity activity;
	public Context context;
	public String username, userType, nickname;
	public int displayType;
	/**
	 * This is set through onResult and gets first refusal in onBackPressed.
	 */
	private BaseFragment backHandler;
	private String tag = getClass().getSimpleName();
	private long lastClickTime = 0;
	private boolean isResumed = false;
	/**
	 * The field is non-null while an update prompt is on screen, and the dismiss listener clears
	 * it.
	 */
	private UpdateAppPromptDialog updateDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();

		activity = this;
		context = this;

		LayoutInflater inflater = LayoutInflater.from(context);

		displayType = ScreenUtil.getScreenWidth();
		int h = ScreenUtil.getScreenHeight();

		// The current user is dereferenced without a check, so a current user must exist before
		// any subclass is created.
		O2obUser turtle = O2obUserManager.getInstance().getCurrentUser();

		username = turtle.getUsername();
		turtle.getPassword();
		userType = turtle.getUsertype();
		nickname = turtle.getNickname();

		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction("com.galberex.action.crowded_offline");
		messageFilter.addAction("com.galberex.hp.action.show_update_pu_dialod");
		// RECEIVER_NOT_EXPORTED exists from API 33, and it limits delivery to broadcasts sent from
		// within the app. Older releases use the plain overload.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, messageFilter);
		}

		// Subclasses rely on this order; for example, bindListeners and initData use views that
		// initViews looked up.
		initTracking();
		initViews();
		bindListeners();
		initData();
		afterInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.checkEnabled(tag, "onDestroy");

		if (messageReceiver != null) {
			unregisterReceiver(messageReceiver);
		}	
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Push is enabled only when this user's stored status is 1; any other value leaves the
		// agent as it is.
		if (SettingsStore.getMessagePushStatus(username) == 1) {
			PushAgent.getInstance(activity).enable();
		}
	
		isResumed = true;

		if (AppConfig.getInstance().needsSync) {
			// A new login thread is started only when a sync is flagged and no login thread is
			// already alive.
			if (!XmppConnectionManager.getInstance().isLoginThreadAlive()){
				XmppConnectionManager.getInstance().start2();
			}		
		}
	}

	// Returns false when called again within 500 ms of the previous call
	public boolean isClickAllowed() {
		// For example, a call at 1000 ms is allowed and sets the stamp to 1000, while a call at
		// 1300 is refused and moves the stamp to 1300. A call at 1700 is then still refused, and
		// one at 2300 is allowed, so steady fast tapping stays blocked.
		long now = System.currentTimeMillis();
		if (now > lastClickTime
				&& now < lastClickTime + 500) {
			lastClickTime = System.currentTimeMillis();
			return false;
		}
		lastClickTime = System.currentTimeMillis();

		return true;
	}

	public void clearSession() {
		// All registered activities are finished before the OpenFire session is closed.
		AppConfig.getInstance().finishAllActivities();
		OpenFireManager.closeSession();
	}

	@Override
	public void onBackPressed() {
		// A true return from the registered fragment consumes the press; otherwise the back stack
		// is popped, or the activity handles it once the stack is empty.
		if (backHandler == null || !backHandler.handleBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public void onResult(BaseFragment backHandler) {
		this.backHandler = backHandler;
	}

	/**
	 * This hook and the others below have empty defaults, so subclasses override only the ones
	 * they need.
	 */
	public void initViews() {
	}

	public void bindListeners() {

	}

	public void initTracking() {

	}

	public void initData() {

	}

	public void afterInit() {

	}

	private void showOfflineDialog(){
		Map<String,String> params = new HashMap<String,String>();
		params.put("title",activity.getString(R.string.message_dialog_system_alert));
		params.put("content", activity.getString(R.string.message_dialog_offline));
		DialogManager.showConfirmDialog(activity,params, false,new TimeoutCallback() {
			@Override
			public void onComplete(boolean buttonKind) {
				// Logout runs only when the callback reports true.
				if (buttonKind) {
					AccountManager.getInstance().logout(activity);
				}
			}
		});
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galberex.action.crowded_offline".equals(intent.getAction())) {
				showOfflineDialog();
			}else if("com.galberex.hp.action.show_update_pu_dialod".equals(intent.getAction())){
				String deviceId = intent.getStringExtra("deviceId");
				// When the updateType extra is missing, it defaults to 1.
				int loginWay = intent.getIntExtra("updateType", 1);
				AccountManager accountManager = AccountManager.getInstance();
				// The broadcast is dropped silently if the screen is not resumed, if the device is
				// set not to show the prompt, or if the device is already marked.
				if(!isResumed) return;
				if(AccountManager.isNoShowUpdatePrompt(deviceId)) return;
				if(accountManager.isDeviceMarked(deviceId)) return;
				showUpdateDialog(deviceId, loginWay);
			}
		}
	};

	private void showUpdateDialog(String deviceId, int updateType) {
		// Only one prompt is shown at a time, so a broadcast that arrives while one is visible is
		// ignored until it is dismissed.
		if (updateDialog == null) {
			updateDialog = new UpdateAppPromptDialog(activity, deviceId, updateType);
			updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					updateDialog = null;
				}
			});
			updateDialog.show();
			AccountManager.getInstance().markDeviceActive(deviceId, true);
		}
	}
}
