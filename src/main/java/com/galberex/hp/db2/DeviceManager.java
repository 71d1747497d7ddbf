/*
 * Singleton front end to the device table that scopes rows by owner account and device identifier.
 * Queries and deletes lowercase the owner before comparing it with DEVICE_USER, so callers may
 * pass any case, but only rows stored with a lowercase owner will match. getInstance must run
 * after the application's DaoSession exists, since it fetches the session and DAO once and keeps
 * them. Removing a device also resets two per-device flags held by AccountManager.
 */
package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.db.DaoSession;

import java.util.List;

public class DeviceManager {

    private static DeviceManager instance = null;

    private DaoSession daoSession;

    private DeviceDao deviceDao;

    /**
     * 根据设备ID 获取映射名称
     */
    public String getDeviceName2(String owner, String deviceIdentifer) {
        Device device = findDevice(owner, deviceIdentifer);
        return device == null ? deviceIdentifer : device.getDeviceName();
    }

    /**
     * 根据设备ID查询设备
     */
    public Device findDevice(String owner, String deviceIdentifer) {
        // A null owner throws here, because toLowerCase is called before the query runs.
        List<Device> devices = deviceDao.queryRaw("where DEVICE_USER=? and DEVICE_ID=?", owner.toLowerCase(), deviceIdentifer);
        if (devices == null || (devices != null && devices.size() == 0))
            return null;

        // 返回第一个设备，正常情况应该只有一个
        return devices.get(0);
    }

    public List<Device> listByUser(String account) {
        List<Device> devices = deviceDao.queryRaw("where DEVICE_USER=?", account.toLowerCase());
        return devices;
    }

    public List<Device> queryRaw(String where, String... selectionArg) {
        return deviceDao.queryRaw(where, selectionArg);
    }

    public void saveAll(List<Device> devices) {
        insertAll(devices);
    }

    public void update(Device device) {
        deviceDao.update(device);
    }

    public void deleteAll() {
        deviceDao.deleteAll();
    }

    /**
     * 将所有设备数据更新入库
     */
    public void insertAll(final List<Device> devices) {
        if (devices == null || devices != null && devices.isEmpty())
            return;
        deviceDao.getSession().runInTx(new Runnable() {

            @Override
            public void run() {
                Device device;
                for (int i = 0; i < devices.size(); i++) {
                    device = devices.get(i);
                    deviceDao.insertOrReplace(device);
                }

            }

        });
    }

    public void deleteByUserAndId(String owner, String deviceIdentifer) {
        // Deleting without detaching leaves any Device objects already cached in the session in
        // memory, even though their rows are gone.
        deviceDao.queryBuilder().where(DeviceDao.Properties.DeviceUser.eq(owner.toLowerCase())).where(DeviceDao.Properties.DeviceId.eq(deviceIdentifer)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
        AccountManager.getInstance();
        // The flags are cleared for the identifier alone, not per owner, so they are reset for
        // every account that uses the device.
        AccountManager.setNoShowUpdatePrompt(deviceIdentifer, false);
        AccountManager.getInstance().markDeviceActive(deviceIdentifer, false);
    }

    public Device getDevice(String user, String device) {
        return findDevice(user, device);
    }

    /**
     * 单例模式
     *
     */
    private DeviceManager() {

    }

    /**
     * The session and DAO are captured on first call only; later calls reuse them.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            instance.daoSession = O2obApplication.getInstance().getDaoSession();
            instance.deviceDao = instance.daoSession.getDeviceDao();
        }
        return instance;
    }

}
