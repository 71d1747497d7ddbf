/*
 * Maps DownloadInfo objects to rows of a five-column SQLite table and back, so that greenDAO's
 * AbstractDao can run inserts, updates and queries. Three places must agree on each column's
 * position: the Properties ordinal, the one-based bind index in bindValues (ordinal plus one), and
 * the cursor column (offset plus ordinal) in both readEntity methods. No column is a primary key,
 * so the key type is Void and the key hooks return null. createTable and dropTable are static and
 * take the database directly, so they need no DAO instance.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.DownloadInfo;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_INFO".
 */
public class DownloadInfoDao extends AbstractDao<DownloadInfo, Void> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "DOWNLOAD_INFO";

    /**
     * Properties of entity DownloadInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, property name, key flag and column name;
         * ordinal i is read from cursor column offset+i and bound at index i+1. No property here
         * has the key flag set.
         */
        public final static Property ThreadId = new Property(0, String.class, "threadId", false, "THREAD_ID");
        public final static Property StartPos = new Property(1, Integer.class, "startPos", false, "START_POS");
        public final static Property EndPos = new Property(2, Integer.class, "endPos", false, "END_POS");
        public final static Property CompeleteSize = new Property(3, Integer.class, "compeleteSize", false, "COMPELETE_SIZE");
        public final static Property DownloadUrl = new Property(4, String.class, "downloadUrl", false, "DOWNLOAD_URL");
    }

    public DownloadInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With true this yields "CREATE TABLE IF NOT EXISTS 'DOWNLOAD_INFO' (...)", which leaves
        // an existing table alone instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD_INFO' (" + //
                "'THREAD_ID' TEXT NOT NULL ," + // 0: threadId
                "'START_POS' INTEGER," + // 1: startPos
                "'END_POS' INTEGER," + // 2: endPos
                "'COMPELETE_SIZE' INTEGER," + // 3: compeleteSize
                "'DOWNLOAD_URL' TEXT);"); // 4: downloadUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DownloadInfo entity) {
        // The statement can be bound again for another entity, so bindings are cleared first; any
        // null field skipped below is then written as NULL rather than a value left from an
        // earlier entity.
        stmt.clearBindings();
        // threadId is bound with no null check, matching the NOT NULL column; Android's bindString
        // rejects null, so every entity must carry a threadId.
        stmt.bindString(1, entity.getThreadId());
 
        Integer startPos = entity.getStartPos();
        if (startPos != null) {
            stmt.bindLong(2, startPos);
        }
 
        Integer endPos = entity.getEndPos();
        if (endPos != null) {
            stmt.bindLong(3, endPos);
        }
 
        Integer compeleteSize = entity.getCompeleteSize();
        if (compeleteSize != null) {
            stmt.bindLong(4, compeleteSize);
        }
 
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(5, downloadUrl);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // No column is a key, so there is nothing to read; getKey and updateKeyAfterInsert
        // likewise return null.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public DownloadInfo readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, so with offset 0
        // threadId is column 0 and downloadUrl column 4. Nullable columns are checked with isNull
        // first so a NULL stays null instead of being read as a number.
        DownloadInfo entity = new DownloadInfo( //
            cursor.getString(offset + 0), // threadId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // startPos
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // endPos
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // compeleteSize
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // downloadUrl
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DownloadInfo entity, int offset) {
        // Fills an existing object in place with the same column positions as the constructor
        // path; threadId again has no isNull check because its column is NOT NULL.
        entity.setThreadId(cursor.getString(offset + 0));
        entity.setStartPos(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setEndPos(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setCompeleteSize(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDownloadUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(DownloadInfo entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    /** @inheritdoc */
    @Override
    public Void getKey(DownloadInfo entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
