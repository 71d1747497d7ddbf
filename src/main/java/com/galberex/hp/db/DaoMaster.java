/*
 * Builds the greenDAO schema for eight entity tables and hands out sessions over it. The static
 * helpers create or drop each DAO's table in a fixed order. OpenHelper runs creation on a new
 * database file, and DevOpenHelper rebuilds everything when the version rises. The constructor
 * registers the same eight DAO classes, whose configurations newSession passes to every
 * DaoSession, so an added entity must appear in the table helpers, here and in DaoSession
 * together.
 */
package com.galberex.hp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.SQLiteManager.dao.DownloadInfoDao;
import com.galberex.hp.SQLiteManager.dao.FeedHistoryDao;
import com.galberex.hp.SQLiteManager.dao.FeedPlanDao;
import com.galberex.hp.SQLiteManager.dao.MessageDao;
import com.galberex.hp.SQLiteManager.dao.O2obUserDao;
import com.galberex.hp.SQLiteManager.dao.PetDao;
import com.galberex.hp.SQLiteManager.dao.UnreadMessageDao;
import com.galberex.hp.util.Logger;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a new file triggers
     * onCreate, and a lower stored number triggers onUpgrade.
     */
    public static final int SCHEMA_VERSION = 68;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, tables that already exist are skipped, so the call can be
        // repeated; onCreate passes false because the file is new.
        FeedPlanDao.createTable(db, ifNotExists);
        DeviceDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        FeedHistoryDao.createTable(db, ifNotExists);
        O2obUserDao.createTable(db, ifNotExists);
        UnreadMessageDao.createTable(db, ifNotExists);
        DownloadInfoDao.createTable(db, ifNotExists);
        PetDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, a table that is missing is skipped instead of failing the whole drop
        // sequence.
        FeedPlanDao.dropTable(db, ifExists);
        DeviceDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        FeedHistoryDao.dropTable(db, ifExists);
        O2obUserDao.dropTable(db, ifExists);
        UnreadMessageDao.dropTable(db, ifExists);
        DownloadInfoDao.dropTable(db, ifExists);
        PetDao.dropTable(db, ifExists);
    }
    
    /**
     * Only onCreate is supplied; subclasses must provide onUpgrade, and the framework always
     * receives SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.warn("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.warn("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // For a stored version of 67 against 68, every table is dropped and recreated empty,
            // so all locally stored devices, plans, messages and users are lost.
            if(newVersion > oldVersion) {
                dropAllTables(db, true);
                onCreate(db);
            }
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig to daoConfigMap, keyed by DAO class; DaoSession looks
        // configs up by those same classes, so a DAO left out here has no config there.
        registerDaoClass(FeedPlanDao.class);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(FeedHistoryDao.class);
        registerDaoClass(O2obUserDao.class);
        registerDaoClass(UnreadMessageDao.class);
        registerDaoClass(DownloadInfoDao.class);
        registerDaoClass(PetDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // The no-argument form uses a session-wide identity scope, so loading the same key twice
        // in one session yields the same cached object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
