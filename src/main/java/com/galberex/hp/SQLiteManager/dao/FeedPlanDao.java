/*
 * Maps FeedPlan objects to rows of a nine-column table whose key is the text column PLAN_ID, so
 * that greenDAO's AbstractDao can drive reads and writes. Each field's Properties ordinal fixes
 * its cursor column (offset plus ordinal) and its bind index (ordinal plus one). The create
 * statement, bindValues and both readEntity methods repeat that order, so they must change
 * together. Because the key is the second column, the key hooks all work from planId and ordinal
 * 1. Booleans are stored as INTEGER 1 or 0, and on reading any nonzero value counts as true.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.FeedPlan;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FEED_PLAN".
 */
public class FeedPlanDao extends AbstractDao<FeedPlan, String> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "FEED_PLAN";

    /**
     * Properties of entity FeedPlan.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property DeviceId = new Property(0, String.class, "deviceId", false, "DEVICE_ID");
        /**
         * PlanId is the only property with the key flag, yet its ordinal is 1, not 0, which is why
         * readKey reads column offset+1.
         */
        public final static Property PlanId = new Property(1, String.class, "planId", true, "PLAN_ID");
        public final static Property FeedTime = new Property(2, String.class, "feedTime", false, "FEED_TIME");
        /**
         * Boolean and Integer properties both map to INTEGER columns, so only the Java type here
         * tells IsDetail apart from PlanStatus or DeviceIdentifer.
         */
        public final static Property IsDetail = new Property(3, Boolean.class, "isDetail", false, "IS_DETAIL");
        public final static Property IsNeedAdd = new Property(4, Boolean.class, "isNeedAdd", false, "IS_NEED_ADD");
        public final static Property PlanStatus = new Property(5, Integer.class, "planStatus", false, "PLAN_STATUS");
        public final static Property FeedScore = new Property(6, Integer.class, "feedScore", false, "FEED_SCORE");
        public final static Property DeviceIdentifer = new Property(7, Integer.class, "deviceIdentifer", false, "DEVICE_IDENTIFER");
        public final static Property EnableStatus = new Property(8, Boolean.class, "enableStatus", false, "ENABLE_STATUS");
    }

    public FeedPlanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS 'FEED_PLAN' (...)". The
        // column order here must match the Properties ordinals, since readEntity reads by
        // position.
        db.execSQL("CREATE TABLE " + constraint + "'FEED_PLAN' (" + //
                "'DEVICE_ID' TEXT," + // 0: deviceId
                "'PLAN_ID' TEXT PRIMARY KEY NOT NULL ," + // 1: planId
                "'FEED_TIME' TEXT," + // 2: feedTime
                "'IS_DETAIL' INTEGER," + // 3: isDetail
                "'IS_NEED_ADD' INTEGER," + // 4: isNeedAdd
                "'PLAN_STATUS' INTEGER," + // 5: planStatus
                "'FEED_SCORE' INTEGER," + // 6: feedScore
                "'DEVICE_IDENTIFER' INTEGER," + // 7: deviceIdentifer
                "'ENABLE_STATUS' INTEGER);"); // 8: enableStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FEED_PLAN'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FeedPlan entity) {
        // Clearing first means any field skipped below for being null is written as NULL rather
        // than keeping a value bound for an earlier entity.
        stmt.clearBindings();
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        String planId = entity.getPlanId();
        // planId is bound only when non-null; a null planId leaves the NOT NULL key column NULL
        // and SQLite rejects the row.
        if (planId != null) {
            stmt.bindString(2, planId);
        }
 
        String feedTime = entity.getFeedTime();
        if (feedTime != null) {
            stmt.bindString(3, feedTime);
        }
 
        Boolean isDetail = entity.getIsDetail();
        if (isDetail != null) {
            // true is bound as 1 and false as 0, e.g. isDetail true stores 1 in IS_DETAIL.
            stmt.bindLong(4, isDetail ? 1l: 0l);
        }
 
        Boolean isNeedAdd = entity.getIsNeedAdd();
        if (isNeedAdd != null) {
            stmt.bindLong(5, isNeedAdd ? 1l: 0l);
        }
 
        Integer planStatus = entity.getPlanStatus();
        if (planStatus != null) {
            stmt.bindLong(6, planStatus);
        }
 
        Integer feedScore = entity.getFeedScore();
        if (feedScore != null) {
            stmt.bindLong(7, feedScore);
        }
 
        Integer deviceIdentifer = entity.getDeviceIdentifer();
        if (deviceIdentifer != null) {
            stmt.bindLong(8, deviceIdentifer);
        }
 
        Boolean enableStatus = entity.getEnableStatus();
        if (enableStatus != null) {
            stmt.bindLong(9, enableStatus ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits in the second column, so it is read at offset+1; with offset 0 that is
        // column 1, PLAN_ID.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public FeedPlan readEntity(Cursor cursor, int offset) {
        // Boolean columns are read with getShort and compared to zero, so 1 or 2 become true, 0
        // becomes false, and NULL stays null.
        FeedPlan entity = new FeedPlan( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // planId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // feedTime
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isDetail
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isNeedAdd
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // planStatus
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // feedScore
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deviceIdentifer
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // enableStatus
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FeedPlan entity, int offset) {
        // Refreshes an existing object in place with the same positions and conversions as the
        // constructor path, overwriting every field including planId.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPlanId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeedTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsDetail(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setIsNeedAdd(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setPlanStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setFeedScore(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeviceIdentifer(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setEnableStatus(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
     }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(FeedPlan entity, long rowId) {
        // The key is the text planId the entity already holds, so the SQLite row id is not used
        // and the entity is left unchanged.
        return entity.getPlanId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(FeedPlan entity) {
        if(entity != null) {
            // A null entity gives a null key instead of throwing.
            return entity.getPlanId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
