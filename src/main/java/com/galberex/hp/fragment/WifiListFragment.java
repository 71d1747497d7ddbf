/*
 * Lists Wi-Fi access points passed in as a JSON array string under the WIFI_LIST_CONTENT argument
 * and lets the user pick one. onCreateView builds the title bar, prepares an intent filter for
 * Wi-Fi broadcasts, fills the adapter and then registers a receiver, which onDestroyView
 * unregisters. A scan-results broadcast is forwarded to scanHandler, which parses the argument
 * string again and refreshes the adapter. Picking an entry stores it as WIFI_ACCESS_POINT in the
 * shared arguments Bundle. It then leads to a password screen for secured networks or straight to
 * PairingSetWifiFragment for open ones. A confirmed cancel or a back press ends pairing and closes
 * the activity.
 */
package com.galberex.hp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.adapter.WifiListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.wifi.WifiAdmin;
import com.galberex.hp.util.DialogManager;
import com.galberex.hp.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wifi列表页面
 * 
 **/
public class WifiListFragment extends BaseFragment {
	
	private String TAG = "WifiChooserActivity";
	private TextView titleView;
	private TextView hintView;
	private ImageView rightButton;
	private ListView wifiListView;

	private WifiListAdapter wifiAdapter;
	private List<JSONObject> wifiList;

	/**
	 * The title text and item handling both depend on this flag. When it is false, a tap leads on
	 * to the password or set-Wi-Fi screen. When it is true, a tap only stores the chosen entry.
	 */
	private boolean pairingMode = false; // 配对模式开关
	private View rootView;
	/**
	 * Captured in onCreate and used as the adapter's context.
	 */
	private Context context2;

	private void initWifiList() {
		Logger.verbose(TAG, "initWifiList");
		parseWifiList();
		wifiAdapter = new WifiListAdapter(context2, wifiList);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Each array element goes into wifiList through optJSONObject, so an element that is not an
	 * object is added as null. If the argument is missing or is not valid JSON, the exception is
	 * logged and wifiList keeps its earlier value, which is null on the first call.
	 */
	private void parseWifiList() {
		Logger.verbose(TAG, "setWifiList");
		try {
			String str = getArguments().getString("WIFI_LIST_CONTENT");
			JSONArray jsonArray = new JSONArray(str);
			wifiList = new ArrayList<JSONObject>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject infoObj = jsonArray.optJSONObject(i);
				wifiList.add(infoObj);
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
	}

	private void initTitleBar() {
		titleView = (TextView) rootView.findViewById(R.id.common_title_name);
		hintView = (TextView) rootView.findViewById(R.id.wifi_select_hint);
		rootView.findViewById(R.id.common_title_button_left).setVisibility(View.GONE);
		if (pairingMode) {
			titleView.setText(R.string.pairing_choose_product);
			hintView.setText(R.string.pairing_choose_product_intro);
		} else {
			titleView.setText(R.string.pairing_choose_network);
		}
		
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
							exitPairing();
						}
					}
				});
            }
        });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.verbose(TAG, "onCreate");
		context2 = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wifi_list_layout, container, false);
		// wifiListView is looked up first because initWifiList needs it. initWifiFilters must run
		// before registerWifiReceiver, which registers with wifiFilter.
		wifiListView = (ListView) rootView.findViewById(R.id.wifi_list_view);
		initTitleBar();
		initWifiFilters();
		initWifiList();
		registerWifiReceiver();
		initData();
		bindListeners();
		loadData();
		return rootView;
	}

	public void bindListeners() {}

	/**
	 * Undoes the registration made in onCreateView, each time the view goes away (for example
	 * when the password screen replaces this one). A failure to unregister is only logged.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (wifiReceiver != null) {
				getActivity().unregisterReceiver(wifiReceiver);
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
	}

	/**
	 * Clears forceOffline and closes the socket client before finishing, the same steps as the
	 * confirmed cancel.
	 */
	private void exitPairing() {
		AppConfig.getInstance().forceOffline = false;
		O2obApplication.getInstance().closeSocketClient();
		getActivity().finish();
		getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private BroadcastReceiver wifiReceiver;
	private IntentFilter wifiFilter;

	private void registerWifiReceiver() {
		// A new receiver is created on every call, so each onCreateView registers one and the
		// matching onDestroyView removes it.
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleEvent(context, intent);
			}
		};
		getActivity().registerReceiver(wifiReceiver, wifiFilter);
		Logger.verbose(TAG, "initReceiver, getActivity().registerReceiver");
	}

	private void initWifiFilters() {
		Logger.verbose(TAG, "initWifiFilters");
		wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // 网络状态变化广播
		wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	}

	@Override
	public boolean handleBackPressed() {
		// Every back press ends pairing through exitPairing and returns true.
		exitPairing();
		return true;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
			try {
				// These checks cover a failed first parse (null) and an empty list. Any other
				// error, such as a null entry, is caught and logged below.
				if (wifiList == null) {
					return;
				}
				if (wifiList.size() <= 0) {
					return;
				}
				JSONObject accessPoint = wifiList.get(pos);
				// The same arguments Bundle is modified and handed to the next fragment, so it
				// carries WIFI_LIST_CONTENT and every other value along with WIFI_ACCESS_POINT.
				Bundle bundle = getArguments();
				bundle.putString("WIFI_ACCESS_POINT", accessPoint.toString());
				if (!pairingMode) {
					// getSecurityType reads the capabilities string. A result of 0 leads to
					// PairingSetWifiFragment with no password step, and any other value leads to
					// WifiTypePasswordFragment.
					int securityType = WifiAdmin.getSecurityType(accessPoint.optString("capabilities"));
					if (securityType != 0) {
						Fragment fragment = new WifiTypePasswordFragment();
						fragment.setArguments(bundle);
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						// The four-argument form also sets a right-slide for when the back stack
						// pops back to this screen. The open-network branch sets only the enter
						// and exit animations.
						ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
								R.anim.push_right_in, R.anim.push_right_out);
						ft.replace(R.id.fragment_container, fragment);
						ft.addToBackStack(null);
						ft.commitAllowingStateLoss();
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else {
						Fragment fragment = new PairingSetWifiFragment();
						fragment.setArguments(bundle);
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
						ft.replace(R.id.fragment_container, fragment);
						ft.addToBackStack(null);
						ft.commitAllowingStateLoss();
						getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			} catch (Exception e) {
				Logger.printThrowable(TAG, e);
			}
		}
	};

	public void initData() {}
	
	public void loadData() {}

	private void handleEvent(Context ctx, Intent intent) {
		Logger.verbose(TAG, "handleEvent,action= " + intent.getAction());
		// Only scan results trigger any work. Every other registered action is only logged.
		if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
		} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
		} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			if (scanHandler != null) {
				scanHandler.sendEmptyMessage(scanMessageWhat);
			}
		}
	}

	private int scanMessageWhat = 1;
	private Handler scanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.verbose(TAG, "wifiScanHandler,msg.what= " + msg.what);
			if (msg.what == scanMessageWhat) {
				// The refresh rebuilds wifiList from the argument string, so the list shows
				// whatever WIFI_LIST_CONTENT holds at that point. wifiAdapter is non-null here
				// because initWifiList runs before the receiver that triggers this message is
				// registered.
				parseWifiList();
				wifiAdapter.setWifiList(wifiList);
				wifiAdapter.notifyDataSetChanged();
			}
		}
	};
}
