/*
 * Maps Device objects to rows of the SQLite table DEVICE and back, as a greenDAO AbstractDao keyed
 * by the text column DEVICE_CLIENT_ID. The static createTable and dropTable methods build and
 * remove the table. bindValues writes an entity's fifty fields into a prepared statement, and
 * readKey plus the two readEntity methods rebuild the key or a whole entity from a cursor row.
 * Every part relies on one column order: Properties ordinals, the CREATE TABLE column list, cursor
 * offsets (ordinal plus offset) and statement parameter indexes (ordinal plus one) must stay in
 * step, so adding or moving a column means changing all of them together. The DaoSession given to
 * the constructor is kept and handed to each entity that the base class attaches.
 */
package com.galberex.hp.SQLiteManager.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galberex.hp.SQLiteManager.model.Device;
import com.galberex.hp.db.DaoSession;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DEVICE".
 */
public class DeviceDao extends AbstractDao<Device, String> {

    /**
     * Name of the mapped table; createTable and dropTable spell the name 'DEVICE' out literally
     * instead of using this constant, so a rename has to change all three places.
     */
    public static final String TABLENAME = "DEVICE";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes an ordinal, a Java type, the entity field name, a primary-key flag
         * and the column name. The ordinal is the column's position in the table and in every row
         * this DAO reads, so deviceId at ordinal 0 is read from offset + 0 and bound to statement
         * parameter 1.
         */
        public final static Property DeviceId = new Property(0, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property DeviceServerId = new Property(1, String.class, "deviceServerId", false, "DEVICE_SERVER_ID");
        /**
         * The only property flagged as primary key. Its String type is why the DAO is declared
         * with String as its key type, and its ordinal 2 is why readKey reads offset + 2.
         */
        public final static Property DeviceClientId = new Property(2, String.class, "deviceClientId", true, "DEVICE_CLIENT_ID");
        public final static Property AdminUserStyle = new Property(3, String.class, "adminUserStyle", false, "ADMIN_USER_STYLE");
        public final static Property DeviceDdns = new Property(4, String.class, "deviceDdns", false, "DEVICE_DDNS");
        public final static Property DeviceName = new Property(5, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property DeviceIcon = new Property(6, String.class, "deviceIcon", false, "DEVICE_ICON");
        public final static Property DeviceUser = new Property(7, String.class, "deviceUser", false, "DEVICE_USER");
        public final static Property DeviceType = new Property(8, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DeviceIntroduce = new Property(9, String.class, "deviceIntroduce", false, "DEVICE_INTRODUCE");
        public final static Property DeviceVersionName = new Property(10, String.class, "deviceVersionName", false, "DEVICE_VERSION_NAME");
        public final static Property DeviceRemoteVersionName = new Property(11, String.class, "deviceRemoteVersionName", false, "DEVICE_REMOTE_VERSION_NAME");
        public final static Property DeviceIpAddress = new Property(12, String.class, "deviceIpAddress", false, "DEVICE_IP_ADDRESS");
        public final static Property DeviceMacAddress = new Property(13, String.class, "deviceMacAddress", false, "DEVICE_MAC_ADDRESS");
        public final static Property DeviceSerialNumber = new Property(14, String.class, "deviceSerialNumber", false, "DEVICE_SERIAL_NUMBER");
        public final static Property DeviceFirmwareVersion = new Property(15, String.class, "deviceFirmwareVersion", false, "DEVICE_FIRMWARE_VERSION");
        public final static Property DeviceModel = new Property(16, String.class, "deviceModel", false, "DEVICE_MODEL");
        public final static Property DeviceLawInfo = new Property(17, String.class, "deviceLawInfo", false, "DEVICE_LAW_INFO");
        public final static Property DeviceDoodlePicture = new Property(18, String.class, "deviceDoodlePicture", false, "DEVICE_DOODLE_PICTURE");
        public final static Property DeviceTimeCity = new Property(19, String.class, "deviceTimeCity", false, "DEVICE_TIME_CITY");
        /**
         * Ordinals 20 to 26 are Integer fields in INTEGER columns; bindValues writes them with
         * bindLong and the readers read them back with getInt.
         */
        public final static Property DeviceVersionCode = new Property(20, Integer.class, "deviceVersionCode", false, "DEVICE_VERSION_CODE");
        public final static Property DeviceRemoteVersionCode = new Property(21, Integer.class, "deviceRemoteVersionCode", false, "DEVICE_REMOTE_VERSION_CODE");
        public final static Property DeviceState = new Property(22, Integer.class, "deviceState", false, "DEVICE_STATE");
        public final static Property DeviceAudioType = new Property(23, Integer.class, "deviceAudioType", false, "DEVICE_AUDIO_TYPE");
        public final static Property DeviceAudioVolume = new Property(24, Integer.class, "deviceAudioVolume", false, "DEVICE_AUDIO_VOLUME");
        public final static Property DeviceLed6Status = new Property(25, Integer.class, "deviceLed6Status", false, "DEVICE_LED6_STATUS");
        public final static Property DeviceAudioStatus = new Property(26, Integer.class, "deviceAudioStatus", false, "DEVICE_AUDIO_STATUS");
        /**
         * Ordinals 27 to 38 are Boolean fields with no SQLite type of their own: they are kept in
         * INTEGER columns as 1 or 0, and reading turns any non-zero value into true.
         */
        public final static Property IsSelectedCheckbox = new Property(27, Boolean.class, "isSelectedCheckbox", false, "IS_SELECTED_CHECKBOX");
        public final static Property IsRequestingVersion = new Property(28, Boolean.class, "isRequestingVersion", false, "IS_REQUESTING_VERSION");
        public final static Property IsUpdatingVersion = new Property(29, Boolean.class, "isUpdatingVersion", false, "IS_UPDATING_VERSION");
        public final static Property IsRenewableStatus = new Property(30, Boolean.class, "isRenewableStatus", false, "IS_RENEWABLE_STATUS");
        public final static Property IsNeedUpdateApp = new Property(31, Boolean.class, "isNeedUpdateApp", false, "IS_NEED_UPDATE_APP");
        public final static Property IsNeedUpdateFirmware = new Property(32, Boolean.class, "isNeedUpdateFirmware", false, "IS_NEED_UPDATE_FIRMWARE");
        public final static Property IsRebootingDevice = new Property(33, Boolean.class, "isRebootingDevice", false, "IS_REBOOTING_DEVICE");
        public final static Property OpenStatus = new Property(34, Boolean.class, "OpenStatus", false, "OPEN_STATUS");
        public final static Property VideoPermission = new Property(35, Boolean.class, "VideoPermission", false, "VIDEO_PERMISSION");
        public final static Property FeedPermission = new Property(36, Boolean.class, "FeedPermission", false, "FEED_PERMISSION");
        public final static Property CallPermission = new Property(37, Boolean.class, "CallPermission", false, "CALL_PERMISSION");
        public final static Property PhotoPermission = new Property(38, Boolean.class, "PhotoPermission", false, "PHOTO_PERMISSION");
        /**
         * Ordinals 39 to 45 return to String fields in TEXT columns, bound at parameters 40 to 46.
         */
        public final static Property LastFeedingTime = new Property(39, String.class, "lastFeedingTime", false, "LAST_FEEDING_TIME");
        public final static Property NextFeedingTime = new Property(40, String.class, "nextFeedingTime", false, "NEXT_FEEDING_TIME");
        public final static Property LastFeedingCopies = new Property(41, String.class, "lastFeedingCopies", false, "LAST_FEEDING_COPIES");
        public final static Property NextFeedingCopies = new Property(42, String.class, "nextFeedingCopies", false, "NEXT_FEEDING_COPIES");
        public final static Property CaptureLastFrameTime = new Property(43, String.class, "captureLastFrameTime", false, "CAPTURE_LAST_FRAME_TIME");
        public final static Property DeviceAlbumIcon = new Property(44, String.class, "deviceAlbumIcon", false, "DEVICE_ALBUM_ICON");
        public final static Property StopVideoTime = new Property(45, String.class, "stopVideoTime", false, "STOP_VIDEO_TIME");
        /**
         * Ordinals 46 to 48 are Integer fields again, handled like ordinals 20 to 26.
         */
        public final static Property WeightSensorStatus = new Property(46, Integer.class, "weightSensorStatus", false, "WEIGHT_SENSOR_STATUS");
        public final static Property IndicateLightStatus = new Property(47, Integer.class, "indicateLightStatus", false, "INDICATE_LIGHT_STATUS");
        public final static Property LeftFood = new Property(48, Integer.class, "leftFood", false, "LEFT_FOOD");
        /**
         * The last column and the only Long field; it is bound with bindLong and read with
         * getLong, so it keeps the full 64-bit range.
         */
        public final static Property DeviceIdentifer = new Property(49, Long.class, "deviceIdentifer", false, "DEVICE_IDENTIFER");
    }

    /**
     * Session kept so that attachEntity can hand it to each attached entity; the base class
     * receives the same object through the constructor's super call.
     */
    private DaoSession daoSession;

    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'DEVICE' (...),
        // which does nothing when the table is already there; with false a second call throws
        // because the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order, 0 to 49, which is the order readEntity's offsets
        // assume. Only DEVICE_CLIENT_ID is NOT NULL; every other column accepts NULL, which is how
        // bindValues and the readers represent a null field. Boolean fields get INTEGER columns
        // because SQLite has no boolean type.
        db.execSQL("CREATE TABLE " + constraint + "'DEVICE' (" + //
                "'DEVICE_ID' TEXT," + // 0: deviceId
                "'DEVICE_SERVER_ID' TEXT," + // 1: deviceServerId
                "'DEVICE_CLIENT_ID' TEXT PRIMARY KEY NOT NULL ," + // 2: deviceClientId
                "'ADMIN_USER_STYLE' TEXT," + // 3: adminUserStyle
                "'DEVICE_DDNS' TEXT," + // 4: deviceDdns
                "'DEVICE_NAME' TEXT," + // 5: deviceName
                "'DEVICE_ICON' TEXT," + // 6: deviceIcon
                "'DEVICE_USER' TEXT," + // 7: deviceUser
                "'DEVICE_TYPE' TEXT," + // 8: deviceType
                "'DEVICE_INTRODUCE' TEXT," + // 9: deviceIntroduce
                "'DEVICE_VERSION_NAME' TEXT," + // 10: deviceVersionName
                "'DEVICE_REMOTE_VERSION_NAME' TEXT," + // 11: deviceRemoteVersionName
                "'DEVICE_IP_ADDRESS' TEXT," + // 12: deviceIpAddress
                "'DEVICE_MAC_ADDRESS' TEXT," + // 13: deviceMacAddress
                "'DEVICE_SERIAL_NUMBER' TEXT," + // 14: deviceSerialNumber
                "'DEVICE_FIRMWARE_VERSION' TEXT," + // 15: deviceFirmwareVersion
                "'DEVICE_MODEL' TEXT," + // 16: deviceModel
                "'DEVICE_LAW_INFO' TEXT," + // 17: deviceLawInfo
                "'DEVICE_DOODLE_PICTURE' TEXT," + // 18: deviceDoodlePicture
                "'DEVICE_TIME_CITY' TEXT," + // 19: deviceTimeCity
                "'DEVICE_VERSION_CODE' INTEGER," + // 20: deviceVersionCode
                "'DEVICE_REMOTE_VERSION_CODE' INTEGER," + // 21: deviceRemoteVersionCode
                "'DEVICE_STATE' INTEGER," + // 22: deviceState
                "'DEVICE_AUDIO_TYPE' INTEGER," + // 23: deviceAudioType
                "'DEVICE_AUDIO_VOLUME' INTEGER," + // 24: deviceAudioVolume
                "'DEVICE_LED6_STATUS' INTEGER," + // 25: deviceLed6Status
                "'DEVICE_AUDIO_STATUS' INTEGER," + // 26: deviceAudioStatus
                "'IS_SELECTED_CHECKBOX' INTEGER," + // 27: isSelectedCheckbox
                "'IS_REQUESTING_VERSION' INTEGER," + // 28: isRequestingVersion
                "'IS_UPDATING_VERSION' INTEGER," + // 29: isUpdatingVersion
                "'IS_RENEWABLE_STATUS' INTEGER," + // 30: isRenewableStatus
                "'IS_NEED_UPDATE_APP' INTEGER," + // 31: isNeedUpdateApp
                "'IS_NEED_UPDATE_FIRMWARE' INTEGER," + // 32: isNeedUpdateFirmware
                "'IS_REBOOTING_DEVICE' INTEGER," + // 33: isRebootingDevice
                "'OPEN_STATUS' INTEGER," + // 34: OpenStatus
                "'VIDEO_PERMISSION' INTEGER," + // 35: VideoPermission
                "'FEED_PERMISSION' INTEGER," + // 36: FeedPermission
                "'CALL_PERMISSION' INTEGER," + // 37: CallPermission
                "'PHOTO_PERMISSION' INTEGER," + // 38: PhotoPermission
                "'LAST_FEEDING_TIME' TEXT," + // 39: lastFeedingTime
                "'NEXT_FEEDING_TIME' TEXT," + // 40: nextFeedingTime
                "'LAST_FEEDING_COPIES' TEXT," + // 41: lastFeedingCopies
                "'NEXT_FEEDING_COPIES' TEXT," + // 42: nextFeedingCopies
                "'CAPTURE_LAST_FRAME_TIME' TEXT," + // 43: captureLastFrameTime
                "'DEVICE_ALBUM_ICON' TEXT," + // 44: deviceAlbumIcon
                "'STOP_VIDEO_TIME' TEXT," + // 45: stopVideoTime
                "'WEIGHT_SENSOR_STATUS' INTEGER," + // 46: weightSensorStatus
                "'INDICATE_LIGHT_STATUS' INTEGER," + // 47: indicateLightStatus
                "'LEFT_FOOD' INTEGER," + // 48: leftFood
                "'DEVICE_IDENTIFER' INTEGER);"); // 49: deviceIdentifer
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does nothing; with false it
        // throws. Dropping removes every stored device row along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DEVICE'";
        db.execSQL(sql);
    }

    /**
     * Fills parameters 1 to 50 from the entity in ordinal order, each parameter index being the
     * ordinal plus one because SQLite counts parameters from 1. A field that is null is not bound
     * at all, so its column receives NULL.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // Clearing first resets every parameter to NULL, so when the same statement is used again
        // for another entity, a field that is null now does not keep the value that was bound for
        // the previous entity.
        stmt.clearBindings();
 
        // For example, a deviceId of "A1" is bound to parameter 1 and lands in DEVICE_ID; a null
        // deviceId skips the bind and leaves the cleared NULL in place.
        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(1, deviceId);
        }
 
        String deviceServerId = entity.getDeviceServerId();
        if (deviceServerId != null) {
            stmt.bindString(2, deviceServerId);
        }
 
        // Parameter 3 is the primary key. If deviceClientId is null it stays NULL, and the NOT
        // NULL primary key then makes an insert fail with a constraint error instead of storing a
        // keyless row.
        String deviceClientId = entity.getDeviceClientId();
        if (deviceClientId != null) {
            stmt.bindString(3, deviceClientId);
        }
 
        String adminUserStyle = entity.getAdminUserStyle();
        if (adminUserStyle != null) {
            stmt.bindString(4, adminUserStyle);
        }
 
        String deviceDdns = entity.getDeviceDdns();
        if (deviceDdns != null) {
            stmt.bindString(5, deviceDdns);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(6, deviceName);
        }
 
        String deviceIcon = entity.getDeviceIcon();
        if (deviceIcon != null) {
            stmt.bindString(7, deviceIcon);
        }
 
        String deviceUser = entity.getDeviceUser();
        if (deviceUser != null) {
            stmt.bindString(8, deviceUser);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(9, deviceType);
        }
 
        String deviceIntroduce = entity.getDeviceIntroduce();
        if (deviceIntroduce != null) {
            stmt.bindString(10, deviceIntroduce);
        }
 
        String deviceVersionName = entity.getDeviceVersionName();
        if (deviceVersionName != null) {
            stmt.bindString(11, deviceVersionName);
        }
 
        String deviceRemoteVersionName = entity.getDeviceRemoteVersionName();
        if (deviceRemoteVersionName != null) {
            stmt.bindString(12, deviceRemoteVersionName);
        }
 
        String deviceIpAddress = entity.getDeviceIpAddress();
        if (deviceIpAddress != null) {
            stmt.bindString(13, deviceIpAddress);
        }
 
        String deviceMacAddress = entity.getDeviceMacAddress();
        if (deviceMacAddress != null) {
            stmt.bindString(14, deviceMacAddress);
        }
 
        String deviceSerialNumber = entity.getDeviceSerialNumber();
        if (deviceSerialNumber != null) {
            stmt.bindString(15, deviceSerialNumber);
        }
 
        String deviceFirmwareVersion = entity.getDeviceFirmwareVersion();
        if (deviceFirmwareVersion != null) {
            stmt.bindString(16, deviceFirmwareVersion);
        }
 
        String deviceModel = entity.getDeviceModel();
        if (deviceModel != null) {
            stmt.bindString(17, deviceModel);
        }
 
        String deviceLawInfo = entity.getDeviceLawInfo();
        if (deviceLawInfo != null) {
            stmt.bindString(18, deviceLawInfo);
        }
 
        String deviceDoodlePicture = entity.getDeviceDoodlePicture();
        if (deviceDoodlePicture != null) {
            stmt.bindString(19, deviceDoodlePicture);
        }
 
        String deviceTimeCity = entity.getDeviceTimeCity();
        if (deviceTimeCity != null) {
            stmt.bindString(20, deviceTimeCity);
        }
 
        // The Integer is unboxed and widened to long for bindLong; a version code of 7 is bound as
        // 7L at parameter 21, which is ordinal 20 plus one.
        Integer deviceVersionCode = entity.getDeviceVersionCode();
        if (deviceVersionCode != null) {
            stmt.bindLong(21, deviceVersionCode);
        }
 
        Integer deviceRemoteVersionCode = entity.getDeviceRemoteVersionCode();
        if (deviceRemoteVersionCode != null) {
            stmt.bindLong(22, deviceRemoteVersionCode);
        }
 
        Integer deviceState = entity.getDeviceState();
        if (deviceState != null) {
            stmt.bindLong(23, deviceState);
        }
 
        Integer deviceAudioType = entity.getDeviceAudioType();
        if (deviceAudioType != null) {
            stmt.bindLong(24, deviceAudioType);
        }
 
        Integer deviceAudioVolume = entity.getDeviceAudioVolume();
        if (deviceAudioVolume != null) {
            stmt.bindLong(25, deviceAudioVolume);
        }
 
        Integer deviceLed6Status = entity.getDeviceLed6Status();
        if (deviceLed6Status != null) {
            stmt.bindLong(26, deviceLed6Status);
        }
 
        Integer deviceAudioStatus = entity.getDeviceAudioStatus();
        if (deviceAudioStatus != null) {
            stmt.bindLong(27, deviceAudioStatus);
        }
 
        // A true value binds 1L and a false value 0L, while null leaves the parameter NULL.
        // readEntity maps these back to true, false and null, so all three states survive a write
        // and a read.
        Boolean isSelectedCheckbox = entity.getIsSelectedCheckbox();
        if (isSelectedCheckbox != null) {
            stmt.bindLong(28, isSelectedCheckbox ? 1L: 0L);
        }
 
        Boolean isRequestingVersion = entity.getIsRequestingVersion();
        if (isRequestingVersion != null) {
            stmt.bindLong(29, isRequestingVersion ? 1L: 0L);
        }
 
        Boolean isUpdatingVersion = entity.getIsUpdatingVersion();
        if (isUpdatingVersion != null) {
            stmt.bindLong(30, isUpdatingVersion ? 1L: 0L);
        }
 
        Boolean isRenewableStatus = entity.getIsRenewableStatus();
        if (isRenewableStatus != null) {
            stmt.bindLong(31, isRenewableStatus ? 1L: 0L);
        }
 
        Boolean isNeedUpdateApp = entity.getIsNeedUpdateApp();
        if (isNeedUpdateApp != null) {
            stmt.bindLong(32, isNeedUpdateApp ? 1L: 0L);
        }
 
        Boolean isNeedUpdateFirmware = entity.getIsNeedUpdateFirmware();
        if (isNeedUpdateFirmware != null) {
            stmt.bindLong(33, isNeedUpdateFirmware ? 1L: 0L);
        }
 
        Boolean isRebootingDevice = entity.getIsRebootingDevice();
        if (isRebootingDevice != null) {
            stmt.bindLong(34, isRebootingDevice ? 1L: 0L);
        }
 
        // The local variable keeps the capitalised field name OpenStatus; its value is bound at
        // parameter 35, matching ordinal 34.
        Boolean OpenStatus = entity.getOpenStatus();
        if (OpenStatus != null) {
            stmt.bindLong(35, OpenStatus ? 1L: 0L);
        }
 
        Boolean VideoPermission = entity.getVideoPermission();
        if (VideoPermission != null) {
            stmt.bindLong(36, VideoPermission ? 1L: 0L);
        }
 
        Boolean FeedPermission = entity.getFeedPermission();
        if (FeedPermission != null) {
            stmt.bindLong(37, FeedPermission ? 1L: 0L);
        }
 
        Boolean CallPermission = entity.getCallPermission();
        if (CallPermission != null) {
            stmt.bindLong(38, CallPermission ? 1L: 0L);
        }
 
        Boolean PhotoPermission = entity.getPhotoPermission();
        if (PhotoPermission != null) {
            stmt.bindLong(39, PhotoPermission ? 1L: 0L);
        }
 
        // Parameters 40 to 46 are TEXT again and are bound as strings in the same way as
        // parameters 1 to 20.
        String lastFeedingTime = entity.getLastFeedingTime();
        if (lastFeedingTime != null) {
            stmt.bindString(40, lastFeedingTime);
        }
 
        String nextFeedingTime = entity.getNextFeedingTime();
        if (nextFeedingTime != null) {
            stmt.bindString(41, nextFeedingTime);
        }
 
        String lastFeedingCopies = entity.getLastFeedingCopies();
        if (lastFeedingCopies != null) {
            stmt.bindString(42, lastFeedingCopies);
        }
 
        String nextFeedingCopies = entity.getNextFeedingCopies();
        if (nextFeedingCopies != null) {
            stmt.bindString(43, nextFeedingCopies);
        }
 
        String captureLastFrameTime = entity.getCaptureLastFrameTime();
        if (captureLastFrameTime != null) {
            stmt.bindString(44, captureLastFrameTime);
        }
 
        String deviceAlbumIcon = entity.getDeviceAlbumIcon();
        if (deviceAlbumIcon != null) {
            stmt.bindString(45, deviceAlbumIcon);
        }
 
        String stopVideoTime = entity.getStopVideoTime();
        if (stopVideoTime != null) {
            stmt.bindString(46, stopVideoTime);
        }
 
        // Parameters 47 to 49 are Integer fields bound with bindLong, like parameters 21 to 27.
        Integer weightSensorStatus = entity.getWeightSensorStatus();
        if (weightSensorStatus != null) {
            stmt.bindLong(47, weightSensorStatus);
        }
 
        Integer indicateLightStatus = entity.getIndicateLightStatus();
        if (indicateLightStatus != null) {
            stmt.bindLong(48, indicateLightStatus);
        }
 
        Integer leftFood = entity.getLeftFood();
        if (leftFood != null) {
            stmt.bindLong(49, leftFood);
        }
 
        // The last bind uses parameter 50 for ordinal 49, so the statement must carry fifty
        // parameters, one per column, for this index to exist.
        Long deviceIdentifer = entity.getDeviceIdentifer();
        if (deviceIdentifer != null) {
            stmt.bindLong(50, deviceIdentifer);
        }
    }

    @Override
    protected void attachEntity(Device entity) {
        super.attachEntity(entity);
        // Gives the entity the same session this DAO was built with, so code inside Device can
        // reach the session without a separate lookup.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits in the third column, so with offset 0 it is read from column 2 and with
        // offset 5 from column 7. A NULL in that column yields null rather than a string.
        return cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }    

    /** @inheritdoc */
    @Override
    public Device readEntity(Cursor cursor, int offset) {
        // Builds a new Device by passing all fifty column values positionally to its constructor
        // in ordinal order. Each argument is null when its column is NULL, and otherwise the
        // string, int or long value, or for booleans getShort(...) != 0. The offset shifts every
        // index together: with offset 10, deviceId is read from column 10 and deviceClientId from
        // column 12. The argument order has to match the constructor's parameter order, and
        // because most neighbours share a type, a swap would still compile and silently mix up
        // fields.
        Device entity = new Device( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // deviceId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceServerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceClientId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // adminUserStyle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceDdns
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // deviceName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // deviceIcon
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // deviceUser
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // deviceType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceIntroduce
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // deviceVersionName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // deviceRemoteVersionName
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // deviceIpAddress
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // deviceMacAddress
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // deviceSerialNumber
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // deviceFirmwareVersion
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // deviceModel
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // deviceLawInfo
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // deviceDoodlePicture
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // deviceTimeCity
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deviceVersionCode
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // deviceRemoteVersionCode
            cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // deviceState
            cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // deviceAudioType
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // deviceAudioVolume
            cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25), // deviceLed6Status
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // deviceAudioStatus
            cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0, // isSelectedCheckbox
            cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0, // isRequestingVersion
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // isUpdatingVersion
            cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // isRenewableStatus
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // isNeedUpdateApp
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // isNeedUpdateFirmware
            cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0, // isRebootingDevice
            cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0, // OpenStatus
            cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0, // VideoPermission
            cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0, // FeedPermission
            cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0, // CallPermission
            cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0, // PhotoPermission
            cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39), // lastFeedingTime
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40), // nextFeedingTime
            cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41), // lastFeedingCopies
            cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42), // nextFeedingCopies
            cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43), // captureLastFrameTime
            cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44), // deviceAlbumIcon
            cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45), // stopVideoTime
            cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46), // weightSensorStatus
            cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47), // indicateLightStatus
            cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48), // leftFood
            cursor.isNull(offset + 49) ? null : cursor.getLong(offset + 49) // deviceIdentifer
        );
        // The entity is returned without calling attachEntity, so no session has been set on it by
        // this method.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        // Overwrites an existing entity in place through its setters, using the same offsets and
        // null rules as the constructor version. Every field, the key included, is replaced by the
        // row's value, and a NULL column sets the field to null rather than leaving its old value.
        entity.setDeviceId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDeviceServerId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceClientId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAdminUserStyle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDeviceDdns(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDeviceName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeviceIcon(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeviceUser(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDeviceType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDeviceIntroduce(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceVersionName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDeviceRemoteVersionName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDeviceIpAddress(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDeviceMacAddress(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDeviceSerialNumber(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDeviceFirmwareVersion(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDeviceModel(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setDeviceLawInfo(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setDeviceDoodlePicture(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setDeviceTimeCity(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        // Integer columns are read with getInt, matching the Integer fields they were written from
        // with bindLong.
        entity.setDeviceVersionCode(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setDeviceRemoteVersionCode(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setDeviceState(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setDeviceAudioType(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setDeviceAudioVolume(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setDeviceLed6Status(cursor.isNull(offset + 25) ? null : cursor.getInt(offset + 25));
        entity.setDeviceAudioStatus(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        // A stored 1 gives true, a stored 0 gives false and a NULL column gives null, the reverse
        // of the 1L/0L/null binding in bindValues.
        entity.setIsSelectedCheckbox(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
        entity.setIsRequestingVersion(cursor.isNull(offset + 28) ? null : cursor.getShort(offset + 28) != 0);
        entity.setIsUpdatingVersion(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setIsRenewableStatus(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setIsNeedUpdateApp(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setIsNeedUpdateFirmware(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setIsRebootingDevice(cursor.isNull(offset + 33) ? null : cursor.getShort(offset + 33) != 0);
        entity.setOpenStatus(cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0);
        entity.setVideoPermission(cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0);
        entity.setFeedPermission(cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0);
        entity.setCallPermission(cursor.isNull(offset + 37) ? null : cursor.getShort(offset + 37) != 0);
        entity.setPhotoPermission(cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0);
        entity.setLastFeedingTime(cursor.isNull(offset + 39) ? null : cursor.getString(offset + 39));
        entity.setNextFeedingTime(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
        entity.setLastFeedingCopies(cursor.isNull(offset + 41) ? null : cursor.getString(offset + 41));
        entity.setNextFeedingCopies(cursor.isNull(offset + 42) ? null : cursor.getString(offset + 42));
        entity.setCaptureLastFrameTime(cursor.isNull(offset + 43) ? null : cursor.getString(offset + 43));
        entity.setDeviceAlbumIcon(cursor.isNull(offset + 44) ? null : cursor.getString(offset + 44));
        entity.setStopVideoTime(cursor.isNull(offset + 45) ? null : cursor.getString(offset + 45));
        entity.setWeightSensorStatus(cursor.isNull(offset + 46) ? null : cursor.getInt(offset + 46));
        entity.setIndicateLightStatus(cursor.isNull(offset + 47) ? null : cursor.getInt(offset + 47));
        entity.setLeftFood(cursor.isNull(offset + 48) ? null : cursor.getInt(offset + 48));
        // The last column is read with getLong so the Long field gets back the full value that
        // bindLong stored.
        entity.setDeviceIdentifer(cursor.isNull(offset + 49) ? null : cursor.getLong(offset + 49));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Device entity, long rowId) {
        // Returns the client-id string the entity already carries and ignores rowId. A TEXT
        // primary key is not an alias for SQLite's rowid, so the row id says nothing about this
        // key; the key must be set on the entity before the insert.
        return entity.getDeviceClientId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Device entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getDeviceClientId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class apply updateKeyAfterInsert's result and attach the
        // entity after an insert; because the key is the entity's own client id, the key set
        // before the insert stays the same.
        return true;
    }
    
}
