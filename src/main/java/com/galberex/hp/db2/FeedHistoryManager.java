/*
 * Reads and writes feeding-history rows per device and turns them into JSON for other layers.
 * listByDevice returns rows ordered by DATE, toJson maps each row to an object with fixed keys,
 * and getFeedCount reads the last element of such an array. The singleton's session and DAO are
 * fetched once from the application in getInstance.
 */
package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.FeedHistoryDao;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.db.DaoSession;
import com.galberex.hp.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedHistoryManager {
	private static final String TAG = DeviceManager.class.getSimpleName();
	private static FeedHistoryManager instance = null;

	private DaoSession daoSession;

	private FeedHistoryDao feedHistoryDao;

	public List<FeedHistory> listByDevice(String deviceIdentifer) {
		List<FeedHistory> histories = feedHistoryDao.queryRaw("where DEVICE_ID=? ORDER BY DATE", deviceIdentifer);

		return histories;
	}

	public static int getFeedCount(JSONArray historys) {
		try {
			// Uses the last element only; a feedAmount of 75 gives 3, and 60 gives 2, because
			// integer division by 25 drops the remainder; a missing key counts as 0.
			return historys.getJSONObject(historys.length() - 1).optInt("feedAmount", 0) / 25;
		} catch (JSONException e) {
			Logger.printThrowable(TAG, e);
			return 0;
		}
	}

	public JSONArray toJson(List<FeedHistory> histories) {
		JSONArray planArray = new JSONArray();
		FeedHistory history;
		for (int i = 0; i < histories.size(); i++) {
			history = histories.get(i);
			JSONObject object = new JSONObject();
			// Each row has its own try, so a failing put still appends a partly filled object and
			// the loop continues.
			try {
				object.put("device_id", "" + history.getDeviceId());
				object.put("feedDate", history.getDate());
				object.put("feedAmount", history.getValue());
				object.put("feedTimes", history.getCount());

			} catch (Exception e) {
				Logger.printThrowable(TAG, e);
			}
			planArray.put(object);
		}
		return planArray;
	};

	public void deleteByDevice(String deviceIdentifer) {
		feedHistoryDao.queryBuilder().where(FeedHistoryDao.Properties.DeviceId.eq(deviceIdentifer)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	public void save(FeedHistory history) {
		// Replaces any existing row with the same key instead of adding a duplicate.
		feedHistoryDao.insertOrReplace(history);
	}

	/**
	 * 单例模式
	 * 
	 */
	private FeedHistoryManager() {

	}

	public static FeedHistoryManager getInstance() {
		if (instance == null) {
			instance = new FeedHistoryManager();
			instance.daoSession = O2obApplication.getInstance().getDaoSession();
			instance.feedHistoryDao = instance.daoSession.getFeedHistoryDao();
		}
		return instance;
	}
}
