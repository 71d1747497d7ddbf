/*
 * Drives the last step of adding a device to the user's account, showing two progress rows, each
 * an icon plus text, while it calls the server. onCreateView builds the title bar and the rows,
 * then startFlow posts a delayed START message to the handler. The handler responds by calling
 * setDeviceManage, and its Volley callbacks post SUCCESS or FAIL back to the same handler.
 * handleResult then either finishes the activity after flagging AppConfig for a resync, or
 * replaces this screen with ConnectFailFragment. Both of these endings and the confirmed cancel
 * close the socket client held by O2obApplication.
 */
package com.galberex.hp.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.EventKeys;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.view.SpannerImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddDeviceToAccountFragment extends BaseFragment {
	private View rootView;

	private TextView titleView;
	private ImageView leftButton;
	private ImageView rightButton;
	private SpannerImageView step1Icon;
	private SpannerImageView step2Icon;
	private TextView step1Text;
	private TextView step2Text;

	/**
	 * what 0 carries START or SUCCESS in msg.obj, and what 1 is the failure path. The flow is:
	 * START posted after 1 s, then the setManage request, then SUCCESS (statusCode 0) or a failure
	 * (another code or a request error) posted, then handleResult.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the fragment is detached, from the START delay or a late
			// network reply. Without this check, the getResources and getActivity calls further
			// down would run on a detached fragment.
			if (!isAdded()) {
				return;
			}
			String result = (String) msg.obj;
			Logger.verbose("AddDeviceToAccountActivity", "handleMessage, msg.what =" + msg.what);
			switch (msg.what) {
			case 0:
				if (result.equals(EventKeys.ADDING_DEVICE_START)) {
					setStep1State(1);
					setDeviceManage();
				} else if (result.equals(EventKeys.ADDING_DEVICE_SUCCESS)) {
					// On success both rows end in the complete state. Step 2 passes through the
					// spinner state and is set to complete straight after.
					setStep1State(2);
					setStep2State(1);
					setStep2State(2);
					handleResult(msg);
				}
				break;
			case 1:
				handleResult(msg);
				break;
			}
		}
	};

	/**
	 * This is the cancel path. It clears forceOffline and closes the socket client, then finishes
	 * the activity with a right-slide animation.
	 */
	private void exitAddDevice() {
		AppConfig.getInstance().forceOffline = false;
		O2obApplication.getInstance().closeSocketClient();
		getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		getActivity().finish();
	}

	private void initFlow() {
		initTitleBar();
		initStepViews();
		// Step 1 shows its spinner from the start, before the delayed START message sets the same
		// state again.
		setStep1State(1);
	}

	private void startStep1Check() {
		Message msg = handler.obtainMessage();
		msg.obj = EventKeys.ADDING_DEVICE_START;
		msg.what = 0;
		// Because of the 1000 ms delay, the setManage request goes out one second after the view
		// is created.
		handler.sendMessageDelayed(msg, 1000);
	}

	private void initStepViews() {
		LinearLayout stepOne = (LinearLayout) rootView.findViewById(R.id.pairing_add_device_connect_step1);
		step1Icon = (SpannerImageView) stepOne.findViewById(R.id.pairing_step_checked);
		step1Text = (TextView) stepOne.findViewById(R.id.pairing_step_text);
		step1Text.setText(R.string.add_device_to_account_going);

		LinearLayout stepTwo = (LinearLayout) rootView.findViewById(R.id.pairing_add_device_connect_step2);
		step2Icon = (SpannerImageView) stepTwo.findViewById(R.id.pairing_step_checked);
		step2Text = (TextView) stepTwo.findViewById(R.id.pairing_step_text);
		step2Text.setText(R.string.add_device_to_account_complete);
	}

	private void initTitleBar() {
		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		titleView.setText(R.string.menu_add_dev);
		leftButton = (ImageView) rootView.findViewById(R.id.common_title_button_left);
		// The left button is hidden. The user can only leave through the right button, which asks
		// for confirmation first and exits only when the dialog reports true.
		leftButton.setVisibility(View.GONE);
		rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("title", getResources().getString(R.string.message_dialog_system_alert));
				data.put("content", getResources().getString(R.string.confirm_calcel_device_title));
				DialogManager.showConfirmDialog(getActivity(), data, true, new TimeoutCallback() {
					@Override
					public void onComplete(boolean sendCommand) {
						if (sendCommand) {
							exitAddDevice();
						}
					}
				});
			}
        });
	}

	public void startFlow() {
		startStep1Check();
	}

	public void initViews() {
		initFlow();
	}

	public void setDeviceManage() {
		Map<String, String> params = new HashMap<String, String>();
		// The device id sent is whatever AppConfig holds in addingDeviceId.
		params.put("deviceId", AppConfig.getInstance().addingDeviceId);
		// Neither callback touches the views. Both post to handler, so the isAdded check in
		// handleMessage guards every result.
		VolleyRequest.sendRequest("device?method=setManage", params, new VolleyCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Logger.checkEnabled("AddDeviceToAccountActivity", response.toString());
					Message msg = handler.obtainMessage();
					// statusCode 0 is success; any other or missing code is the failure path.
					if (response.optInt("statusCode", -1) == 0) {
						msg.obj = EventKeys.ADDING_DEVICE_SUCCESS;
						msg.what = 0;
					} else {
						msg.obj = EventKeys.ADDING_DEVICE_FAIL;
						msg.what = 1;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					// An exception here is only logged and no message is posted, so the screen
					// stays on the step 1 spinner.
					Logger.printThrowable("AddDeviceToAccountActivity", e);
				}
			}

			@Override
			public void onError(VolleyError error) {
				Logger.printThrowable("AddDeviceToAccountActivity", error);
				// A network error takes the same what 1 path as a nonzero statusCode.
				handler.obtainMessage(1, EventKeys.ADDING_DEVICE_FAIL).sendToTarget();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pairing_add_device_to_account, container, false);
		initViews();
		bindListeners();
		startFlow();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * State 0 clears the icon, 1 shows a spinner and 2 shows the completed mark. The text stays
	 * translucent grey until state 2, which switches it to dark grey. Any other value changes
	 * nothing. setStep1State uses the same mapping for the first row.
	 */
	private void setStep2State(int state) {
		Resources res = getResources();
		if (state == 0) {
			step2Icon.clearImage();
			step2Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == 1) {
			step2Icon.showSpinner();
			step2Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == 2) {
			step2Icon.showComplete();
			step2Text.setTextColor(res.getColor(R.color.dark_grey));
		}
	}

	private void setStep1State(int state) {
		Resources res = getResources();
		if (state == 0) {
			step1Icon.clearImage();
			step1Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == 1) {
			step1Icon.showSpinner();
			step1Text.setTextColor(res.getColor(R.color.transparent_dark_grey));
		} else if (state == 2) {
			step1Icon.showComplete();
			step1Text.setTextColor(res.getColor(R.color.dark_grey));
		}
	}

	private void handleResult(Message msg) {
		// The socket client is closed on every call, whatever the message. Beyond that, only what
		// 0 and what 1 have any effect, each handled by its own if.
		O2obApplication.getInstance().closeSocketClient();
		String result = msg.obj.toString();
		if (msg.what == 0) {
			AccountManager.getInstance().clearPrompts();
			// Success sets needsSync and deviceListStale in the shared AppConfig singleton before
			// the activity finishes.
			AppConfig.getInstance().forceOffline = false;
			AppConfig.getInstance().needsSync = true;
			AppConfig.getInstance().deviceListStale = true;
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			getActivity().finish();
		}
		if (msg.what == 1) {
			Fragment fragment = new ConnectFailFragment();
			// The fail fragment receives this fragment's own arguments Bundle with
			// CONNECT_FAIL_ITEM added, so the values earlier screens put there travel along.
			Bundle bundle = getArguments();
			bundle.putString(EventKeys.CONNECT_FAIL_ITEM, EventKeys.ADDING_DEVICE_FAIL);
			fragment.setArguments(bundle);
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
			ft.replace(R.id.fragment_container, fragment);
			ft.addToBackStack(null);
			// commitAllowingStateLoss lets the replace go ahead even after the activity state has
			// been saved. The cost is that the transaction may be lost if the activity is
			// restored.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}

	public void bindListeners() {
	}
}
