/*
 * Maps Message objects to rows of an eleven-column table keyed by an auto-incremented _id, so that
 * greenDAO's AbstractDao can drive reads and writes. Each field's Properties ordinal fixes both
 * its cursor column (offset plus ordinal) and its one-based bind index (ordinal plus one). The
 * create statement, bindValues and both readEntity methods repeat the same order, so a column that
 * is added or moved must change in all of them. Apart from the id, every field is stored as TEXT,
 * msg_read included. After an insert, updateKeyAfterInsert writes SQLite's row id back into the
 * entity.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.Message;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id, stored in column _id, is the only property with the key flag; the other ten are
         * plain text columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Msg_id = new Property(1, String.class, "msg_id", false, "MSG_ID");
        public final static Property Msg_name = new Property(2, String.class, "msg_name", false, "MSG_NAME");
        public final static Property Msg_date = new Property(3, String.class, "msg_date", false, "MSG_DATE");
        public final static Property Msg_details = new Property(4, String.class, "msg_details", false, "MSG_DETAILS");
        public final static Property Msg_full_date = new Property(5, String.class, "msg_full_date", false, "MSG_FULL_DATE");
        public final static Property Msg_type = new Property(6, String.class, "msg_type", false, "MSG_TYPE");
        /**
         * Msg_read is a String property in a TEXT column, so whatever read marker callers use is
         * kept as text, not as a number or boolean.
         */
        public final static Property Msg_read = new Property(7, String.class, "msg_read", false, "MSG_READ");
        public final static Property Msg_account = new Property(8, String.class, "msg_account", false, "MSG_ACCOUNT");
        public final static Property Msg_from_user = new Property(9, String.class, "msg_from_user", false, "MSG_FROM_USER");
        public final static Property Msg_sharing_user = new Property(10, String.class, "msg_sharing_user", false, "MSG_SHARING_USER");
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true this yields "CREATE TABLE IF NOT EXISTS 'MESSAGE' (...)" and
        // leaves an existing table untouched. The eleven columns are listed in ordinal order, 0
        // through 10.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MSG_ID' TEXT," + // 1: msg_id
                "'MSG_NAME' TEXT," + // 2: msg_name
                "'MSG_DATE' TEXT," + // 3: msg_date
                "'MSG_DETAILS' TEXT," + // 4: msg_details
                "'MSG_FULL_DATE' TEXT," + // 5: msg_full_date
                "'MSG_TYPE' TEXT," + // 6: msg_type
                "'MSG_READ' TEXT," + // 7: msg_read
                "'MSG_ACCOUNT' TEXT," + // 8: msg_account
                "'MSG_FROM_USER' TEXT," + // 9: msg_from_user
                "'MSG_SHARING_USER' TEXT);"); // 10: msg_sharing_user
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clearing first makes each field skipped below for being null go in as NULL instead of a
        // value left from an earlier bind.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite assigns the next row id on insert; a non-null id
        // is written as given.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindString(2, msg_id);
        }
 
        String msg_name = entity.getMsg_name();
        if (msg_name != null) {
            stmt.bindString(3, msg_name);
        }
 
        String msg_date = entity.getMsg_date();
        if (msg_date != null) {
            stmt.bindString(4, msg_date);
        }
 
        String msg_details = entity.getMsg_details();
        if (msg_details != null) {
            stmt.bindString(5, msg_details);
        }
 
        String msg_full_date = entity.getMsg_full_date();
        if (msg_full_date != null) {
            stmt.bindString(6, msg_full_date);
        }
 
        String msg_type = entity.getMsg_type();
        if (msg_type != null) {
            stmt.bindString(7, msg_type);
        }
 
        String msg_read = entity.getMsg_read();
        if (msg_read != null) {
            stmt.bindString(8, msg_read);
        }
 
        String msg_account = entity.getMsg_account();
        if (msg_account != null) {
            stmt.bindString(9, msg_account);
        }
 
        String msg_from_user = entity.getMsg_from_user();
        if (msg_from_user != null) {
            stmt.bindString(10, msg_from_user);
        }
 
        String msg_sharing_user = entity.getMsg_sharing_user();
        if (msg_sharing_user != null) {
            // The last field, msg_sharing_user, has ordinal 10 and therefore bind index 11.
            stmt.bindString(11, msg_sharing_user);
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
    public Message readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull, so NULL comes back as null; with offset 0,
        // msg_sharing_user is read from column 10.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // msg_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msg_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // msg_date
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // msg_details
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msg_full_date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // msg_type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // msg_read
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // msg_account
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // msg_from_user
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // msg_sharing_user
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refreshes an existing Message in place using the same positions, overwriting every field
        // including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMsg_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsg_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsg_date(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMsg_details(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsg_full_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsg_type(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMsg_read(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsg_account(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMsg_from_user(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMsg_sharing_user(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // E.g. an insert that returns row id 12 sets the entity's id to 12 and returns 12 as its
        // key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null entity yields a null key rather than an exception.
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
