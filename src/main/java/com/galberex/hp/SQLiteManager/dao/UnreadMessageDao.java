/*
 * Maps UnreadMessage objects to the UNREAD_MESSAGE table through greenDAO's AbstractDao, keyed by
 * a text id that the caller must set before inserting. All four columns are TEXT, unread_count
 * included, so a count is stored and read back as a string. bindValues, readKey and the readEntity
 * methods share one order, in which the Properties ordinal equals the cursor offset and is one
 * less than the bind index.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.UnreadMessage;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "UNREAD_MESSAGE".
 */
public class UnreadMessageDao extends AbstractDao<UnreadMessage, String> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "UNREAD_MESSAGE";

    /**
     * Properties of entity UnreadMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * ID is the only key column; lookups, updates and deletes go by this string.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Msg_type = new Property(2, String.class, "msg_type", false, "MSG_TYPE");
        /**
         * The count is a String property over a TEXT column, so ordering by it in a query compares
         * text: "10" sorts before "9".
         */
        public final static Property Unread_count = new Property(3, String.class, "unread_count", false, "UNREAD_COUNT");
    }

    public UnreadMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is TEXT PRIMARY KEY NOT NULL, so an insert with a null id is rejected and the same id
        // cannot be inserted twice.
        db.execSQL("CREATE TABLE " + constraint + "'UNREAD_MESSAGE' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'USERNAME' TEXT," + // 1: username
                "'MSG_TYPE' TEXT," + // 2: msg_type
                "'UNREAD_COUNT' TEXT);"); // 3: unread_count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'UNREAD_MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UnreadMessage entity) {
        // Clearing the reused statement first makes each null field below NULL rather than a value
        // left over from the previous entity.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }
 
        String msg_type = entity.getMsg_type();
        if (msg_type != null) {
            stmt.bindString(3, msg_type);
        }
 
        String unread_count = entity.getUnread_count();
        if (unread_count != null) {
            stmt.bindString(4, unread_count);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // NULL in the key column comes back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UnreadMessage readEntity(Cursor cursor, int offset) {
        UnreadMessage entity = new UnreadMessage( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msg_type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // unread_count
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UnreadMessage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsg_type(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUnread_count(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(UnreadMessage entity, long rowId) {
        // The key is the id the entity already holds, so rowId is ignored and the entity is left
        // unchanged.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(UnreadMessage entity) {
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
