/*
 * Runs the device-pairing screen that sends the home Wi-Fi credentials to the device and then
 * follows the phone and device back onto the network. A JSON access point is sent over the app's
 * socket client, and polling timers from startTimerCheck wait on flags set by handlers. A
 * broadcast receiver and three Handlers move the flow forward by setting those flags and updating
 * three step indicators. The flow ends on the add-device page or on a ConnectFailFragment, each
 * opened by replacing the fragment container. Once the cancel confirmation sets canceledPairing,
 * the receivers and socket handlers ignore any further events.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.EventKeys;
import com.galberex.hp.core.handler.MainHandler;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.timer.DelayedTask;
import com.galberex.hp.timer.PeriodicTask;
import com.galberex.hp.util.json.AccessPointInfo;
import com.galberex.hp.view.O2obTextView;
import com.galberex.hp.view.SpannerImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are flags written by one callback and read by a polling tick or by another handler,
 * all on the main thread.
 */
public class PairingSetWifiFragment extends BaseFragment {
	private View rootView;
	private WifiAdmin wifiHelper;

	/**
	 * Parsed from the WIFI_ACCESS_POINT argument; SSID, password and capabilities are read from
	 * it. It stays null when that argument is missing or does not parse.
	 */
	private JSONObject accessPoint;
	private String password;
	private PeriodicTask timer;
	private IntentFilter intentFilter;
	private BroadcastReceiver receiver;
	/**
	 * Written on each 1005 tick with the result of checkDeviceOnline.
	 */
	private boolean apConnected;
	private boolean setupDone = false;
	/**
	 * Set only by setStep1State(2), and polled by the 1002 timer.
	 */
	private boolean wifiConnected = false;
	private boolean step3Done = false;
	private boolean reconnected = false;
	/**
	 * Only a CONNECTED state that follows a CONNECTING state in handleWifiEvent starts the connect
	 * check; the flag is cleared again in startConnectCheck.
	 */
	private boolean wifiConnecting = false;
	/**
	 * Set by the cancel dialog; every event handler checks it first and drops the event once it is
	 * true.
	 */
	private boolean canceledPairing = false;
	private boolean apConnecting = false;
	private boolean connectStarted = false;
	/**
	 * An alternative to a registered MainHandler handler that lets CONNECT_NETWORK_END with what 0
	 * finish the setup.
	 */
	private boolean hasPendingSetup = false;
	private ScanResult devicePoint = null;
	private SpannerImageView step1Checked;
	private SpannerImageView step2Checked;
	private SpannerImageView step3Checked;
	private O2obTextView ssidText;
	private TextView step1Text;
	private TextView step2Text;
	private TextView step3Text;
	private TextView titleText;
	private ImageView rightButton;
	private ImageView leftButton;
	/**
	 * The single pending 90-second failure timer; scheduleDelayTask replaces it, and success or
	 * destroy cancels it.
	 */
	private DelayedTask delayTask = null;

	public void startSetup() {
		this.startSetupWifi();
	}

	public void emptyHook() {
	}

	public void setupViews() {
		initWifiHelper();
		initViews();
	}

	/**
	 * Views are bound before startSetup, because startSetupWifi calls setStep1State, and that
	 * method uses the step views.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.pairing_set_wifi, container,
				false);

		this.setupViews();

		this.emptyHook();

		this.startSetup();

		return rootView;
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	/**
	 * Releases the wifi helper and the receiver so that no broadcast reaches a destroyed fragment.
	 */
	public void onDestroy() {
		super.onDestroy();
		Logger.verbose("NetworkConnectActivity", "onDestroy");
		if (this.wifiHelper != null) {
			this.wifiHelper.release();
		}
		unregisterWifiReceiver();

		// Cancelling prevents the delayed failure page (and a late 902 from the online check)
		// from firing after the fragment is destroyed.
		cancelTimerCheck();
		if (delayTask != null) {
			delayTask.cancel();
		}
	}

	/**
	 * Step 1: the credentials JSON goes out over the socket client, with clientHandler installed
	 * to receive its replies. If no client exists, nothing is sent, but the timer still runs and
	 * ends in the 3001 failure.
	 */
	private void startSetupWifi() {
		Logger.verbose("NetworkConnectActivity", "sendHomeWifiToDevice");

		String json = buildAccessPointJson();
		if (O2obApplication.getInstance().getSocketClient() != null) {
			Logger.verbose("NetworkConnectActivity",
					"setProductWifi， O2obApplication.getInstance().getSocketClientHandler() != null");
			O2obApplication.getInstance().getSocketClient()
					.setHandler(clientHandler);
			O2obApplication.getInstance().getSocketClient()
					.sendMessage(json);
		}

		setStep1State(1);

		// Passes 1001, 30 and 1000 as which, maxCount and millisecond: it polls setupDone, and if
		// that flag never becomes true, 3001 opens the AP_CONNECT_FAIL page.
		startTimerCheck(1001, 30, 1000, 3001);
	}

	/**
	 * Serves the receiver registered in registerWifiReceiver, covering the phone's Wi-Fi state and
	 * the app's xmpp_connected broadcast.
	 */
	private void handleWifiEvent(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.verbose("NetworkConnectActivity", "handleEvent, action = "
				+ action);
		if (canceledPairing) {
			Logger.verbose("NetworkConnectActivity",
					"handleEvent, isCanceledPairing = " + canceledPairing);
			return;
		}
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {
				NetworkInfo.State state = networkInfo.getState();
				Logger.verbose("NetworkConnectActivity",
						"handleEvent, wifi state = " + state);
				// CONNECTING only arms the flag; a later CONNECTED with the flag set starts the
				// connect check. DISCONNECTED is ignored.
				if (state.equals(NetworkInfo.State.CONNECTING)) {
					this.wifiConnecting = true;
				} else if (state.equals(NetworkInfo.State.CONNECTED)) {
					if (this.wifiConnecting) {
						startConnectCheck();
					}
				} else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
				}
			}
		} else if (action.equals("com.galberex.action.xmpp_connected")) {
			// Once step 2 is complete, repeated xmpp_connected broadcasts are ignored, so success
			// is not posted twice.
			if (this.step2Checked.finished) {
				return;
			}

			// Posts CONNECT_NETWORK_SUCCESS as what 0 to clientHandler, which marks step 2
			// complete and sets step 3 spinning.
			Message message1 = this.clientHandler.obtainMessage();
			message1.what = 0;
			message1.obj = EventKeys.CONNECT_NETWORK_SUCCESS;
			this.clientHandler.sendMessage(message1);

			// Routes the device's later 901 reply to controlHandler and restarts the 90-second
			// failure window from this point.
			MainHandler.getInstance().setHandler(controlHandler);
			scheduleDelayTask(90000);
			Logger.checkEnabled(
					"NetworkConnectActivity",
					"EventKeys.CONNECT_NETWORK_SUCCESS");
		}
	}

	/**
	 * Marks step 1 complete, which sets wifiConnected so that a running 1002 timer stops. It then
	 * shows step 2 spinning, clears step 3, starts the XMPP login and opens a 90-second window; if
	 * nothing cancels it, ADDING_DEVICE_FAIL is shown.
	 */
	private void startConnectCheck() {
		this.wifiConnecting = false;
		this.connectStarted = true;
		setStep1State(2);
		setStep2State(1);

		prepareDeviceConnect();

		scheduleDelayTask(90 * 1000);
	}

	/**
	 * Hands this fragment's arguments to AddDeviceToAccountFragment. commitAllowingStateLoss lets
	 * the switch happen from handler callbacks even after the activity state is saved; any
	 * exception is only logged.
	 */
	private void showSuccessPage() {
		try {
			Fragment fragment = new AddDeviceToAccountFragment();
			fragment.setArguments(getArguments());

			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			transaction
					.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
			transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);

			transaction.commitAllowingStateLoss();
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} catch (Exception ex) {
			Logger.printThrowable("NetworkConnectActivity", ex);
		}
	}

	/**
	 * Closes the socket and stops Wi-Fi broadcasts before leaving, so no late event acts on this
	 * page.
	 */
	private void finishSetup() {
		O2obApplication.getInstance().closeSocketClient();
		unregisterWifiReceiver();
		showSuccessPage();
	}

	/**
	 * Failure page used when the phone does not get back onto a network (timeouts 3002 and 3005).
	 */
	private void showWifiConnectFail() {
		Logger.verbose("NetworkConnectActivity", "wifiConnectFail");
		O2obApplication.getInstance().closeSocketClient();
		unregisterWifiReceiver();

		Fragment connectFailFragment = new ConnectFailFragment();
		Bundle args = getArguments();
		// getArguments returns this fragment's own Bundle, so these keys are written into it and
		// then shared with the failure fragment.
		args.putString(EventKeys.CONNECT_FAIL_ITEM,
				EventKeys.WIFI_CONNECT_FAIL);
		args.putBoolean(EventKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL,
				true);
		connectFailFragment.setArguments(args);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		transaction
				.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
		transaction.replace(R.id.fragment_container, connectFailFragment);
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void onConnectFailTimeout() {
		showConnectFail();
	}

	/**
	 * Does nothing when no receiver is registered and nulls the field after unregistering, so the
	 * many failure and success paths can all call it. Errors from unregistering are logged, not
	 * thrown.
	 */
	private void unregisterWifiReceiver() {
		try {
			if (this.receiver != null) {
				getActivity().unregisterReceiver(this.receiver);
				this.receiver = null;
			}
		} catch (Exception e) {
			Logger.printThrowable("NetworkConnectActivity", e);
		}
	}

	/**
	 * Step 2: if the phone already knows one of the listed home networks, all saved networks are
	 * enabled and the code waits for wifiConnected. Otherwise it polls checkDeviceOnline. Both
	 * paths pass 12 and 5000 as maxCount and millisecond.
	 */
	private void connectNetwork() {
		Logger.verbose("NetworkConnectActivity", "connect Network");
		try {
			if (isWifiConfigured()) {
				this.wifiHelper.enableAllNetworks();
				startTimerCheck(1002, 12, 5000, 3002);
			} else {
				startTimerCheck(1005, 12, 5000, 3005);
			}
		} catch (Exception e) {
			Logger.printThrowable("NetworkConnectActivity", e);
		}
	}

	/**
	 * True as soon as any entry of the WIFI_LIST_CONTENT JSON array shares an SSID with a network
	 * saved on the phone. A missing or malformed list, or an entry without SSID, throws and gives
	 * false, so the 1005 path is taken.
	 */
	private boolean isWifiConfigured() {
		try {
			boolean isWifiConfigured = false;

			List<WifiConfiguration> configuredNetworks = this.wifiHelper
					.getConfiguredNetworks();
			String myhomeWifi = getArguments().getString("WIFI_LIST_CONTENT");
			JSONArray wifiAccessPointInfos = new JSONArray(myhomeWifi);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < wifiAccessPointInfos.length(); i++) {
				JSONObject object = wifiAccessPointInfos.optJSONObject(i);

				list.add(object);
			}

			for (JSONObject object : list) {
				for (WifiConfiguration configuredNetwork : configuredNetworks) {
					// WifiConfiguration.SSID holds quoted names, so for example "\"Home\"" becomes
					// Home and matches {"SSID":"Home"}.
					if (configuredNetwork.SSID.replace("\"", "").equals(
							object.getString("SSID"))) {
						return true;
					}
				}
			}

			return isWifiConfigured;
		} catch (Exception ex) {
			Logger.printThrowable("NetworkConnectActivity", ex);
			return false;
		}
	}

	/**
	 * Failure page for timeout 3001 and 3003, used when the device never confirmed the Wi-Fi
	 * setting.
	 */
	private void showConnectFail() {
		Logger.verbose("NetworkConnectActivity", "enterInConnectFailActivity");
		O2obApplication.getInstance().closeSocketClient();
		unregisterWifiReceiver();

		Fragment connectFailFragment = new ConnectFailFragment();
		Bundle args = getArguments();
		args.putString(EventKeys.CONNECT_FAIL_ITEM,
				EventKeys.AP_CONNECT_FAIL);
		connectFailFragment.setArguments(args);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		transaction
				.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
		transaction.replace(R.id.fragment_container, connectFailFragment);
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Resets the cancel and AP flags, then reads the target access point from the arguments.
	 */
	private void initWifiHelper() {
		this.canceledPairing = false;
		this.apConnecting = false;

		// The override routes unregisterReceiver through the hosting activity.
		this.wifiHelper = new WifiAdmin(getActivity()) {
			public void unregisterReceiver(BroadcastReceiver receiver) {
				getActivity().unregisterReceiver(receiver);
			}
		};

		Bundle args = getArguments();
		if (args != null) {
			String access = args.getString("WIFI_ACCESS_POINT");
			Logger.checkEnabled("NetworkConnectActivity", access);

			try {
				this.accessPoint = new JSONObject(access);
			} catch (JSONException e) {
				Logger.printThrowable("NetworkConnectActivity", e);
			}
			// This runs even when parsing failed, so a bad WIFI_ACCESS_POINT value throws here,
			// because accessPoint is then null.
			this.password = this.accessPoint.optString("password");
		}
		// Starts with no MainHandler handler, so the getHandler checks in clientHandler stay false
		// until xmpp_connected installs controlHandler.
		MainHandler.getInstance().clearHandler();
	}

	private void registerWifiReceiver() {
		Logger.verbose("NetworkConnectActivity", "initReceiver");
		this.intentFilter = new IntentFilter();
		this.intentFilter
				.addAction("com.galberex.action.xmpp_connected");
		this.intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				handleWifiEvent(context, intent);
			}
		};
		// The app's own xmpp_connected action needs the export flag from API 33 on; NOT_EXPORTED
		// still receives the app's own broadcasts.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(this.receiver, this.intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(this.receiver, this.intentFilter);
		}
	}

	/**
	 * Any exception while binding views is logged, and the screen stays up with whatever views
	 * were bound.
	 */
	private void initViews() {
		try {
			this.ssidText = (O2obTextView) this.rootView
					.findViewById(R.id.pairing_network_connect_body);
			initTitleBar();
			initStepViews();
			if (this.accessPoint != null) {
				this.ssidText.setText(this.accessPoint.optString("SSID"));
			}
		} catch (Exception ex) {
			Logger.printThrowable("NetworkConnectActivity", ex);
		}
	}
	
	private void initTitleBar() {
		this.titleText = (TextView) this.rootView.findViewById(R.id.common_title_name);
		this.titleText.setText(R.string.menu_add_dev);
		
		this.leftButton = (ImageView) this.rootView.findViewById(R.id.common_title_button_left);
		this.leftButton.setVisibility(View.GONE);
		
		this.rightButton = (ImageView) this.rootView.findViewById(R.id.common_title_button_right);
		this.rightButton.setVisibility(View.VISIBLE);
		this.rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("title",
						getResources().getString(R.string.message_dialog_system_alert));
				properties.put("content",
						getResources().getString(R.string.confirm_calcel_device_title));

				// A positive answer cancels pairing: it stops polling and broadcasts, resets
				// forceOffline, closes the socket and finishes the activity. Handler messages
				// still arriving are dropped through canceledPairing.
				DialogManager.showConfirmDialog(getActivity(), properties,
						true, new TimeoutCallback() {
							@Override
							public void onComplete(boolean positive) {
								if (positive) {
									canceledPairing = true;
									PairingSetWifiFragment.this.cancelTimerCheck();
									PairingSetWifiFragment.this.unregisterWifiReceiver();

									AppConfig.getInstance().forceOffline = false;
									O2obApplication.getInstance()
											.closeSocketClient();
									
									getActivity().finish();
									getActivity().overridePendingTransition(
											R.anim.push_right_in,
											R.anim.push_right_out);
								}
							}
						});
			}
		});
	}

	private void initStepViews() {
		LinearLayout step1Layout = (LinearLayout) rootView.findViewById(R.id.pairing_network_connect_step1);
		this.step1Checked = (SpannerImageView) step1Layout
				.findViewById(R.id.pairing_step_checked);
		this.step1Text = (TextView) step1Layout
				.findViewById(R.id.pairing_step_text);
		this.step1Text.setText(R.string.pairing_status_setting_up_wifi);

		LinearLayout step2Layout = (LinearLayout) rootView.findViewById(R.id.pairing_network_connect_step2);
		this.step2Checked = (SpannerImageView) step2Layout
				.findViewById(R.id.pairing_step_checked);
		this.step2Text = (TextView) step2Layout
				.findViewById(R.id.pairing_step_text);
		this.step2Text.setText(R.string.pairing_status_test_network);

		LinearLayout step3Layout = (LinearLayout) rootView.findViewById(R.id.pairing_network_connect_step3);
		this.step3Checked = (SpannerImageView) step3Layout
				.findViewById(R.id.pairing_step_checked);
		this.step3Text = (TextView) step3Layout
				.findViewById(R.id.pairing_step_text);
		this.step3Text.setText(R.string.pairing_status_inconnect);
	}

	/**
	 * Step state: 0 clears the image, 1 shows a spinner and 2 marks the step complete. Step 1 is
	 * locked once it has finished.
	 */
	private void setStep1State(int step) {
		Resources resources = getResources();
		
		// Once step 2 has finished, step 1 is shown as complete regardless of the requested state.
		if(this.step2Checked.finished) {
			this.step1Checked.showComplete();
			this.step1Text.setTextColor(resources
					.getColor(R.color.dark_grey));
			return;
		}
		
		// Once step 1 is finished, later calls leave it as it is.
		if(this.step1Checked.finished != false)
			return;
		
		if (step == 0) {
			this.step1Checked.clearImage();
			this.step1Text.setTextColor(resources
					.getColor(R.color.transparent_dark_grey));
		} else if (step == 1) {
			this.step1Checked.showSpinner();
			this.step1Text.setTextColor(resources
					.getColor(R.color.transparent_dark_grey));
		} else if (step == 2) {
			// This is the only place that sets wifiConnected; the 1002 timer polls it.
			this.wifiConnected = true;
			this.step1Checked.showComplete();
			this.step1Text.setTextColor(resources
					.getColor(R.color.dark_grey));
		}
	}

	/**
	 * Unlike step 1, step 2 accepts any state at any time.
	 */
	private void setStep2State(int step) {
		try {
			Resources resources = getResources();
			if (step == 0) {
				this.step2Checked.clearImage();
				this.step2Text.setTextColor(resources
						.getColor(R.color.transparent_dark_grey));
			} else if (step == 1) {
				this.step2Checked.showSpinner();
				this.step2Text.setTextColor(resources
						.getColor(R.color.transparent_dark_grey));
				// Starting step 2 clears step 3, so a state left over from an earlier attempt is
				// not shown.
				setStep3State(0);
			} else if (step == 2) {
				this.step2Checked.showComplete();
				this.step2Text
						.setTextColor(resources.getColor(R.color.dark_grey));
			}
		} catch (Exception e) {
			Logger.printThrowable("NetworkConnectActivity", e);
		}
	}

	/**
	 * Errors as well as exceptions are caught, so a failing view update never breaks the handler
	 * that called it.
	 */
	private void setStep3State(int step) {
		try {
			Resources resources = getResources();
			if (step == 0) {
				this.step3Checked.clearImage();
				this.step3Text.setTextColor(resources
						.getColor(R.color.transparent_dark_grey));
			} else if (step == 1) {
				this.step3Checked.showSpinner();
				this.step3Text.setTextColor(resources
						.getColor(R.color.transparent_dark_grey));
			} else if (step == 2) {
				this.step3Done = true;
				this.step3Checked.showComplete();
				this.step3Text
						.setTextColor(resources.getColor(R.color.dark_grey));
			}
		} catch (Exception e) {
			Logger.printThrowable("NetworkConnectActivity", e);
		} catch (Error error) {
			Logger.printThrowable("NetworkConnectActivity", error);
		}
	}

	/**
	 * Resets the login flag and asks for a sync, then starts the XMPP login only when its thread
	 * is not already alive, so no second thread is started.
	 */
	private void prepareDeviceConnect() {
		OpenFireManager.loggingIn = false;
		AppConfig.getInstance().needsSync = true;
		if (!XmppConnectionManager.getInstance().isLoginThreadAlive()) {
			XmppConnectionManager.getInstance().start2();
		}
	}

	private void resetDeviceState() {
		// Removes and then re-adds the same addingDeviceId entry.
		OpenFireManager.removeFriend(AppConfig.getInstance().addingDeviceId);
		OpenFireManager.addFriendSilently(AppConfig.getInstance().addingDeviceId);
	}

	/**
	 * Stops any running poll. Its timeout message is posted only from onLimitReached, so stopping
	 * also prevents it.
	 */
	private void cancelTimerCheck() {
		Logger.verbose("NetworkConnectActivity", "cancelTimerCheck");
		if (this.timer != null) {
			this.timer.stop();
		}
	}

	/**
	 * Keeps at most one pending failure task: a new call cancels and replaces the old one, so the
	 * 90-second window starts again. If it fires, ADDING_DEVICE_FAIL is shown.
	 */
	private void scheduleDelayTask(int delay) {
		if (this.delayTask != null) {
			this.delayTask.cancel();
			this.delayTask = null;
		}

		this.delayTask = new DelayedTask(delay) {
			@Override
			public void onFire() {
				showAddDeviceFailure(EventKeys.ADDING_DEVICE_FAIL);
			}
		};
	}

	// Receives the device's wifi setup reply (901), the device-online signal (902) and timer timeouts (300x).
	private Handler controlHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				return;
			case 901:
				Message reply = PairingSetWifiFragment.this.clientHandler.obtainMessage();
				try {
					JSONObject result = new JSONObject(msg.obj.toString());
					// STATUS 0 becomes what 0 (finish setup); any other or missing status, or a
					// result that does not parse, becomes what 1 (add-device failure). Both carry
					// CONNECT_NETWORK_END and are posted 2000 ms later.
					if (result.optInt("STATUS", -1) == 0) {
						reply.what = 0;
					} else {
						reply.what = 1;
					}
				} catch (JSONException e) {
					reply.what = 1;
					Logger.printThrowable("NetworkConnectActivity",
							e);
				}
				reply.obj = EventKeys.CONNECT_NETWORK_END;
				PairingSetWifiFragment.this.clientHandler.sendMessageDelayed(reply,
						2000L);
				break;
			// Posted by checkDeviceOnline; it moves the flow to step 2 in the same way a reconnect
			// broadcast does.
			case 902:
				startConnectCheck();
				break;
			// The three timeout codes choose the failure page: 3001 shows AP_CONNECT_FAIL, and
			// 3002 or 3005 show WIFI_CONNECT_FAIL.
			case 3001:
				showConnectFail();
				break;
			case 3002:
			case 3005:
				// Neither a saved network came up (3002) nor did the phone get back online (3005).
				showWifiConnectFail();
				break;
			case 3003:
				onConnectFailTimeout();
				break;
			case 3004:
				showWifiFail(false);
			}
		}
	};

	/**
	 * Receives socket client events and the messages posted to it in this class. what 0 drives
	 * progress by matching substrings; what 1 handles failures by exact match.
	 */
	private Handler clientHandler = new Handler() {
		public void handleMessage(Message msg) {
			String obj = (String) msg.obj;

			Logger.verbose("NetworkConnectActivity", "mClientHandler, msg.what = "
					+ msg.what);
			Logger.verbose("NetworkConnectActivity", "mClientHandler, msg.obj = "
					+ msg.obj);

			if(canceledPairing) {
				Logger.verbose("NetworkConnectActivity", "mClientHandler, isCanceledPairing = "
						+ canceledPairing);
				return;
			}
			
			switch (msg.what) {
			case 0:
				// The device accepted the credentials: setupDone stops the 1001 timer. The socket
				// is closed because the phone is about to leave the device's network, and then the
				// broadcast receiver and the network wait start.
				if (obj.contains(EventKeys.START_WIFI_SETTING)) {
					setupDone = true;
					O2obApplication.getInstance().closeSocketClient();

					registerWifiReceiver();
					connectNetwork();
				} else if (obj.contains(EventKeys.SETUP_CLIENT_SUCCESS)) {
					O2obApplication.getInstance().getSocketClient()
							.sendMessage(EventKeys.SOCKET_CLIENT_READY);
				} else if (obj.contains(EventKeys.SOCKET_SERVER_READY)) {
					O2obApplication.getInstance().getSocketClient()
							.sendMessage(EventKeys.TEST_INTERNET_START);
				} else if (obj
						.contains(EventKeys.CONNECT_NETWORK_SUCCESS)) {
					setStep2State(2);
					setStep3State(1);
				} else {
					// The device reported a successful result (901 with STATUS 0, posted 2000 ms
					// later by controlHandler).
					if (obj.contains(EventKeys.CONNECT_NETWORK_END)) {
						synchronized (PairingSetWifiFragment.this) {
							// The check runs under the fragment's lock and requires a registered
							// handler or a pending setup. Before that, a late CONNECT_NETWORK_END
							// is ignored.
							if (MainHandler.getInstance().getHandler() != null || hasPendingSetup) {
								resetDeviceState();
								MainHandler.getInstance().clearHandler();
								setStep3State(2);

								// Calls delayTask without a null check; it relies on the earlier
								// scheduleDelayTask call having set the field.
								PairingSetWifiFragment.this.delayTask.cancel();

								finishSetup();
							}
						}
					}
				}
			
				break;
			case 1:
				// A socket setup failure leads to the device AP reconnect path in
				// onNetworkConnectResult.
				if (((String) msg.obj).equals(EventKeys.SETUP_CLIENT_FAIL)) {
					onNetworkConnectResult(false);
				} else if (((String) msg.obj)
						.equals(EventKeys.CONNECT_NETWORK_END)) {
					// A failed result counts only while controlHandler is registered; otherwise it
					// is ignored.
					if(MainHandler.getInstance().getHandler() == null) {
						return;
					}
					
					setStep3State(2);
					if (delayTask != null) {
						delayTask.cancel();
					}
					showAddDeviceFailure(EventKeys.ADDING_DEVICE_FAIL);
				}
			}
		}
	};

	/**
	 * On true, goes straight to the success page. On false, it re-arms a receiver for Wi-Fi state
	 * changes, handled by handleConnectApEvent, so it can reach the device's access point again.
	 */
	private void onNetworkConnectResult(boolean isConnected) {
		Logger.verbose("NetworkConnectActivity",
				"networkConnectResult, networkResult= " + isConnected);

		if (isConnected) {
			O2obApplication.getInstance().closeSocketClient();
			showSuccessPage();
		} else {
			O2obApplication.getInstance().closeSocketClient();

			// "android.net.wifi.STATE_CHANGE" is the value of
			// WifiManager.NETWORK_STATE_CHANGED_ACTION. unregisterWifiReceiver only touches the
			// receiver field, so building the filter first is harmless.
			this.intentFilter = new IntentFilter();
			this.intentFilter.addAction("android.net.wifi.STATE_CHANGE");
			unregisterWifiReceiver();

			Logger.verbose("NetworkConnectActivity",
					"mReceiver == null, create it");
			this.receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					handleConnectApEvent(context, intent);
				}
			};
			getActivity().registerReceiver(this.receiver, this.intentFilter);

			// Without the device's access point data from the activity intent, the network failure
			// page opens at once, with reconnect false.
			Bundle deviceBundle = getActivity().getIntent().getBundleExtra(
					"com.galberex.hp.WIFI_ACCESS.DEVICE");
			if (deviceBundle != null) {
				Logger.verbose("NetworkConnectActivity",
						"get device_ap_data to reconnect");
				devicePoint = (ScanResult) deviceBundle
						.getParcelable("WIFI_ACCESS_POINT");
				String entry = deviceBundle.getString(EventKeys.ENTRY_KEY);
				ScanResult scanResult = this.devicePoint;
			} else {
				showWifiFail(false);
			}
		}
	}

	/**
	 * Used after a setup failure. Like handleWifiEvent, it starts only when CONNECTED follows
	 * CONNECTING, and then opens a socket client with reconnectApHandler.
	 */
	private void handleConnectApEvent(Context context,
			Intent intent) {
		String action = intent.getAction();
		Logger.verbose("NetworkConnectActivity",
				"handleConnectAPEvent, action = " + action);
		if (canceledPairing) {
			Logger.verbose("NetworkConnectActivity",
					"handleConnectAPEvent, isCanceledPairing = "
							+ canceledPairing);
			return;
		}
		
		if (action.equals("android.net.wifi.STATE_CHANGE")) {
			Parcelable parcelable = intent
					.getParcelableExtra("networkInfo");
			if (parcelable != null) {
				NetworkInfo.State state = ((NetworkInfo) parcelable)
						.getState();
				Logger.verbose("NetworkConnectActivity",
						"handleConnectAPEvent, wifi state = " + state);
				if (state.equals(NetworkInfo.State.CONNECTING)) {
					this.apConnecting = true;
				} else if (state.equals(NetworkInfo.State.CONNECTED)) {
					// The receiver is removed once the socket client is set up, so later state
					// changes do not open a second client.
					if (this.apConnecting) {
						String serverIp = AppUtil.getServerIp(context);
						Logger.checkEnabled("NetworkConnectActivity", "IP: " + serverIp);
						O2obApplication.getInstance().setupSocketClient(
								context, serverIp,
								reconnectApHandler);
						this.apConnecting = false;
						this.connectStarted = true;
						unregisterWifiReceiver();
					}
				} else if (state
						.equals(NetworkInfo.State.DISCONNECTED)) {
				}
			}
		} else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
		}
	}

	/**
	 * Socket events while reconnecting to the device's access point. Every outcome here ends on a
	 * failure page; reconnect true only records that the device was reached again.
	 */
	private Handler reconnectApHandler = new Handler() {
		public void handleMessage(Message msg) {
			Logger.verbose("NetworkConnectActivity",
					"mClientReconnectAPHandler, msg.what = " + msg.what);
			Logger.verbose("NetworkConnectActivity",
					"mClientReconnectAPHandler, msg.obj = " + msg.obj);
			
			if (canceledPairing) {
				Logger.verbose("NetworkConnectActivity",
						"mClientReconnectAPHandler, isCanceledPairing = "
								+ canceledPairing);
				return;
			}
			
			switch (msg.what) {
			default:
				return;
			case 0:
				if (((String) msg.obj)
						.equals(EventKeys.SETUP_CLIENT_SUCCESS)) {
					Logger.verbose("NetworkConnectActivity",
							"setup client success.");
					O2obApplication.getInstance().getSocketClient()
							.sendMessage(EventKeys.SOCKET_CLIENT_READY);
				} else if (((String) msg.obj)
						.equals(EventKeys.SOCKET_SERVER_READY)) {
					// Sets reconnected, the flag a 1004 poll reads, and then opens the network
					// failure page with reconnect true.
					reconnected = true;
					showWifiFail(true);
				}
				break;
			case 1:
				if (((String) msg.obj)
						.equals(EventKeys.SETUP_CLIENT_FAIL)) {
					showWifiFail(false);
				} else if (((String) msg.obj)
						.equals(EventKeys.CONNECT_NETWORK_END)) {
					showAddDeviceFailure(EventKeys.ADDING_DEVICE_FAIL);
				}
			}
		}
	};

	/**
	 * Failure page for NETWORK_CONNECT_FAIL. The reconnect flag says whether the device's access
	 * point was reached again.
	 */
	private void showWifiFail(boolean reconnect) {
		Logger.verbose("NetworkConnectActivity", "enterInConnectFailActivity");
		O2obApplication.getInstance().closeSocketClient();
		unregisterWifiReceiver();

		Fragment connectFailFragment = new ConnectFailFragment();
		Bundle args = getArguments();
		args.putString(EventKeys.CONNECT_FAIL_ITEM,
				EventKeys.NETWORK_CONNECT_FAIL);
		args.putBoolean(EventKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL,
				reconnect);
		connectFailFragment.setArguments(args);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		transaction
				.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
		transaction.replace(R.id.fragment_container, connectFailFragment);
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Generic failure page; item is stored under CONNECT_FAIL_ITEM in the shared arguments Bundle.
	 */
	private void showAddDeviceFailure(String item) {
		Logger.verbose("NetworkConnectActivity", "addDeviceFailure");
		O2obApplication.getInstance().closeSocketClient();
		unregisterWifiReceiver();

		Fragment connectFailFragment = new ConnectFailFragment();
		Bundle args = getArguments();
		args.putString(EventKeys.CONNECT_FAIL_ITEM, item);
		connectFailFragment.setArguments(args);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		transaction
				.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
		transaction.replace(R.id.fragment_container, connectFailFragment);
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// "which" selects the flag polled on each tick; "timeoutWhat" is posted to controlHandler when the limit is reached.
	private void startTimerCheck(final int which, int maxCount, int millisecond,
			final int timeoutWhat) {
		// Only one poll runs at a time: a new check stops the current one, because both share the
		// timer field.
		if (this.timer != null) {
			this.timer.stop();
		}
		this.timer = new PeriodicTask() {
			@Override
			public void onTick() {
				boolean succeed = false;
				Logger.verbose("NetworkConnectActivity", "timerCheck, which= "
						+ which);

				// Each which code reads one flag. For 1005, the tick itself runs checkDeviceOnline
				// and stores its result in apConnected.
				if (which == 1001) {
					succeed = setupDone;
				} else if (which == 1005) {
					succeed = apConnected = checkDeviceOnline();
				} else if (which == 1002) {
					succeed = wifiConnected;
					if (!connectStarted) {
						Logger.checkEnabled("NetworkConnectActivity", "连接wifi");
					}
				} else if (which == 1004) {
					succeed = reconnected;
					if (!connectStarted) {
						Logger.verbose("NetworkConnectActivity", "重连wifi");
					}
				} else if (which == 1003) {
					succeed = step3Done;
				}

				// A true flag stops the timer, so onLimitReached is never reached and no timeout
				// message is posted.
				if (succeed) {
					stop();
					Logger.verbose("NetworkConnectActivity",
							"timerCheck succeed(time check exit): " + which);
				}
			}

			@Override
			public void onLimitReached() {
				stop();

				// The check never succeeded: hand the timeout code to the control handler.
				Logger.verbose("NetworkConnectActivity", "timeout, doTimeOutWork");
				Message message = controlHandler.obtainMessage(timeoutWhat);
				message.sendToTarget();
			}
		};

		this.timer.start(maxCount, millisecond);
	}

	/**
	 * When the authentication check passes, it posts 902 to start step 2 and returns true, so the
	 * 1005 poll stops on that tick.
	 */
	private boolean checkDeviceOnline() {
		if (AppConfig.getInstance().checkAuthentication(context)) {
			controlHandler
					.sendEmptyMessage(902);
			return true;
		}
		return false;
	}

	/**
	 * Any exception while filling fields is logged, and Gson still serialises the object with
	 * whatever fields were set before it. For example, a null accessPoint leaves every field
	 * unset.
	 */
	private String buildAccessPointJson() {
		AccessPointInfo accessPointInfo = new AccessPointInfo();
		try {
			accessPointInfo.setSSID(this.accessPoint.optString("SSID"));
			accessPointInfo.setPassword(this.password);
			accessPointInfo.setSecureType(WifiAdmin.getSecurityType(this.accessPoint
					.optString("capabilities")));
			// The account the device reports its result (command 66) to once it is online.
			accessPointInfo.setDeviceId(username);
		} catch (Exception e) {
			Logger.printThrowable("NetworkConnectActivity", e);
		}
		return new Gson().toJson(accessPointInfo);
	}
}
