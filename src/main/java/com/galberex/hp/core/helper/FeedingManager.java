/*
 * Turns server feeding responses into stored device and feeding data and tells the UI about it.
 * updateFeedingInfo and refreshFeedPlans both copy the last and next feeding time, amount and time
 * zone into the current user's Device record. refreshFeedPlans does this on a new thread and also
 * replaces the device's stored plans through parseFeedPlans. saveFeedHistory likewise replaces a
 * device's history rows. The update broadcasts go out only when the device id equals AppConfig's
 * session id.
 */
package com.galberex.hp.core.helper;

import android.content.Intent;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.db2.DeviceManager;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.db2.FeedHistoryManager;
import com.galberex.hp.db2.FeedPlanManager;
import com.galberex.hp.adapter.FeedPlanListAdapter;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.util.DateUtils;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 喂食管理类
 * 
 * 
 */
public class FeedingManager {

	/**
	 * update last and next feeding info
	 */
	public static void updateFeedingInfo(String deviceNo, JSONObject response) {
		try {
			// If either object is missing, optJSONObject returns null and the next call throws.
			// The catch at the end then logs it, and nothing is saved or broadcast.
			JSONObject lastFeedTime = response.optJSONObject("lastFeedTime");
			JSONObject nextFeedTime = response.optJSONObject("nextFeedTime");
			String nextFeedingTime = nextFeedTime.optString("feedDate", null);
			// Integer division truncates: a feedAmount of 110 gives 4 and 20 gives 0. A missing
			// amount gives 0.
			int nextFeedingCopies = nextFeedTime.optInt("feedAmount", 0) / 25;
			String timeZone = nextFeedTime.optString("timeZone", null);
			String lastFeedingTime = lastFeedTime.optString("feedDate", null);
			int lastFeedingCopies = lastFeedTime.optInt("feedAmount", 0) / 25;
			Device device = DeviceManager.getInstance().findDevice(
					O2obUserManager.getInstance().getCurrentUser()
							.getUsername(), deviceNo);
			if (device != null) {
				device.setLastFeedingTime(lastFeedingTime);
				device.setLastFeedingCopies(String.valueOf(lastFeedingCopies));
				device.setNextFeedingTime(nextFeedingTime);
				device.setNextFeedingCopies(String.valueOf(nextFeedingCopies));
				device.setDeviceTimeCity(timeZone);
				DeviceManager.getInstance().update(device);
			}
			if (deviceNo != null
					&& deviceNo.equals(AppConfig.getInstance().getSessionId())) {
				// thisTimeFeeding is read only for the current device. feedNum and status default
				// to 0, and remainingFodder defaults to -1 when absent.
				JSONObject thisTimeFeeding = response
						.optJSONObject("thisTimeFeeding");
				int thisFeedCount = thisTimeFeeding.optInt("feedNum");
				int deviceStatus = thisTimeFeeding.optInt("status");
				int remainingFodder = thisTimeFeeding.optInt("remainingFodder",
						-1);
				Intent intent = new Intent("com.galberex.action.execute_feedanima");
				intent.putExtra("thisFeedCount", thisFeedCount);
				intent.putExtra("deviceStatus", deviceStatus);
				intent.putExtra("remainingFodder", remainingFodder);
				O2obApplication.getInstance().sendBroadcast(intent);
				Intent refreshIntent = new Intent(
						"com.galberex.action.refresh_device_info");
				O2obApplication.getInstance().sendBroadcast(refreshIntent);
			}
		} catch (Exception e) {
			Logger.printThrowable("FeedingManager", e);
		}
	}

	/**
	 * 生成动态ID
	 */
	public static String generateRequestId() {
		// Five random alphanumeric characters followed by the current milliseconds. Two calls in
		// the same millisecond differ only by the random prefix.
		return StringUtil.randomAlphanumeric(5) + System.currentTimeMillis();
	}

	/**
	 * 保存投喂历史到数据库
	 */
	public static void saveFeedHistory(JSONArray array, String deviceId) {
		try {
			// Old rows are deleted first. If one array element fails to parse, rows saved before
			// it remain and the rest are lost.
			FeedHistoryManager.getInstance().deleteByDevice(deviceId);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				FeedHistory feedHistory = new FeedHistory();
				feedHistory.setCount(object.optInt("feedTimes"));
				feedHistory.setValue(object.optInt("feedAmount"));
				feedHistory.setDate(DateUtils.convertCompactDate(object
						.optString("feedDate")));
				feedHistory.setDeviceId(deviceId);
				FeedHistoryManager.getInstance().save(feedHistory);
			}
		} catch (JSONException e) {
			Logger.printThrowable("FeedingManager", e);
		}
	}

	public static void refreshFeedPlans(final String deviceId,
			final JSONObject response) {
		// Each call starts its own thread, and the broadcasts are sent from that thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String nextFeedingTime = null;
					int nextFeedingCopies = 0;
					int lastFeedingCopies = 0;
					String lastFeedingTime = null;
					String timeZone = null;
					JSONObject lastFeedTime = response
							.optJSONObject("lastFeedTime");
					JSONObject nextFeedTime = response
							.optJSONObject("nextFeedTime");
					// This is read before the device is updated. A missing "allFeedPlan" array
					// throws here, so neither the device nor the plans change.
					JSONArray planArray = response.getJSONArray("allFeedPlan");
					nextFeedingTime = nextFeedTime.optString("feedDate", null);
					nextFeedingCopies = nextFeedTime.optInt("feedAmount", 0) / 25;
					timeZone = nextFeedTime.optString("timeZone", null);
					lastFeedingTime = lastFeedTime.optString("feedDate", null);
					lastFeedingCopies = lastFeedTime.optInt("feedAmount", 0) / 25;
					Device device = DeviceManager.getInstance().findDevice(
							O2obUserManager.getInstance().getCurrentUser()
									.getUsername(), deviceId);
					if (device != null) {
						device.setLastFeedingTime(lastFeedingTime);
						device.setLastFeedingCopies(String
								.valueOf(lastFeedingCopies));
						device.setNextFeedingTime(nextFeedingTime);
						device.setNextFeedingCopies(String
								.valueOf(nextFeedingCopies));
						device.setDeviceTimeCity(timeZone);
						DeviceManager.getInstance().update(device);
					}
					// The cast holds because parseFeedPlans builds an ArrayList, which
					// putParcelableArrayListExtra requires.
					ArrayList<FeedPlan> plans = (ArrayList<FeedPlan>) parseFeedPlans(
							deviceId, planArray);
					if (deviceId != null
							&& deviceId.equals(AppConfig.getInstance()
									.getSessionId())) {
						Intent planIntent = new Intent(
								"com.galberex.action.refresh_feedplan_list");
						planIntent
								.putParcelableArrayListExtra("FEED_PLAN", plans);
						O2obApplication.getInstance().sendBroadcast(planIntent);
						Intent refreshIntent = new Intent(
								"com.galberex.action.refresh_device_info");
						O2obApplication.getInstance().sendBroadcast(
								refreshIntent);
					}
				} catch (Exception e) {
					Logger.printThrowable("FeedingManager", e);
				}
			}
		}).start();
	}

	/**
	 * parse received feed plans
	 */
	private static List<FeedPlan> parseFeedPlans(String deviceId,
			JSONArray planArray) {
		// Stored plans are deleted before parsing. A plan that fails to parse is logged and
		// skipped, and the others are still saved.
		FeedPlanManager.getInstance().deleteByDevice(deviceId);
		List<FeedPlan> newPlans = new ArrayList<FeedPlan>();
		for (int i = 0; i < planArray.length(); i++) {
			try {
				JSONObject plan = planArray.getJSONObject(i);
				FeedPlan feedPlan = new FeedPlan();
				// The device id comes from each plan object, not from the deviceId parameter.
				feedPlan.setDeviceId(plan.getString("deviceId"));
				feedPlan.setPlanId(plan.getString("planId"));
				feedPlan.setFeedTime(plan.getString("feedTime"));
				feedPlan.setFeedScore(plan.getInt("feedScore"));
				feedPlan.setPlanStatus(plan.getInt("planStatus"));
				feedPlan.setIsNeedAdd(false);
				feedPlan.setIsDetail(false);
				newPlans.add(feedPlan);
			} catch (JSONException e) {
				Logger.printThrowable("FeedingManager", e);
			}
		}
		// Sorting before saving keeps the stored order, the broadcast order and the adapter's
		// order the same.
		FeedPlanListAdapter.sortPlans(newPlans);
		FeedPlanManager.getInstance().saveAll(newPlans);
		return newPlans;
	}

}
