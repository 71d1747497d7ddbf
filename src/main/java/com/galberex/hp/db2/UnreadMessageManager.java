package com.galberex.hp.db2;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.UnreadMessageDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.UnreadMessage;
import com.galberex.hp.db.DaoSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 未读消息计数。每个用户每种消息一行（id = username#msg_type）：系统/服务消息一行，每台设备一行
 * （msg_type 为设备的 deviceId）。
 */
public class UnreadMessageManager {
    /** msg_type of the system/service message counter row. */
    public static final String TYPE_SYSTEM = "system";

    private static UnreadMessageManager instance = null;

    private DaoSession daoSession;
    private UnreadMessageDao unreadMessageDao;

    /**
     * 系统消息未读数减一，不小于 0。没有计数行时不做任何事。
     */
    public void decrementSystemUnread(String username) {
        UnreadMessage row = unreadMessageDao.load(username + "#" + TYPE_SYSTEM);
        if (row == null)
            return;
        int count;
        try {
            count = Integer.parseInt(row.getUnread_count());
        } catch (NumberFormatException e) {
            count = 0;
        }
        row.setUnread_count(String.valueOf(Math.max(0, count - 1)));
        unreadMessageDao.insertOrReplace(row);
    }

    /**
     * 删除不在设备列表中的设备的计数行（系统消息行保留）。
     */
    public void updateDevices(String username, List<Device> devices) {
        Set<String> deviceIds = new HashSet<String>();
        for (Device device : devices) {
            deviceIds.add(device.getDeviceId());
        }
        List<UnreadMessage> rows = unreadMessageDao.queryRaw("where USERNAME=?", username);
        for (UnreadMessage row : rows) {
            if (!TYPE_SYSTEM.equals(row.getMsg_type()) && !deviceIds.contains(row.getMsg_type())) {
                unreadMessageDao.delete(row);
            }
        }
    }

    /**
     * 单例模式
     *
     */
    private UnreadMessageManager() {

    }

    public static UnreadMessageManager getInstance() {
        if (instance == null) {
            instance = new UnreadMessageManager();
            instance.daoSession = O2obApplication.getInstance().getDaoSession();
            instance.unreadMessageDao = instance.daoSession.getUnreadMessageDao();
        }
        return instance;
    }
}
