/*
 * Holds the state of one device record: identity strings, version codes, status and permission
 * flags, feeding and video times, and a key that links it to a Pet. Most accessors read or write a
 * field directly, but several derive their result instead. The id and user are lowercased, the
 * client id is rebuilt from user and id, the renewable flag is recomputed from the two update
 * flags, and empty or missing times become null or the current time. Persistence goes through a
 * greenDAO DeviceDao, which __setDaoSession must attach before delete, update or refresh will
 * work. getPet loads its Pet lazily and can fall back to the application's DaoSession.
 */
package com.galberex.hp.SQLiteManager.model;

import com.galberex.hp.O2obApplication;
import com.galberex.hp.SQLiteManager.dao.DeviceDao;
import com.galberex.hp.db.DaoSession;
import com.galberex.hp.core.helper.AccountManager;
import com.galberex.hp.timer.TimeFormatUtil;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class  Device implements Serializable {

    /** Not-null value. */
    private String deviceId = "";  //设备ID
    private String deviceServerId = "";  //设备共享ID
    /**
     * Any value stored here is replaced by getDeviceClientId, which rebuilds it from deviceUser
     * and deviceId on each call.
     */
    private String deviceClientId;
    private String adminUserStyle = "0"; //管理员类型 主、副

    private String deviceDdns = "";

    private String deviceName = "";
    private String deviceIcon = "";
    private String deviceUser = "";
    private String deviceType = "";
    private String deviceIntroduce = "";
    private String deviceVersionName = ""; //版本名称
    private String deviceRemoteVersionName; //远程版本名称
    private String deviceIpAddress = "";
    private String deviceMacAddress = "";
    private String deviceSerialNumber = "";
    private String deviceFirmwareVersion = "";
    private String deviceModel;
    private String deviceLawInfo = "";
    private String deviceDoodlePicture = "";
    private String deviceTimeCity = "Asia/Shanghai";  //城市短名
    private Integer deviceVersionCode;  //版本号
    private Integer deviceRemoteVersionCode;
    private Integer deviceState;
    private Integer deviceAudioType;
    private Integer deviceAudioVolume;
    private Integer deviceLed6Status;
    private Integer deviceAudioStatus;
    /**
     * These boxed flags can become null through their setters or the full constructor;
     * getIsRenewableStatus and setIsRebootingDevice unbox some of them and then throw
     * NullPointerException.
     */
    private Boolean isSelectedCheckbox;
    private Boolean isRequestingVersion;
    private  Boolean isUpdatingVersion;
    private  Boolean isRenewableStatus;
    private  Boolean isNeedUpdateApp;
    private  Boolean isNeedUpdateFirmware;
    private Boolean isRebootingDevice;
    /**
     * Primitive, so it never holds null; its setter unboxes the argument and throws on null.
     */
    private boolean isObtainedDeviceInfo;
    private int isObtainedDeviceInfoDescFlag;
    private Boolean OpenStatus;
    private Boolean VideoPermission;
    private Boolean FeedPermission;
    private Boolean CallPermission;
    private Boolean PhotoPermission;
    private String lastFeedingTime;
    private String nextFeedingTime;
    private String lastFeedingCopies;
    private String nextFeedingCopies;
    private String captureLastFrameTime;
    private String deviceAlbumIcon;   //摄像头视频封面地址
    private Integer weightSensorStatus;
    private Integer indicateLightStatus;
    private Integer leftFood;

    /** Not-null value. */
    private Long deviceIdentifer;
    /**
     * Left null by both short constructors; getStopVideoTime then returns the current time
     * instead.
     */
    private String stopVideoTime;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DeviceDao myDao;

    /**
     * Cached Pet for the key held in pet__resolvedKey; getPet reloads it only when that key
     * differs from deviceIdentifer.
     */
    private Pet pet;
    /**
     * Key that pet was last loaded or set for; null means nothing has been resolved yet or
     * deviceIdentifer itself was null.
     */
    private Long pet__resolvedKey;

    /**
     * The transient daoSession and myDao are not serialized, so a deserialized device starts
     * detached and must be passed to __setDaoSession again before delete, update or refresh.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gives every boxed counter and flag a non-null default so that unboxing accessors don't
     * throw; deviceClientId, deviceModel, deviceRemoteVersionName, the four feeding fields and
     * stopVideoTime stay null.
     */
    public Device() {
        deviceVersionCode = 1;
        deviceRemoteVersionCode = 1;
        deviceState = 0;
        deviceAudioType = 0;
        deviceAudioVolume = 0;
        deviceLed6Status = 0;
        deviceAudioStatus = 0;
        isSelectedCheckbox = false;
        isRequestingVersion = false;
        isUpdatingVersion = false;
        isRenewableStatus = false;
        isNeedUpdateApp = false;
        isNeedUpdateFirmware = false;
        isRebootingDevice = false;
        isObtainedDeviceInfo = false;
        isObtainedDeviceInfoDescFlag = 0;
        OpenStatus = true;
        VideoPermission = true;
        FeedPermission = true;
        CallPermission = true;
        PhotoPermission = true;
        captureLastFrameTime = "";
        deviceAlbumIcon = "";
        weightSensorStatus = 1;
        indicateLightStatus = 1;
        leftFood = 0;
        // Zero is used as the Pet key, so the first getPet call loads id 0 and, if no such Pet
        // exists, caches an empty Pet.
        deviceIdentifer = (long)0;  //开始不需要pet信息
    }

    /**
     * Same defaults as the no-argument constructor plus the given client id, which the first
     * getDeviceClientId call overwrites.
     */
    public Device(String deviceClientId) {
        deviceVersionCode = 1;
        deviceRemoteVersionCode = 1;
        deviceState = 0;
        deviceAudioType = 0;
        deviceAudioVolume = 0;
        deviceLed6Status = 0;
        deviceAudioStatus = 0;
        isSelectedCheckbox = false;
        isRequestingVersion = false;
        isUpdatingVersion = false;
        isRenewableStatus = false;
        isNeedUpdateApp = false;
        isNeedUpdateFirmware = false;
        isRebootingDevice = false;
        isObtainedDeviceInfo = false;
        isObtainedDeviceInfoDescFlag = 0;
        OpenStatus = true;
        VideoPermission = true;
        FeedPermission = true;
        CallPermission = true;
        PhotoPermission = true;
        captureLastFrameTime = "";
        deviceAlbumIcon = "";
        weightSensorStatus = 1;
        indicateLightStatus = 1;
        leftFood = 0;
        deviceIdentifer = (long)0;  //开始不需要pet信息
        this.deviceClientId = deviceClientId;
    }

    /**
     * Standard constructor, but not recommended to call.
     */
    public Device(String deviceId, String deviceServerId, String deviceClientId, String adminUserStyle, String deviceDdns, String deviceName, String deviceIcon, String deviceUser,
                  String deviceType, String deviceIntroduce, String deviceVersionName, String deviceRemoteVersionName, String deviceIpAddress, String deviceMacAddress,
                  String deviceSerialNumber, String deviceFirmwareVersion, String deviceModel, String deviceLawInfo, String deviceDoodlePicture, String deviceTimeCity,
                  Integer deviceVersionCode, Integer deviceRemoteVersionCode, Integer deviceState, Integer deviceAudioType, Integer deviceAudioVolume, Integer deviceLed6Status,
                  Integer deviceAudioStatus, Boolean isSelectedCheckbox, Boolean isRequestingVersion, Boolean isUpdatingVersion, Boolean isRenewableStatus, Boolean isNeedUpdateApp,
                  Boolean isNeedUpdateFirmware, Boolean isRebootingDevice,Boolean OpenStatus, Boolean VideoPermission, Boolean FeedPermission, Boolean CallPermission, Boolean PhotoPermission,
                  String lastFeedingTime, String nextFeedingTime, String lastFeedingCopies, String nextFeedingCopies, String captureLastFrameTime, String deviceAlbumIcon, String stopVideoTime,
                  Integer weightSensorStatus, Integer indicateLightStatus, Integer leftFood,Long deviceIdentifer) {
        // The defaults go to the fields first and are then overwritten by every parameter,
        // including nulls. Only isObtainedDeviceInfo and isObtainedDeviceInfoDescFlag actually keep
        // these defaults.
        this.deviceVersionCode = 1;
        this.deviceRemoteVersionCode = 1;
        this.deviceState = 0;
        this.deviceAudioType = 0;
        this.deviceAudioVolume = 0;
        this.deviceLed6Status = 0;
        this.deviceAudioStatus = 0;
        this.isSelectedCheckbox = false;
        this.isRequestingVersion = false;
        this.isUpdatingVersion = false;
        this.isRenewableStatus = false;
        this.isNeedUpdateApp = false;
        this.isNeedUpdateFirmware = false;
        this.isRebootingDevice = false;
        this.isObtainedDeviceInfo = false;
        this.isObtainedDeviceInfoDescFlag = 0;
        this.OpenStatus = true;
        this.VideoPermission = true;
        this.FeedPermission = true;
        this.CallPermission = true;
        this.PhotoPermission = true;
        this.captureLastFrameTime = "";
        this.deviceAlbumIcon = "";
        this.weightSensorStatus = 1;
        this.indicateLightStatus = 1;
        this.leftFood = 0;
        this.deviceIdentifer = (long)0;  //开始不需要pet信息

        // Each argument is copied as is: a null deviceId or deviceUser makes getDeviceId or
        // getDeviceUser throw NullPointerException, and a null deviceIdentifer makes getPet load
        // again on every call. deviceUser is stored here without the lowercasing setDeviceUser
        // applies.
        this.deviceId = deviceId;
        this.deviceServerId = deviceServerId;
        this.deviceClientId = deviceClientId;
        this.adminUserStyle = adminUserStyle;
        this.deviceDdns = deviceDdns;
        this.deviceName = deviceName;
        this.deviceIcon = deviceIcon;
        this.deviceUser = deviceUser;
        this.deviceType = deviceType;
        this.deviceIntroduce = deviceIntroduce;
        this.deviceVersionName = deviceVersionName;
        this.deviceRemoteVersionName = deviceRemoteVersionName;
        this.deviceIpAddress = deviceIpAddress;
        this.deviceMacAddress = deviceMacAddress;
        this.deviceSerialNumber = deviceSerialNumber;
        this.deviceFirmwareVersion = deviceFirmwareVersion;
        this.deviceModel = deviceModel;
        this.deviceLawInfo = deviceLawInfo;
        this.deviceDoodlePicture = deviceDoodlePicture;
        this.deviceTimeCity = deviceTimeCity;
        this.deviceVersionCode = deviceVersionCode;
        this.deviceRemoteVersionCode = deviceRemoteVersionCode;
        this.deviceState = deviceState;
        this.deviceAudioType = deviceAudioType;
        this.deviceAudioVolume = deviceAudioVolume;
        this.deviceLed6Status = deviceLed6Status;
        this.deviceAudioStatus = deviceAudioStatus;
        this.isSelectedCheckbox = isSelectedCheckbox;
        this.isRequestingVersion = isRequestingVersion;
        this.isUpdatingVersion = isUpdatingVersion;
        this.isRenewableStatus = isRenewableStatus;
        this.isNeedUpdateApp = isNeedUpdateApp;
        this.isNeedUpdateFirmware = isNeedUpdateFirmware;
        this.isRebootingDevice = isRebootingDevice;
        this.OpenStatus = OpenStatus;
        this.VideoPermission = VideoPermission;
        this.FeedPermission = FeedPermission;
        this.CallPermission = CallPermission;
        this.PhotoPermission = PhotoPermission;
        this.lastFeedingTime = lastFeedingTime;
        this.nextFeedingTime = nextFeedingTime;
        this.lastFeedingCopies = lastFeedingCopies;
        this.nextFeedingCopies = nextFeedingCopies;
        this.captureLastFrameTime = captureLastFrameTime;
        this.deviceAlbumIcon = deviceAlbumIcon;
        this.stopVideoTime = stopVideoTime;
        this.weightSensorStatus = weightSensorStatus;
        this.indicateLightStatus = indicateLightStatus;
        this.leftFood = leftFood;
        this.deviceIdentifer = deviceIdentifer;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Keeps both the session and its DeviceDao; a null session clears myDao, which detaches
        // the entity so delete, update and refresh throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDeviceDao() : null;
    }

    /** Not-null value. */
    public String getDeviceId() {
        // Lowercases on every read while the field keeps its original case, so a stored "AB12"
        // reads as "ab12"; a null id throws NullPointerException here.
        return deviceId.toLowerCase();
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDeviceId(String deviceId) {
        // Stored unchanged; getDeviceClientId and setIsRebootingDevice use this raw value, not the
        // lowercased one.
        this.deviceId = deviceId;
    }

    public String getDeviceServerId() {
        return deviceServerId;
    }

    public void setDeviceServerId(String deviceServerId) {
        this.deviceServerId = deviceServerId;
    }

    public String getDeviceClientId() {
        // Rebuilds the id on every call and overwrites the field, so values from setDeviceClientId
        // or the constructors are never returned. For example, deviceUser "User1" with deviceId
        // "AB12" gives "user1#AB12", and the id keeps its case.
        deviceClientId = deviceUser.toLowerCase() + '#' + deviceId;
        return deviceClientId;
    }

    public void setDeviceClientId(String deviceClientId) {
        // The value lasts only until the next getDeviceClientId call.
        this.deviceClientId = deviceClientId;
    }

    public String getAdminUserStyle() {
        return adminUserStyle;
    }

    public void setAdminUserStyle(String adminUserStyle) {
        this.adminUserStyle = adminUserStyle;
    }

    public String getDeviceDdns() {
        return deviceDdns;
    }

    public void setDeviceDdns(String deviceDdns) {
        this.deviceDdns = deviceDdns;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceIcon(String deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public String getDeviceUser() {
        // Lowercases again because the full constructor stores deviceUser without going through
        // the setter.
        return deviceUser.toLowerCase();
    }

    public void setDeviceUser(String deviceUser) {
        // Stores the value lowercased; a null argument throws NullPointerException.
        this.deviceUser = deviceUser.toLowerCase();
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceIntroduce() {
        return deviceIntroduce;
    }

    public void setDeviceIntroduce(String deviceIntroduce) {
        this.deviceIntroduce = deviceIntroduce;
    }

    public String getDeviceVersionName() {
        return deviceVersionName;
    }

    public void setDeviceVersionName(String deviceVersionName) {
        this.deviceVersionName = deviceVersionName;
    }

    public String getDeviceRemoteVersionName() {
        return deviceRemoteVersionName;
    }

    public void setDeviceRemoteVersionName(String deviceRemoteVersionName) {
        this.deviceRemoteVersionName = deviceRemoteVersionName;
    }

    public String getDeviceIpAddress() {
        return deviceIpAddress;
    }

    public void setDeviceIpAddress(String deviceIpAddress) {
        this.deviceIpAddress = deviceIpAddress;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceFirmwareVersion() {
        return deviceFirmwareVersion;
    }

    public void setDeviceFirmwareVersion(String deviceFirmwareVersion) {
        this.deviceFirmwareVersion = deviceFirmwareVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceLawInfo() {
        return deviceLawInfo;
    }

    public void setDeviceLawInfo(String deviceLawInfo) {
        this.deviceLawInfo = deviceLawInfo;
    }

    public String getDeviceDoodlePicture() {
        return deviceDoodlePicture;
    }

    public void setDeviceDoodlePicture(String deviceDoodlePicture) {
        this.deviceDoodlePicture = deviceDoodlePicture;
    }

    public String getDeviceTimeCity() {
        // Restores the default zone id when the field has become null through the setter or the
        // full constructor, and stores it again.
        if(deviceTimeCity == null) {
            deviceTimeCity = "Asia/Shanghai";
        }
        return deviceTimeCity;
    }

    public void setDeviceTimeCity(String deviceTimeCity) {
        this.deviceTimeCity = deviceTimeCity;
    }

    public Integer getDeviceVersionCode() {
        return deviceVersionCode;
    }

    public void setDeviceVersionCode(Integer deviceVersionCode) {
        this.deviceVersionCode = deviceVersionCode;
    }

    public Integer getDeviceRemoteVersionCode() {
        return deviceRemoteVersionCode;
    }

    public void setDeviceRemoteVersionCode(Integer deviceRemoteVersionCode) {
        this.deviceRemoteVersionCode = deviceRemoteVersionCode;
    }

    public Integer getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(Integer deviceState) {
        this.deviceState = deviceState;
    }

    public Integer getDeviceAudioType() {
        return deviceAudioType;
    }

    public void setDeviceAudioType(Integer deviceAudioType) {
        this.deviceAudioType = deviceAudioType;
    }

    public Integer getDeviceAudioVolume() {
        return deviceAudioVolume;
    }

    public void setDeviceAudioVolume(Integer deviceAudioVolume) {
        this.deviceAudioVolume = deviceAudioVolume;
    }

    public Integer getDeviceLed6Status() {
        return deviceLed6Status;
    }

    public void setDeviceLed6Status(Integer deviceLed6Status) {
        this.deviceLed6Status = deviceLed6Status;
    }

    public Integer getDeviceAudioStatus() {
        return deviceAudioStatus;
    }

    public void setDeviceAudioStatus(Integer deviceAudioStatus) {
        this.deviceAudioStatus = deviceAudioStatus;
    }

    public Boolean getIsSelectedCheckbox() {
        return isSelectedCheckbox;
    }

    public void setIsSelectedCheckbox(Boolean isSelectedCheckbox) {
        this.isSelectedCheckbox = isSelectedCheckbox;
    }

    public Boolean getIsRequestingVersion() {
        return isRequestingVersion;
    }

    public void setIsRequestingVersion(Boolean isRequestingVersion) {
        this.isRequestingVersion = isRequestingVersion;
    }

    public Boolean getIsUpdatingVersion() {
        return isUpdatingVersion;
    }

    public void setIsUpdatingVersion(Boolean isUpdatingVersion) {
        this.isUpdatingVersion = isUpdatingVersion;
    }

    public Boolean getIsRenewableStatus() {
        // Ignores the stored flag and recomputes it from the two update flags; for example, app
        // false and firmware true give true. A null update flag throws when unboxed, but a true
        // isNeedUpdateApp means the firmware flag is never read.
        if (this.isNeedUpdateApp || this.isNeedUpdateFirmware) {
            this.isRenewableStatus = true;
        } else {
            this.isRenewableStatus = false;
        }
        return isRenewableStatus;
    }

    public void setIsRenewableStatus(Boolean isRenewableStatus) {
        // Lasts only until the next getIsRenewableStatus call, which recomputes the flag.
        this.isRenewableStatus = isRenewableStatus;
    }

    public Boolean getIsNeedUpdateApp() {
        return isNeedUpdateApp;
    }

    public void setIsNeedUpdateApp(Boolean isNeedUpdateApp) {
        this.isNeedUpdateApp = isNeedUpdateApp;
    }

    public Boolean getIsNeedUpdateFirmware() {
        return isNeedUpdateFirmware;
    }

    public void setIsNeedUpdateFirmware(Boolean isNeedUpdateFirmware) {
        this.isNeedUpdateFirmware = isNeedUpdateFirmware;
    }

    public Boolean getIsRebootingDevice() {
        return isRebootingDevice;
    }

    public void setIsRebootingDevice(Boolean isRebootingDevice) {
        // The field is assigned before the check, so a null argument is stored first and then
        // throws NullPointerException on unboxing.
        this.isRebootingDevice = isRebootingDevice;
        if (isRebootingDevice) {
            // Only true schedules the timeout, and it passes the raw deviceId rather than the
            // lowercased one from getDeviceId; false triggers nothing here.
            AccountManager.getInstance().scheduleRebootTimeout(this.deviceId);
        }
    }

    public Boolean getIsObtainedDeviceInfo() {
        return isObtainedDeviceInfo;
    }

    public void setIsObtainedDeviceInfo(Boolean isObtainedDeviceInfo) {
        this.isObtainedDeviceInfo = isObtainedDeviceInfo;
    }

    public int getIsObtainedDeviceInfoDescFlag() {
        return isObtainedDeviceInfoDescFlag;
    }

    public void setIsObtainedDeviceInfoDescFlag(int isObtainedDeviceInfoDescFlag) {
        this.isObtainedDeviceInfoDescFlag = isObtainedDeviceInfoDescFlag;
    }

    public Boolean getOpenStatus() {
        return OpenStatus;
    }

    public void setOpenStatus(Boolean OpenStatus) {
        this.OpenStatus = OpenStatus;
    }

    public Boolean getVideoPermission() {
        return VideoPermission;
    }

    public void setVideoPermission(Boolean VideoPermission) {
        this.VideoPermission = VideoPermission;
    }

    public Boolean getFeedPermission() {
        return FeedPermission;
    }

    public void setFeedPermission(Boolean FeedPermission) {
        this.FeedPermission = FeedPermission;
    }

    public Boolean getCallPermission() {
        return CallPermission;
    }

    public void setCallPermission(Boolean CallPermission) {
        this.CallPermission = CallPermission;
    }

    public Boolean getPhotoPermission() {
        return PhotoPermission;
    }

    public void setPhotoPermission(Boolean PhotoPermission) {
        this.PhotoPermission = PhotoPermission;
    }

    public String getLastFeedingTime() {
        // An empty string is treated like a missing time, so callers only need to check for null.
        if ("".equals(lastFeedingTime)) {
            return null;
        }
        return lastFeedingTime;
    }

    public void setLastFeedingTime(String lastFeedingTime) {
        this.lastFeedingTime = lastFeedingTime;
    }

    public String getNextFeedingTime() {
        // Same empty-to-null mapping as getLastFeedingTime.
        if ("".equals(nextFeedingTime)) {
            return null;
        }
        return nextFeedingTime;
    }

    public void setNextFeedingTime(String nextFeedingTime) {
        this.nextFeedingTime = nextFeedingTime;
    }

    public String getLastFeedingCopies() {
        return lastFeedingCopies;
    }

    public void setLastFeedingCopies(String lastFeedingCopies) {
        this.lastFeedingCopies = lastFeedingCopies;
    }

    public String getNextFeedingCopies() {
        return nextFeedingCopies;
    }

    public void setNextFeedingCopies(String nextFeedingCopies) {
        this.nextFeedingCopies = nextFeedingCopies;
    }

    public String getCaptureLastFrameTime() {
        return captureLastFrameTime;
    }

    public void setCaptureLastFrameTime(String captureLastFrameTime) {
        this.captureLastFrameTime = captureLastFrameTime;
    }

    public String getDeviceAlbumIcon() {
        return deviceAlbumIcon;
    }

    public void setDeviceAlbumIcon(String deviceAlbumIcon) {
        this.deviceAlbumIcon = deviceAlbumIcon;
    }

    public String getStopVideoTime() {
        // A null field yields the current time as yyyy-MM-dd HH:mm:ss without storing it, so
        // repeated calls can return different times until setStopVideoTime is called.
        return stopVideoTime==null? TimeFormatUtil.formatTimestampLong(null, System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"):stopVideoTime;
    }

    public void setStopVideoTime(String stopVideoTime) {
        this.stopVideoTime = stopVideoTime;
    }

    public Integer getWeightSensorStatus() {
        return weightSensorStatus;
    }

    public void setWeightSensorStatus(Integer weightSensorStatus) {
        this.weightSensorStatus = weightSensorStatus;
    }

    public Integer getIndicateLightStatus() {
        return indicateLightStatus;
    }

    public void setIndicateLightStatus(Integer indicateLightStatus) {
        this.indicateLightStatus = indicateLightStatus;
    }

    public Integer getLeftFood() {
        return leftFood;
    }

    public void setLeftFood(Integer leftFood) {
        this.leftFood = leftFood;
    }

    /** Not-null value. */
    public Long getDeviceIdentifer() {
        return deviceIdentifer;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setDeviceIdentifer(Long deviceIdentifer) {
        this.deviceIdentifer = deviceIdentifer;
    }

    /** To-one relationship, resolved on first access. */
    public Pet getPet() {
        Long __key = this.deviceIdentifer;
        // Reloads when nothing has been resolved yet or when deviceIdentifer has changed since the
        // last load; for example, if key 5 is cached and the field is now 7, Pet 7 is loaded.
        if (pet__resolvedKey == null || !pet__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // A detached device borrows the application's DaoSession here and keeps it, but
                // myDao stays unset, so delete, update and refresh still throw.
                daoSession = O2obApplication.getInstance().getDaoSession();
            }
            AbstractDao<Pet, Long> targetDao = daoSession.getPetDao();
            // The load runs outside the lock; only storing its result is synchronized.
            Pet petNew = targetDao.load(__key);
            synchronized (this) {
                pet = petNew;
            	pet__resolvedKey = __key;
                // A missing Pet is replaced by an empty new Pet cached under the same key, so
                // callers never get null and, for a non-null key, the lookup is not repeated until
                // the key changes.
                if(pet == null)
                	pet = new Pet();
            }
        }
        return pet;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setPet(Pet pet) {
        // Also rewrites deviceIdentifer from the pet's id and marks it as resolved, so getPet
        // returns this pet without a load; a null pet clears deviceIdentifer, and getPet then
        // loads on every call.
        synchronized (this) {
            this.pet = pet;
            deviceIdentifer = pet == null ? null : pet.getId();
            pet__resolvedKey = deviceIdentifer;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Requires an earlier __setDaoSession with a non-null session; a newly built or
        // deserialized device throws here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Same attachment rule as delete.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // Same attachment rule as delete; the DAO refresh replaces field values in this object.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
