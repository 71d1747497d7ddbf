/*
 * Shows the screen for a failed device-setup step. onCreateView inflates the layout and calls
 * findViews, bindFailMessage and resetConnectState in that order; bindFailMessage depends on the
 * views that findViews stores. bindFailMessage picks the body message from the fail reason passed
 * in the arguments. It also wires the right title button to a confirm dialog that finishes the
 * activity. resetConnectState clears AppConfig.forceOffline and closes the application's socket
 * client as soon as the view is built. A back press finishes the host activity and is reported as
 * consumed.
 */
package com.galberex.hp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.constant.EventKeys;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ConnectFailFragment extends BaseFragment {
	/**
	 * Holds the CONNECT_FAIL_ITEM argument, which is matched against the EventKeys fail constants
	 * to choose the message.
	 */
	private String failReason;

	private TextView titleText;
	private ImageView rightButton;

	private TextView failBodyText;
	private View rootView;

	private void closeScreen(){
		getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		getActivity().finish();
	}

	public void bindFailMessage() {
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Map<String, String> dialog_map = new HashMap<String, String>();
				dialog_map.put("title", getResources().getString(R.string.message_dialog_system_alert));
				dialog_map.put("content", getResources().getString(R.string.confirm_calcel_device_title));

				// The activity closes only when the dialog reports confirmed as true; declining
				// leaves this screen open.
				DialogManager.showConfirmDialog(getActivity(), dialog_map, true, new TimeoutCallback() {
					@Override
					public void onComplete(boolean confirmed) {
						if (confirmed) {
							closeScreen();
						}
					}
				});
			}
		});

		// The arguments must be present and hold this key, because equals is called on the result.
		// A reason that matches no branch leaves the body text as the layout set it.
		failReason = getArguments().getString(EventKeys.CONNECT_FAIL_ITEM);

		if (failReason.equals(EventKeys.AP_CONNECT_FAIL)) {
			failBodyText.setText(R.string.connect_product_fail_body);
		} else if (failReason.equals(EventKeys.AP_SEARCH_FAIL)) {
			failBodyText.setText(R.string.search_wifiap_fail_body);
		} else if (failReason.equals(EventKeys.NETWORK_CONNECT_FAIL)) {
			failBodyText.setText(R.string.connect_network_fail_body);

			boolean reconnectAP = getArguments()
                    .getBoolean(EventKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL,
                    false);
		} else if (failReason.equals(EventKeys.TEST_NETWORK_FAIL)) {
			failBodyText.setText(R.string.test_network_fail_body);

			boolean reconnectAP = getArguments()
                    .getBoolean(EventKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL,
                    false);
		} else if (failReason.equals(EventKeys.WIFI_CONNECT_FAIL)) {
			failBodyText.setText(R.string.connect_wifi_fail_body);

			boolean reconnectAP = getArguments()
                    .getBoolean(EventKeys.RECONNECT_AP_RESULT_IF_NETWORK_FAIL,
                    false);
		} else if (failReason.equals(EventKeys.ACCOUNT_SERVICE_CONNECT_FAIL)) {
			failBodyText.setText(R.string.connect_account_service_fail_body);
		} else if (failReason.equals(EventKeys.ADDING_DEVICE_FAIL)) {
			failBodyText.setText(R.string.adding_device_fail);
		}
	}

	public void resetConnectState() {
		// Runs on every view creation, so rebuilding the view clears forceOffline and closes the
		// socket client again.
		AppConfig.getInstance().forceOffline = false;
		O2obApplication.getInstance().closeSocketClient();
	}

	public void findViews() {

		titleText = (TextView) rootView.findViewById(R.id.common_title_name);
		titleText.setText(R.string.menu_add_dev);

		// The left button is hidden, so the user leaves only through the right button's confirm
		// dialog or the back key.
		rootView.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);
		rightButton = (ImageView) rootView.findViewById(R.id.common_title_button_right);
		rightButton.setVisibility(View.VISIBLE);

		failBodyText = (TextView) rootView.findViewById(R.id.connect_fail_body);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.verbose("ConnectFailActivity", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.connect_fail_layout, container, false);

		findViews();
		bindFailMessage();
		resetConnectState();

		return rootView;
	}

	@Override
	public boolean handleBackPressed() {
		getActivity().finish();
		return true;
	}
}
