/*
 * Maps Pet objects to the PET table through greenDAO's AbstractDao, keyed by a Long id in the _id
 * column. createTable and dropTable manage the table. bindValues writes a Pet into an insert or
 * update statement, and readKey and the two readEntity methods rebuild it from a cursor. All of
 * them use one column order, in which the Properties ordinal equals the cursor offset and is one
 * less than the bind index. When a Pet is inserted without an id, SQLite assigns the key, and
 * updateKeyAfterInsert copies it back onto the entity.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.Pet;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PET".
 */
public class PetDao extends AbstractDao<Pet, Long> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "PET";

    /**
     * Properties of entity Pet.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The _id column is INTEGER PRIMARY KEY, which in SQLite makes it the rowid itself. It is
         * the only key of the table.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceName = new Property(1, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property Birthday = new Property(2, String.class, "birthday", false, "BIRTHDAY");
        public final static Property Species = new Property(3, String.class, "species", false, "SPECIES");
        public final static Property Varieties = new Property(4, String.class, "varieties", false, "VARIETIES");
        public final static Property Gender = new Property(5, String.class, "gender", false, "GENDER");
        public final static Property Introduction = new Property(6, String.class, "introduction", false, "INTRODUCTION");
        public final static Property DeviceIdentifer = new Property(7, Long.class, "deviceIdentifer", false, "DEVICE_IDENTIFER");
    }

    public PetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The key column is not declared NOT NULL, so a row inserted with a null id gets the next
        // rowid from SQLite. createTable(db, false) fails if PET already exists.
        db.execSQL("CREATE TABLE " + constraint + "'PET' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DEVICE_NAME' TEXT," + // 1: deviceName
                "'BIRTHDAY' TEXT," + // 2: birthday
                "'SPECIES' TEXT," + // 3: species
                "'VARIETIES' TEXT," + // 4: varieties
                "'GENDER' TEXT," + // 5: gender
                "'INTRODUCTION' TEXT," + // 6: introduction
                "'DEVICE_IDENTIFER' INTEGER);"); // 7: deviceIdentifer
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PET'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Pet entity) {
        // Clearing the reused statement first makes every field left unbound below NULL instead of
        // the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so the insert supplies NULL for _id and SQLite
            // picks the rowid. A set id, such as 7, is written as the rowid itself.
            stmt.bindLong(1, id);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(2, deviceName);
        }
 
        String birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindString(3, birthday);
        }
 
        String species = entity.getSpecies();
        if (species != null) {
            stmt.bindString(4, species);
        }
 
        String varieties = entity.getVarieties();
        if (varieties != null) {
            stmt.bindString(5, varieties);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(6, gender);
        }
 
        String introduction = entity.getIntroduction();
        if (introduction != null) {
            stmt.bindString(7, introduction);
        }
 
        Long deviceIdentifer = entity.getDeviceIdentifer();
        if (deviceIdentifer != null) {
            stmt.bindLong(8, deviceIdentifer);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id at offset, where this table's columns begin in the cursor. NULL becomes
        // null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Pet readEntity(Cursor cursor, int offset) {
        Pet entity = new Pet( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // birthday
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // species
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // varieties
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // gender
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // introduction
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // deviceIdentifer
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Pet entity, int offset) {
        // Overwrites every field of the given Pet with the row's values, the id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBirthday(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSpecies(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVarieties(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGender(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIntroduction(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeviceIdentifer(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Pet entity, long rowId) {
        // Because _id aliases the rowid, the rowId returned by the insert is the id. For example,
        // inserting a Pet with a null id into a table whose highest id is 4 normally gives rowId
        // 5, which is stored on the entity and returned as its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Pet entity) {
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
