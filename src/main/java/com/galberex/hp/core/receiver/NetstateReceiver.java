/*
 * Watches Wi-Fi and connectivity broadcasts, but only while LoginSession is verified and not
 * logged in. In that case it reduces each event to 0 (connected or enabled) or -1 (disconnected or
 * disabled). notifyNetworkState then, on a new thread, broadcasts a user status, sets AppConfig's
 * online flag and broadcasts a network change carrying the state. Both broadcast helpers send
 * through the context saved in onReceive.
 */
package com.galberex.hp.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.util.Logger;

public class NetstateReceiver extends BroadcastReceiver {

	/**
	 * Overwritten on each onReceive and read later from the worker thread that notifyNetworkState
	 * starts.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		handleStateChange(context, intent);
	}

	private void handleStateChange(Context context, Intent intent) {
		if (LoginSession.getInstance().verified && !LoginSession.getInstance().loggedIn) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				Logger.checkEnabled("NetstateReceiver", "WifiManager.NETWORK_STATE_CHANGED_ACTION");
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					State state = networkInfo.getState();
					// CONNECTING only logs, and any other state is ignored; only CONNECTED and
					// DISCONNECTED notify.
					if (state.equals(State.CONNECTING)) {
						Logger.checkEnabled("WifiReceiver", "Connecting.");
					} else if (state.equals(State.CONNECTED)) {
						Logger.checkEnabled("WifiReceiver", "Connected.");
						notifyNetworkState(0);
					} else if (state.equals(State.DISCONNECTED)) {
						Logger.checkEnabled("WifiReceiver", "disconnected.");
						notifyNetworkState(-1);
					}
				}
			} else if (intent.getAction().equals(
					WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				Logger.checkEnabled("NetstateReceiver", "WifiManager.WIFI_STATE_CHANGED_ACTION");
				// The default 0 equals WIFI_STATE_DISABLING, so a missing extra falls to the
				// default branch and sends nothing.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						0);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					Logger.checkEnabled("WifiReceiver", "WIFI_STATE_DISABLED");
					notifyNetworkState(-1);
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					Logger.checkEnabled("WifiReceiver", "WIFI_STATE_ENABLED");
					notifyNetworkState(0);
					break;
				default:
					break;
				}
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetworkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobNetworkInfo != null && mobNetworkInfo.isConnected()) {
					Logger.checkEnabled("WifiReceiver", "mobNetworkInfo Connected");
					notifyNetworkState(0);
				}
				// If mobile is connected, 0 was already sent and the next test is false. With
				// Wi-Fi connected and mobile down, neither branch sends anything.
				NetworkInfo wifiNetworkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((mobNetworkInfo == null || !mobNetworkInfo.isConnected()) && !wifiNetworkInfo.isConnected()) {
					notifyNetworkState(-1);
				}
			}
		}
	}

	private void notifyNetworkState(final int state) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (state == 0) {
					// State 0 sends user status -2 and sets online true; -1 sends user status -1
					// and sets online false. The network change broadcast follows in either case.
					sendUserStatus(-2);
					AppConfig.getInstance().setOnline(true);
				} else if (state == -1) {
					sendUserStatus(-1);
					AppConfig.getInstance().setOnline(false);
				}
				sendNetworkChange(state);
			}
		}).start();
	}

	private void sendNetworkChange(int state) {
		Intent intent = new Intent("com.galberex.hp.action.network_change");
		intent.putExtra("action", state);
		context.sendBroadcast(intent);
	}
	
	private void sendUserStatus(int state) {
		Intent intent = new Intent("com.galberex.action.changed_user_status");
		intent.putExtra("status", state);
		context.sendBroadcast(intent);
	}

}
