/*
 * Groups one DAO per entity type over a shared database handle and a chosen identity scope. The
 * constructor copies each DAO configuration from the master's map, gives the copy its own identity
 * cache, and builds the DAO on that copy with this session as owner. It then registers each DAO
 * under its entity class, so the base session's generic entity operations can find the right DAO.
 * Once built, the session only hands out the stored DAOs through getters.
 */
package com.galberex.hp.db;

import android.database.sqlite.SQLiteDatabase;

import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.SQLiteManager.dao.DownloadInfoDao;
import com.galberex.hp.SQLiteManager.dao.FeedHistoryDao;
import com.galberex.hp.SQLiteManager.dao.FeedPlanDao;
import com.galberex.hp.SQLiteManager.dao.MessageDao;
import com.galberex.hp.SQLiteManager.dao.O2obUserDao;
import com.galberex.hp.SQLiteManager.dao.PetDao;
import com.galberex.hp.SQLiteManager.dao.UnreadMessageDao;
import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.SQLiteManager.model.UnreadMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * 是一个数据操作的session，这是大多数工作实体存储和访问相关的作的地方。
 */
public class DaoSession extends AbstractDaoSession {
    /**
     * Per-session copies of the master's configs; each holds this session's own identity cache for
     * its entity type.
     */
    private final DaoConfig feedPlanConfig;
    private final DaoConfig deviceConfig;
    private final DaoConfig messageConfig;
    private final DaoConfig feedHistoryConfig;
    private final DaoConfig o2obUserConfig;
    private final DaoConfig unreadMessageConfig;
    private final DaoConfig downloadInfoConfig;
    private final DaoConfig petConfig;

    /**
     * Built once in the constructor and reused for the session's lifetime, so all callers of a
     * getter share one DAO and its cache.
     */
    private final FeedPlanDao feedPlanDao;
    private final DeviceDao deviceDao;
    private final MessageDao messageDao;
    private final FeedHistoryDao feedHistoryDao;
    private final O2obUserDao o2obUserDao;
    private final UnreadMessageDao unreadMessageDao;
    private final DownloadInfoDao downloadInfoDao;
    private final PetDao petDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning keeps the identity scope set up here private to this session, so two sessions
        // never share cached entities through the master's map; a class missing from the map would
        // make get return null and fail here.
        feedPlanConfig = daoConfigMap.get(FeedPlanDao.class).clone();
        // The scope must be set before the DAO below is built on this config, because the DAO uses
        // the config's identity scope.
        feedPlanConfig.initIdentityScope(type);
        deviceConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceConfig.initIdentityScope(type);
        messageConfig = daoConfigMap.get(MessageDao.class).clone();
        messageConfig.initIdentityScope(type);
        feedHistoryConfig = daoConfigMap.get(FeedHistoryDao.class).clone();
        feedHistoryConfig.initIdentityScope(type);
        o2obUserConfig = daoConfigMap.get(O2obUserDao.class).clone();
        o2obUserConfig.initIdentityScope(type);
        petConfig = daoConfigMap.get(PetDao.class).clone();
        petConfig.initIdentityScope(type);
        unreadMessageConfig = daoConfigMap.get(UnreadMessageDao.class).clone();
        unreadMessageConfig.initIdentityScope(type);
        downloadInfoConfig = daoConfigMap.get(DownloadInfoDao.class).clone();
        downloadInfoConfig.initIdentityScope(type);
        // Every DAO receives this session, which is what lets managers call getSession().runInTx
        // on a DAO to group writes in one transaction.
        feedPlanDao = new FeedPlanDao(feedPlanConfig, this);
        deviceDao = new DeviceDao(deviceConfig, this);
        messageDao = new MessageDao(messageConfig, this);
        feedHistoryDao = new FeedHistoryDao(feedHistoryConfig, this);
        o2obUserDao = new O2obUserDao(o2obUserConfig, this);
        unreadMessageDao = new UnreadMessageDao(unreadMessageConfig, this);
        downloadInfoDao = new DownloadInfoDao(downloadInfoConfig,this);
        petDao = new PetDao(petConfig, this);
        // Maps entity classes to DAOs so base-session calls that take only an entity object reach
        // the matching table.
        registerDao(FeedPlan.class, feedPlanDao);
        registerDao(Device.class, deviceDao);
        registerDao(Message.class, messageDao);
        registerDao(FeedHistory.class, feedHistoryDao);
        registerDao(O2obUser.class, o2obUserDao);
        registerDao(UnreadMessage.class, unreadMessageDao);
        registerDao(DownloadInfo.class, downloadInfoDao);
        registerDao(Pet.class, petDao);
    }

    /**
     * Plain accessors; the manager singletons fetch their DAO through these once and keep it.
     */
    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public FeedPlanDao getFeedPlanDao() {
        return feedPlanDao;
    }

    public FeedHistoryDao getFeedHistoryDao() {
        return feedHistoryDao;
    }

    public O2obUserDao getO2obUserDao() {
        return o2obUserDao;
    }

    public UnreadMessageDao getUnreadMessageDao() {
        return unreadMessageDao;
    }

    public DownloadInfoDao getDownloadInfoDao() {
        return downloadInfoDao;
    }

    public PetDao getPetDao() {
        return petDao;
    }
}
