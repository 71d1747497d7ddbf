/*
 * Maps FeedHistory objects to rows of a five-column table keyed by an auto-incremented _id, so
 * that greenDAO's AbstractDao can drive reads and writes. Each field's Properties ordinal fixes
 * its cursor column (offset plus ordinal) and its one-based bind index (ordinal plus one). The
 * create statement, bindValues and both readEntity methods must all keep that same order. The id
 * is the only key: readKey and getKey read it, and after an insert updateKeyAfterInsert copies
 * SQLite's new row id back into the entity.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.FeedHistory;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FEED_HISTORY".
 */
public class FeedHistoryDao extends AbstractDao<FeedHistory, Long> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "FEED_HISTORY";

    /**
     * Properties of entity FeedHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id has the key flag set; its column is _id, which the create statement marks
         * PRIMARY KEY AUTOINCREMENT.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceId = new Property(1, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property Date = new Property(2, String.class, "date", false, "DATE");
        public final static Property Value = new Property(3, Integer.class, "value", false, "VALUE");
        public final static Property Count = new Property(4, Integer.class, "count", false, "COUNT");
    }

    public FeedHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS 'FEED_HISTORY' (...)".
        // AUTOINCREMENT makes SQLite hand out ids that are not reused after rows are deleted.
        db.execSQL("CREATE TABLE " + constraint + "'FEED_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DEVICE_ID' TEXT," + // 1: deviceId
                "'DATE' TEXT," + // 2: date
                "'VALUE' INTEGER," + // 3: value
                "'COUNT' INTEGER);"); // 4: count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FEED_HISTORY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FeedHistory entity) {
        // Cleared because the statement may be bound again for another entity; every null field
        // skipped below is then written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so the insert stores NULL in the INTEGER PRIMARY KEY column
        // and SQLite picks the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(2, deviceId);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(3, date);
        }
 
        Integer value = entity.getValue();
        if (value != null) {
            stmt.bindLong(4, value);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(5, count);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column offset+0; a NULL there gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FeedHistory readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so that NULLs come back as null fields; with
        // offset 0, count is read from column 4.
        FeedHistory entity = new FeedHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // value
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // count
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FeedHistory entity, int offset) {
        // Refreshes an existing object with the same column positions, overwriting every field
        // including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setValue(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FeedHistory entity, long rowId) {
        // After an insert that left id null, e.g. SQLite returning row id 7, the entity's id
        // becomes 7 and 7 is returned as its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(FeedHistory entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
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
