/*
 * Maps O2obUser objects to rows of the O2OB_USER table through greenDAO's AbstractDao, keyed by
 * the app_name text column. The static createTable and dropTable build and remove the table.
 * bindValues writes an entity into an insert or update statement, and readKey and both readEntity
 * methods turn a cursor row back into a key or an entity. All of them agree on one column order:
 * for each field, the Properties ordinal, the DDL position and the cursor offset are the same
 * number, and the bind index is one more, so adding or moving a column means changing every one of
 * them together.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "O2OB_USER".
 */
public class O2obUserDao extends AbstractDao<O2obUser, String> {

    /**
     * This is the table name used in the DDL of createTable and dropTable.
     */
    public static final String TABLENAME = "O2OB_USER";

    /**
     * Properties of entity O2obUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, entity field name, whether it is the primary
         * key, and the column name. App_name is the only key, so rows are looked up, updated and
         * deleted by this text value.
         */
        public final static Property App_name = new Property(0, String.class, "app_name", true, "APP_NAME");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property Nickname = new Property(3, String.class, "nickname", false, "NICKNAME");
        public final static Property Usericon = new Property(4, String.class, "usericon", false, "USERICON");
        public final static Property Usertype = new Property(5, String.class, "usertype", false, "USERTYPE");
        public final static Property UserPass = new Property(6, String.class, "userPass", false, "USER_PASS");
        public final static Property DeviceToken = new Property(7, String.class, "deviceToken", false, "DEVICE_TOKEN");
        public final static Property ThirdPartyUsername = new Property(8, String.class, "thirdPartyUsername", false, "THIRD_PARTY_USERNAME");
        public final static Property ThirdPartyPassword = new Property(9, String.class, "thirdPartyPassword", false, "THIRD_PARTY_PASSWORD");
        public final static Property ThirdPartyUserType = new Property(10, String.class, "thirdPartyUserType", false, "THIRD_PARTY_USER_TYPE");
        public final static Property Telephone = new Property(11, String.class, "telephone", false, "TELEPHONE");
        public final static Property UserDescription = new Property(12, String.class, "userDescription", false, "USER_DESCRIPTION");
        public final static Property UserBindInfo = new Property(13, String.class, "userBindInfo", false, "USER_BIND_INFO");
        /**
         * Boolean fields map to INTEGER columns. bindValues stores true as 1 and false as 0, and
         * readEntity reads any non-zero value as true.
         */
        public final static Property MainAccountLoginStatus = new Property(14, Boolean.class, "mainAccountLoginStatus", false, "MAIN_ACCOUNT_LOGIN_STATUS");
        public final static Property LoginedFirst = new Property(15, Boolean.class, "loginedFirst", false, "LOGINED_FIRST");
        public final static Property IsLogined = new Property(16, Boolean.class, "isLogined", false, "IS_LOGINED");
        /**
         * The Integer is bound with bindLong and read back with getInt, so only values in the int
         * range come back unchanged.
         */
        public final static Property RemoteAppVersionCode = new Property(17, Integer.class, "remoteAppVersionCode", false, "REMOTE_APP_VERSION_CODE");
        public final static Property RemoteAppVersionName = new Property(18, String.class, "remoteAppVersionName", false, "REMOTE_APP_VERSION_NAME");
        public final static Property AppDownloadAddress = new Property(19, String.class, "appDownloadAddress", false, "APP_DOWNLOAD_ADDRESS");
    }

    /**
     * Built by the DaoSession with this table's DaoConfig. The DAO keeps no fields of its own, so
     * statement handling and caching live in AbstractDao.
     */
    public O2obUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps the clause apart from the table name. createTable(db, true)
        // yields "CREATE TABLE IF NOT EXISTS 'O2OB_USER' (", while false yields "CREATE TABLE
        // 'O2OB_USER' (" and fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite accepts the single-quoted names as identifiers here. APP_NAME is TEXT PRIMARY KEY
        // NOT NULL, so an insert whose app_name is null is rejected, and a second insert with the
        // same app_name conflicts with the first. Every other column allows NULL.
        db.execSQL("CREATE TABLE " + constraint + "'O2OB_USER' (" + //
                "'APP_NAME' TEXT PRIMARY KEY NOT NULL ," + // 0: app_name
                "'USERNAME' TEXT," + // 1: username
                "'PASSWORD' TEXT," + // 2: password
                "'NICKNAME' TEXT," + // 3: nickname
                "'USERICON' TEXT," + // 4: usericon
                "'USERTYPE' TEXT," + // 5: usertype
                "'USER_PASS' TEXT," + // 6: userPass
                "'DEVICE_TOKEN' TEXT," + // 7: deviceToken
                "'THIRD_PARTY_USERNAME' TEXT," + // 8: thirdPartyUsername
                "'THIRD_PARTY_PASSWORD' TEXT," + // 9: thirdPartyPassword
                "'THIRD_PARTY_USER_TYPE' TEXT," + // 10: thirdPartyUserType
                "'TELEPHONE' TEXT," + // 11: telephone
                "'USER_DESCRIPTION' TEXT," + // 12: userDescription
                "'USER_BIND_INFO' TEXT," + // 13: userBindInfo
                "'MAIN_ACCOUNT_LOGIN_STATUS' INTEGER," + // 14: mainAccountLoginStatus
                "'LOGINED_FIRST' INTEGER," + // 15: loginedFirst
                "'IS_LOGINED' INTEGER," + // 16: isLogined
                "'REMOTE_APP_VERSION_CODE' INTEGER," + // 17: remoteAppVersionCode
                "'REMOTE_APP_VERSION_NAME' TEXT," + // 18: remoteAppVersionName
                "'APP_DOWNLOAD_ADDRESS' TEXT);"); // 19: appDownloadAddress
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping removes the table together with all its rows; with ifExists false the statement
        // fails when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'O2OB_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, O2obUser entity) {
        // The statement object is reused across entities, and a null field is written by leaving
        // its slot unbound. Without clearing, that slot would keep the value bound for the
        // previous entity instead of becoming NULL.
        stmt.clearBindings();
 
        String app_name = entity.getApp_name();
        if (app_name != null) {
            // Bind indexes start at 1, so each field binds at its Property ordinal plus one:
            // app_name, ordinal 0, goes to slot 1, and appDownloadAddress, ordinal 19, goes to
            // slot 20.
            stmt.bindString(1, app_name);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(4, nickname);
        }
 
        String usericon = entity.getUsericon();
        if (usericon != null) {
            stmt.bindString(5, usericon);
        }
 
        String usertype = entity.getUsertype();
        if (usertype != null) {
            stmt.bindString(6, usertype);
        }
 
        String userPass = entity.getUserPass();
        if (userPass != null) {
            stmt.bindString(7, userPass);
        }
 
        String deviceToken = entity.getDeviceToken();
        if (deviceToken != null) {
            stmt.bindString(8, deviceToken);
        }
 
        String thirdPartyUsername = entity.getThirdPartyUsername();
        if (thirdPartyUsername != null) {
            stmt.bindString(9, thirdPartyUsername);
        }
 
        String thirdPartyPassword = entity.getThirdPartyPassword();
        if (thirdPartyPassword != null) {
            stmt.bindString(10, thirdPartyPassword);
        }
 
        String thirdPartyUserType = entity.getThirdPartyUserType();
        if (thirdPartyUserType != null) {
            stmt.bindString(11, thirdPartyUserType);
        }
 
        String telephone = entity.getTelephone();
        if (telephone != null) {
            stmt.bindString(12, telephone);
        }
 
        String userDescription = entity.getUserDescription();
        if (userDescription != null) {
            stmt.bindString(13, userDescription);
        }
 
        String userBindInfo = entity.getUserBindInfo();
        if (userBindInfo != null) {
            stmt.bindString(14, userBindInfo);
        }
 
        Boolean mainAccountLoginStatus = entity.getMainAccountLoginStatus();
        if (mainAccountLoginStatus != null) {
            // true becomes 1 and false becomes 0. A null Boolean is left unbound and stored as
            // NULL, which readEntity turns back into null rather than false.
            stmt.bindLong(15, mainAccountLoginStatus ? 1l: 0l);
        }
 
        Boolean loginedFirst = entity.getLoginedFirst();
        if (loginedFirst != null) {
            stmt.bindLong(16, loginedFirst ? 1l: 0l);
        }
 
        Boolean isLogined = entity.getIsLogined();
        if (isLogined != null) {
            stmt.bindLong(17, isLogined ? 1l: 0l);
        }
 
        Integer remoteAppVersionCode = entity.getRemoteAppVersionCode();
        if (remoteAppVersionCode != null) {
            // The Integer is unboxed and widened to long for binding; null stays unbound, as with
            // every other field.
            stmt.bindLong(18, remoteAppVersionCode);
        }
 
        String remoteAppVersionName = entity.getRemoteAppVersionName();
        if (remoteAppVersionName != null) {
            stmt.bindString(19, remoteAppVersionName);
        }
 
        String appDownloadAddress = entity.getAppDownloadAddress();
        if (appDownloadAddress != null) {
            stmt.bindString(20, appDownloadAddress);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column. offset is where this table's columns start in the cursor: 0
        // for a plain query, larger when the row is joined with other tables. A NULL key comes
        // back as null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public O2obUser readEntity(Cursor cursor, int offset) {
        // Each argument reads the column at offset plus the field's ordinal and checks isNull
        // first, because getShort and getInt would turn NULL into 0 and so into false or 0. The
        // arguments must stay in the order of O2obUser's constructor, which here follows the
        // column order.
        O2obUser entity = new O2obUser( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // app_name
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nickname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // usericon
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // usertype
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // userPass
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deviceToken
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // thirdPartyUsername
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // thirdPartyPassword
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // thirdPartyUserType
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // telephone
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // userDescription
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // userBindInfo
            cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0, // mainAccountLoginStatus
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // loginedFirst
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isLogined
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // remoteAppVersionCode
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // remoteAppVersionName
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19) // appDownloadAddress
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, O2obUser entity, int offset) {
        // Fills an entity the caller already holds, as when it is refreshed from the database.
        // Every field is overwritten, with null wherever the column is NULL.
        entity.setApp_name(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNickname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsericon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUsertype(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserPass(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeviceToken(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setThirdPartyUsername(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setThirdPartyPassword(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setThirdPartyUserType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTelephone(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUserDescription(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUserBindInfo(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        // getShort(...) != 0 maps 0 to false and any other stored number, such as 1 or 2, to true.
        entity.setMainAccountLoginStatus(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setLoginedFirst(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setIsLogined(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setRemoteAppVersionCode(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setRemoteAppVersionName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setAppDownloadAddress(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
     }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(O2obUser entity, long rowId) {
        // The key is the app_name the entity already carries, so the SQLite rowId passed in is
        // ignored and the entity is left unchanged.
        return entity.getApp_name();
    }

    /** @inheritdoc */
    @Override
    public String getKey(O2obUser entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getApp_name();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update existing rows and refresh entities through the
        // in-place readEntity.
        return true;
    }
    
}
