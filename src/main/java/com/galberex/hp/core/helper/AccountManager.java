/*
 * Handles account-level upkeep for the current user. It stores which devices should not show an
 * update prompt, keeps a heartbeat alarm and the daemon service running, and checks each of the
 * user's devices for online status over XMPP, then broadcasts the results. It also sends restart
 * commands, times out reboots and posts usage reports. A lazily created singleton holds an
 * in-memory list of marked device ids and one Timer for reboot timeouts; cancelTimer, also called
 * from logout, tears that timer down. Results meant for screens leave this class as broadcast
 * intents.
 */
package com.galberex.hp.core.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.VolleyError;
import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.command.XmppConnectionManager;
import com.galberex.hp.command.codec.CommandHandler;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.core.ServerConfig;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.core.net.VolleyCallback;
import com.galberex.hp.core.net.VolleyRequest;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.NetworkBaseActivity;
import com.galberex.hp.core.receiver.MyReceiver;
import com.galberex.hp.core.service.DaemonService;
import com.galberex.hp.core.service.SyncUserDataService;
import com.galberex.hp.util.AppUtil;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.ToastUtil;
import lib.image.loader.cache.core.ImageCacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 用户账户管理类
 *
 */
public class AccountManager {

	/**
	 * Kept only in memory, so it is empty after a restart and cleared by clearPrompts. Duplicates
	 * are allowed: marking "A" twice and unmarking once still leaves one "A", so isDeviceMarked
	 * stays true.
	 */
	private List<String> deviceIdList = new ArrayList<String>();

	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static AccountManager instance;

	/**
	 * Null until the first scheduleRebootTimeout. cancelTimer sets it back to null because a
	 * cancelled java.util.Timer rejects new tasks, so the next schedule has to build a fresh one.
	 */
	private Timer timer = null;

	/**
	 * Device ids are kept as one comma-joined string shared by all users; adding appends ",id" and
	 * removing drops every entry equal to the id, together with its comma.
	 */
	public static void setNoShowUpdatePrompt(String deviceId, boolean isUpdate) {
		SharedPreferences sp = SettingsStore.getSettings();
		String oldDeviceIds = sp.getString("no_show_update_App_prompt", "");
		String newDeviceIds = "";
		if (isUpdate) {
			// Duplicates are not checked: starting from "" and adding "X" twice stores ",X,X", and
			// the removal branch below drops both entries.
			newDeviceIds = oldDeviceIds + "," + deviceId;
		} else {
			StringBuilder sb = new StringBuilder();
			// A leading comma yields an empty first element, which is skipped. For example,
			// removing "A" from ",A,B,A" gives ",B".
			for (String id : oldDeviceIds.split(",")) {
				if (!id.isEmpty() && !id.equals(deviceId)) {
					sb.append(",").append(id);
				}
			}
			newDeviceIds = sb.toString();
		}
		// commit writes synchronously, so the new list is on disk before the method returns.
		sp.edit().putString("no_show_update_App_prompt", newDeviceIds).commit();
	}

	/**
	 * Returns true only when deviceId matches a whole entry, so "A1" does not match a stored
	 * "A12". A null deviceId never matches.
	 */
	public static boolean isNoShowUpdatePrompt(String deviceId) {
		SharedPreferences sp = SettingsStore.getSettings();
		String noShowDeviceIds = sp.getString("no_show_update_App_prompt", "");
		// Each non-empty stored entry is compared with the whole id.
		for (String id : noShowDeviceIds.split(",")) {
			if (!id.isEmpty() && id.equals(deviceId)) {
				return true;
			}
		}
		return false;
	}

	public static AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}

	/**
	 * Cancels any pending heartbeat alarm and repeats it every 30 seconds.
	 * 
	 */
	public static void scheduleHeartbeat() {
		Context context = O2obApplication.getInstance();
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Setting the class makes the broadcast explicit, so only MyReceiver gets the heartbeat.
		Intent intent = new Intent("com.o2ob.action.TIMING_HEARTBEAT");
		intent.setClass(context, MyReceiver.class);

		// The fixed request code and intent give every call the same PendingIntent identity.
		// Rescheduling therefore replaces the earlier alarm instead of adding a second one.
		// FLAG_IMMUTABLE satisfies newer Android versions, which require a mutability flag.
		PendingIntent operation = PendingIntent.getBroadcast(context,
				2015061400, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(operation);
		// Fires first at the current time and then about every 30000 ms, waking the device. From
		// API 19 on, repeating alarms are inexact, so the interval may drift.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				30000, operation);
	}

	public void markDeviceActive(String deviceId, boolean mark) {
		if (!mark) {
			deviceIdList.remove(deviceId);
		} else {
			deviceIdList.add(deviceId);
		}
	}

	/**
	 * This value is sent as deviceUuid in reportClientData.
	 */
	public String getDeviceSerial() {
		String serialValue = Build.SERIAL;
		return serialValue;
	}

	public void syncDeviceStatus() {
		try {
			// Nothing is checked while the XMPP connection is not authenticated.
			if (XmppConnectionManager.getInstance().getConnection()
					.isAuthenticated()) {
				List<Device> list = DeviceManager.getInstance().listByUser(
						O2obUserManager.getInstance().getCurrentUser()
								.getUsername());
				// A list holding a single device with an empty id is treated the same as having no
				// devices.
				if (list.size() == 1 && "".equals(list.get(0).getDeviceId())) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					final Device device = list.get(i);
					// Each device gets its own callback, so every status update, save and
					// broadcast below happens once per device.
					OpenFireManager.checkOnlineStatus(device,
							new TimeoutCallback() {

								@Override
								public void onProgress(int status) {
									if (status == 1) {
										device.setDeviceState(1);
										String adminStyle = device
												.getAdminUserStyle();
										// The firmware update prompt is considered only for
										// devices whose admin style parses to 1.
										if (adminStyle != null
												&& !"".equals(adminStyle)
												&& Integer
														.parseInt(adminStyle) == 1) {
											// The prompt appears only when the remote version code
											// is strictly higher. For example, remote 12 against
											// local 11 shows it, and 11 against 11 does not.
											if (device
													.getDeviceRemoteVersionCode() > device
													.getDeviceVersionCode()) {
												showUpdatePuDialog(device
														.getDeviceId());

											}
										}
									} else {
										device.setDeviceState(0);
									}
									// The new state is saved before the refresh broadcast, so list
									// screens that reload from the database see it.
									DeviceManager.getInstance().update(device);
									Intent intent = new Intent(
											"com.galberex.action.refresh_device_list");
									O2obApplication.getInstance()
											.sendBroadcast(intent);
									// The session id holds the device currently open, so only that
									// device gets the detailed status broadcast.
									String curDeviceId = AppConfig.getInstance()
											.getSessionId();
									if (device.getDeviceId().equals(
											curDeviceId)) {
										Intent statusIntent = new Intent(
												"com.galberex.action.changed_device_status");
										// Status 1 maps to extra 0; any other status is offline
										// (-3), as the device state 0 set above.
										if (status == 1) {
											statusIntent.putExtra("status", 0);
										} else {
											statusIntent.putExtra("status", -3);
										}
										O2obApplication.getInstance()
												.sendBroadcast(statusIntent);
									}
								}

							});
				}
			}
		} catch (final Exception e) {
			Logger.printThrowable("AccountManager", e);
		}
	}

	/**
	 * Sends the same command (code 34, empty payload) to each of the user's devices as a chat
	 * message. No reply is awaited here.
	 */
	public void sendRestartCommands() {
		List<Device> list = DeviceManager.getInstance().listByUser(
				O2obUserManager.getInstance().getCurrentUser().getUsername());
		// Same guard as in syncDeviceStatus: a single device with an empty id means no commands
		// are sent.
		if (list.size() == 1 && "".equals(list.get(0).getDeviceId())) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Device device = list.get(i);
			OpenFireManager.sendChatMessage(device.getDeviceId(),
					CommandHandler.buildCommandJson(
							(byte) 34, ""));
		}
	}

	/**
	 * Marks the device as no longer rebooting after 50 seconds and notifies
	 * the UI.
	 * 
	 */
	public void scheduleRebootTimeout(final String deviceId) {
		// All calls share one timer, so cancelTimer stops every pending timeout.
		if (timer == null) {
			timer = new Timer();
		}
		// The task runs on the Timer's own thread, which is why the toast goes through
		// showToastInMain.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				ToastUtil
						.showToastInMain(O2obApplication.getInstance()
								.getResources()
								.getString(R.string.restart_failed));
				// The device is looked up again when the timeout fires so the current stored
				// record is changed. If it is gone, nothing is saved, but the view update is still
				// broadcast.
				Device device = DeviceManager.getInstance().findDevice(
						O2obUserManager.getInstance().getCurrentUser()
								.getUsername(), deviceId);
				if (device != null) {
					device.setIsRebootingDevice(false);
					DeviceManager.getInstance().update(device);
				}
				Intent intent = new Intent(
						"com.galberex.hp.action.update_reboot_device_view");
				O2obApplication.getInstance().sendBroadcast(intent);
			}
		}, 50000);
	}

	public boolean isDeviceMarked(String deviceId) {
		return deviceIdList.contains(deviceId);
	}

	/**
	 * Clears the stored update prompt settings and the marked devices.
	 * 
	 */
	public void clearPrompts() {
		SharedPreferences sp = SettingsStore.getSettings();
		// Empties the stored list for all devices, not just one user's.
		sp.edit().putString("no_show_update_App_prompt", "").commit();
		if (deviceIdList != null) {
			deviceIdList.clear();
		}
	}

	/**
	 * Does nothing while AppConfig.forceOffline is set. A stopped DaemonService is started again;
	 * a running one gets its heartbeat alarm rescheduled.
	 */
	public void ensureDaemonRunning() {
		if (AppConfig.getInstance().forceOffline) {
			return;
		}
		if (!isServiceRunning(O2obApplication.getInstance(),
				DaemonService.class)) {
			Logger.checkEnabled("AccountManager", "DaemonService has stopped");
			Intent intent = new Intent(O2obApplication.getInstance(),
					DaemonService.class);
			O2obApplication.getInstance().startService(intent);
		} else {
			scheduleHeartbeat();
			Logger.checkEnabled("AccountManager", "DaemonService is running.");
		}
	}

	/**
	 * 发送显示固件更新提示的广播
	 */
	public void showUpdatePuDialog(String deviceNo) {
		Intent intent = new Intent(
				"com.galberex.hp.action.show_update_pu_dialod");
		// Receivers must register the action string exactly as spelled here and read the
		// "deviceId" extra.
		intent.putExtra("deviceId", deviceNo);
		O2obApplication.getInstance().sendBroadcast(intent);
	}

	public void reportClientData(boolean wifiStatus) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceUuid", getDeviceSerial());
		params.put("appVersion", "" + AppUtil.getVersionCode(O2obApplication.getInstance()));
		// The two amounts are always opposite: true sends wifi "1" and mobile "0", false sends the
		// reverse. The response is only logged.
		params.put("wifiVideoAmount", wifiStatus ? "1" : "0");
		params.put("mobileVideoAmount", wifiStatus ? "0" : "1");
		VolleyRequest
				.sendRequest(ServerConfig.getInstance().reportPath, params,
						new VolleyCallback() {

							@Override
							public void onSuccess(JSONObject response) {
								Logger.checkEnabled("AccountManager",
										"report client data result:"
												+ response.toString());
							}

							@Override
							public void onError(VolleyError error) {
								error.printStackTrace();
							}

						});
	}

	public void cancelTimer() {
		if (timer != null) {
			// purge drops cancelled tasks, and cancel discards every pending reboot timeout.
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Reports a user operation to the server.
	 */
	public void reportUserOperation(int operationType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("operationType", String.valueOf(operationType));
		VolleyRequest
				.sendRequest(ServerConfig.getInstance().operationPath, params,
						new VolleyCallback() {

							@Override
							public void onSuccess(JSONObject response) {
								Logger.checkEnabled("AccountManager",
										"report user operation result:"
												+ response.toString());
							}

							@Override
							public void onError(VolleyError error) {
								error.printStackTrace();
							}

						});
	}

	public void logout(Activity activity) {
		O2obUser user = O2obUserManager.getInstance().getCurrentUser();
		// Only PHONE and EMAIL accounts keep their username in tempUsername; for any other type it
		// is cleared to "".
		if (user.getUsertype().equals("PHONE")
				|| user.getUsertype().equals("EMAIL")) {
			SettingsStore.setTempUsername(user.getUsername());
		} else {
			SettingsStore.setTempUsername("");
		}
		// Teardown comes before LoginActivity opens: XMPP, the reboot timer, the sync service,
		// image caches, app config and then the session.
		XmppConnectionManager.getInstance().stopRunning();
		AccountManager.getInstance().cancelTimer();
		Intent stopIntent = new Intent(activity, SyncUserDataService.class);
		activity.stopService(stopIntent);
		ImageCacheManager.getInstance().clearCaches();
		AppConfig.getInstance().resetState();
		LoginSession.getInstance().logout(activity);
		if (activity instanceof NetworkBaseActivity) {
			((NetworkBaseActivity) activity).clearSession();
		}
		Intent intent = new Intent();
		intent.setClass(activity, LoginActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Matches by full class name. Integer.MAX_VALUE places no cap on the list, and an empty or
	 * null list returns false. From Android 8, getRunningServices reports only the caller's own
	 * services, which is enough for checking this app's services.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isServiceRunning(Context mContext,
			Class<?> serviceClass) {
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList == null || serviceList.size() == 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(
					serviceClass.getName())) {
				return true;
			}
		}
		return false;
	}
}
