/*
 * Stores and reads a device's feeding plans, converts them to JSON and builds default schedules.
 * Writes and the pending-plan check lock on the singleton, so they never interleave with each
 * other, while listByDevice and the static helpers take no lock. saveAll writes a whole list in
 * one transaction. createDefaultPlans returns unsaved plans whose time slots and portion depend on
 * rationWeight.
 */
package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.FeedPlanDao;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.core.helper.FeedingManager;
import com.galberex.hp.db.DaoSession;
import com.galberex.hp.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 喂食计划类
 *
 */
public class FeedPlanManager {
	private static final String TAG = "d";

	private static FeedPlanManager instance = null;

	private DaoSession daoSession;

	private FeedPlanDao feedPlanDao;

	/**
	 * 保存计划
	 * 
	 * @param plan
	 */
	public void savePlan(FeedPlan plan) {
		// Locking on the singleton makes concurrent saves and deletes from different threads take
		// turns.
		synchronized (this) {
			feedPlanDao.insertOrReplace(plan);
		}
	}

	/**
	 * 设备是否有即将提交的喂食计划
	 * 
	 * @param deviceIdentifer
	 * @return
	 */
	public boolean hasPendingPlan(String deviceIdentifer) {
		// Returns true as soon as any plan for the device has the needs-add flag set; a device
		// with no plans returns false.
		synchronized (this) {
			List<FeedPlan> plans = listByDevice(deviceIdentifer);
			for (FeedPlan feedPlan : plans) {
				if (feedPlan.getIsNeedAdd())
					return true;
			}
		}
		return false;

	}

	public List<FeedPlan> listByDevice(String deviceIdentifer) {
		// Takes no lock, so it can be called from hasPendingPlan, which already holds the monitor,
		// and from other threads directly.
		List<FeedPlan> plans = feedPlanDao.queryRaw("where DEVICE_ID=? ", deviceIdentifer);

		return plans;
	}

	public void deleteByKey(String key) {
		synchronized (this) {
			feedPlanDao.deleteByKey(key);
			Logger.warn(TAG, "delete");
		}
	}

	public void saveAll(final List<FeedPlan> plans) {
		synchronized (this) {
			// A null or empty list returns before a transaction is opened.
			if (plans == null || plans != null && plans.isEmpty())
				return;
			// The batch runs inside one transaction while the lock is held, so other writers wait
			// until the whole list is written or rolled back.
			feedPlanDao.getSession().runInTx(new Runnable() {

				@Override
				public void run() {
					FeedPlan plan;
					for (int i = 0; i < plans.size(); i++) {
						plan = plans.get(i);
						feedPlanDao.insertOrReplace(plan);
					}

				}

			});
		}
	}

	public static JSONArray toJson(List<FeedPlan> plans) {
		JSONArray planArray = new JSONArray();
		FeedPlan plan;
		// One try covers the whole loop, so the first failing plan stops it and the array built so
		// far is returned.
		try {
			for (int i = 0; i < plans.size(); i++) {
				plan = plans.get(i);
				JSONObject object = new JSONObject();
				object.put("time", plan.getFeedTime());
				object.put("num", plan.getFeedScore());
				object.put("deviceIdentifer", plan.getDeviceIdentifer());
				object.put("isOpened", plan.getPlanStatus());
				object.put("planId", plan.getPlanId());
				planArray.put(object);
			}
		} catch (Exception e) {
			Logger.printThrowable(TAG, e);
		}
		return planArray;
	};

	public void deleteByDevice(String deviceIdentifer) {
		synchronized (this) {
			// Deleting without detaching leaves cached FeedPlan objects for the device in memory
			// after their rows are removed.
			feedPlanDao.queryBuilder().where(FeedPlanDao.Properties.DeviceId.eq(deviceIdentifer)).buildDelete().executeDeleteWithoutDetachingEntities();
		}
	}

	public void deletePlan(FeedPlan plan) {
		synchronized (this) {
			feedPlanDao.delete(plan);
		}
	}

	public static FeedPlanManager getInstance() {
		if (instance == null) {
			instance = new FeedPlanManager();
			instance.daoSession = O2obApplication.getInstance().getDaoSession();
			instance.feedPlanDao = instance.daoSession.getFeedPlanDao();
		}
		return instance;
	}

	/**
	 * Nothing is saved here; callers must store the returned list themselves, for example through
	 * saveAll.
	 */
	public static List<FeedPlan> createDefaultPlans(int deviceIdentifer, int rationWeight) {
		int weight = 0;

		// rationWeight 0 gives portion 1, 1 or 2 gives portion 3, and any other value leaves
		// portion 0.
		if (rationWeight == 0)
			weight = 1;
		else if (rationWeight == 1 || rationWeight == 2)
			weight = 3;

		List<FeedPlan> plans = new ArrayList<FeedPlan>();
		// Values 0 and 1 get three slots at 09:00, 12:00 and 17:00; every other value, including
		// 2, gets five slots from 09:00 to 18:00.
		if (rationWeight == 0 || rationWeight == 1) {
			FeedPlan mPlan1 = new FeedPlan();
			mPlan1.setDeviceIdentifer(deviceIdentifer);
			mPlan1.setFeedTime("09:00");
			// The plan id is a fresh request id with a digit appended, and every default plan
			// starts switched on.
			mPlan1.setPlanId(FeedingManager.generateRequestId() + "1");
			mPlan1.setPlanStatus(1);
			mPlan1.setFeedScore(weight);
			plans.add(mPlan1);
			FeedPlan mPlan2 = new FeedPlan();
			mPlan2.setDeviceIdentifer(deviceIdentifer);
			mPlan2.setFeedTime("12:00");
			mPlan2.setPlanId(FeedingManager.generateRequestId() + "2");
			mPlan2.setPlanStatus(1);
			mPlan2.setFeedScore(weight);
			plans.add(mPlan2);
			FeedPlan mPlan3 = new FeedPlan();
			mPlan3.setDeviceIdentifer(deviceIdentifer);
			mPlan3.setFeedTime("17:00");
			mPlan3.setPlanId(FeedingManager.generateRequestId() + "3");
			mPlan3.setPlanStatus(1);
			mPlan3.setFeedScore(weight);
			plans.add(mPlan3);
		} else {
			FeedPlan mPlan1 = new FeedPlan();
			mPlan1.setDeviceIdentifer(deviceIdentifer);
			mPlan1.setFeedTime("09:00");
			mPlan1.setPlanId(FeedingManager.generateRequestId() + "1");
			mPlan1.setPlanStatus(1);
			mPlan1.setFeedScore(weight);
			plans.add(mPlan1);
			FeedPlan mPlan2 = new FeedPlan();
			mPlan2.setDeviceIdentifer(deviceIdentifer);
			mPlan2.setFeedTime("10:00");
			mPlan2.setPlanId(FeedingManager.generateRequestId() + "2");
			mPlan2.setPlanStatus(1);
			mPlan2.setFeedScore(weight);
			plans.add(mPlan2);
			FeedPlan mPlan3 = new FeedPlan();
			mPlan3.setDeviceIdentifer(deviceIdentifer);
			mPlan3.setFeedTime("12:00");
			mPlan3.setPlanId(FeedingManager.generateRequestId() + "3");
			mPlan3.setPlanStatus(1);
			mPlan3.setFeedScore(weight);
			plans.add(mPlan3);
			FeedPlan mPlan4 = new FeedPlan();
			mPlan4.setDeviceIdentifer(deviceIdentifer);
			mPlan4.setFeedTime("15:00");
			mPlan4.setPlanId(FeedingManager.generateRequestId() + "3");
			mPlan4.setPlanStatus(1);
			mPlan4.setFeedScore(weight);
			plans.add(mPlan4);
			FeedPlan mPlan5 = new FeedPlan();
			mPlan5.setDeviceIdentifer(deviceIdentifer);
			mPlan5.setFeedTime("18:00");
			mPlan5.setPlanId(FeedingManager.generateRequestId() + "3");
			mPlan5.setPlanStatus(1);
			mPlan5.setFeedScore(weight);
			plans.add(mPlan5);
		}
		return plans;

	}

}
