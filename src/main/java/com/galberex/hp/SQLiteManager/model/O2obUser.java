/*
 * Holds the signed-in user's profile, credentials, third-party login details, login flags and the
 * remote app version, mostly in memory with empty-string defaults. Only the first-login flag
 * touches storage. setLoginedFirst writes it to the shared preferences from SettingsStore under a
 * key built from the user type, and getLoginedFirst reads that key back, so both depend on
 * usertype being set first. clear() resets most fields to their start values.
 */
package com.galberex.hp.SQLiteManager.model;

import android.content.SharedPreferences;

import com.galberex.hp.core.PlatfromSupport;
import com.galberex.hp.core.helper.SettingsStore;

public class O2obUser {

    /**
     * Default app name, which clear() also restores.
     */
    private String app_name = "happyPet";; //APP's name

    private String username = "";
    private String password = "";
    private String nickname = "";
    private String usericon = "";
    private String usertype = "";

    private String userPass = "";

    private String deviceToken = "";

    private String thirdPartyUsername = "";
    private String thirdPartyPassword = "";
    private String thirdPartyUserType = "";

    private String telephone = "";
    private String userDescription = "";

    /**
     * Starts as empty JSON object text, but clear() sets it to an empty string, so code reading it
     * after clear() sees "" rather than "{}".
     */
    private String userBindInfo = "{}";

    private Boolean mainAccountLoginStatus = true;
    /**
     * Default for the in-memory flag; getLoginedFirst replaces it with the stored value for types
     * other than email, phone and main account.
     */
    private Boolean loginedFirst = false;
    private Boolean isLogined = false;

    /**
     * Start values for the remote version; clear() puts back these same two.
     */
    private Integer remoteAppVersionCode = 1;
    private String remoteAppVersionName = "V1.0";
    private String appDownloadAddress;

    public O2obUser() {
    }

    /**
     * Resets the string fields and most flags to their start values, with userBindInfo becoming ""
     * rather than "{}". loginedFirst and appDownloadAddress are left as they are, and no
     * preference entry is removed.
     */
    public void clear() {
        app_name = "happyPet";
        username = "";
        password = "";
        nickname = "";
        usericon = "";
        usertype = "";
        userPass = "";
        deviceToken = "";
        thirdPartyUsername = "";
        thirdPartyPassword = "";
        thirdPartyUserType = "";
        telephone = "";
        userDescription = "";
        userBindInfo = "";
        isLogined = false;
        mainAccountLoginStatus = true;
        remoteAppVersionCode = 1;
        remoteAppVersionName = "V1.0";
    }


    public O2obUser(String app_name) {
        this.app_name = app_name;
    }

    /**
     * Every argument is stored as given, including nulls. A null usertype makes getLoginedFirst
     * throw NullPointerException, since that method calls equals on it.
     */
    public O2obUser(String app_name, String username, String password, String nickname, String usericon, String usertype, String userPass, String deviceToken, String thirdPartyUsername, String thirdPartyPassword, String thirdPartyUserType, String telephone, String userDescription, String userBindInfo, Boolean mainAccountLoginStatus, Boolean loginedFirst, Boolean isLogined, Integer remoteAppVersionCode, String remoteAppVersionName, String appDownloadAddress) {
        this.app_name = app_name;
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        this.usericon = usericon;
        this.usertype = usertype;
        this.userPass = userPass;
        this.deviceToken = deviceToken;
        this.thirdPartyUsername = thirdPartyUsername;
        this.thirdPartyPassword = thirdPartyPassword;
        this.thirdPartyUserType = thirdPartyUserType;
        this.telephone = telephone;
        this.userDescription = userDescription;
        this.userBindInfo = userBindInfo;
        this.mainAccountLoginStatus = mainAccountLoginStatus;
        this.loginedFirst = loginedFirst;
        this.isLogined = isLogined;
        this.remoteAppVersionCode = remoteAppVersionCode;
        this.remoteAppVersionName = remoteAppVersionName;
        this.appDownloadAddress = appDownloadAddress;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUsericon() {
        return usericon;
    }

    public void setUsericon(String usericon) {
        this.usericon = usericon;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getThirdPartyUsername() {
        return thirdPartyUsername;
    }

    public void setThirdPartyUsername(String thirdPartyUsername) {
        this.thirdPartyUsername = thirdPartyUsername;
    }

    public String getThirdPartyPassword() {
        return thirdPartyPassword;
    }

    public void setThirdPartyPassword(String thirdPartyPassword) {
        this.thirdPartyPassword = thirdPartyPassword;
    }

    public String getThirdPartyUserType() {
        return thirdPartyUserType;
    }

    public void setThirdPartyUserType(String thirdPartyUserType) {
        this.thirdPartyUserType = thirdPartyUserType;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    public String getUserBindInfo() {
        return userBindInfo;
    }

    public void setUserBindInfo(String userBindInfo) {
        this.userBindInfo = userBindInfo;
    }

    public Boolean getIsLogined() {
        return isLogined;
    }

    public void setIsLogined(Boolean isLogined) {
        this.isLogined = isLogined;
    }

    public Boolean getLoginedFirst() {
        // Email, phone and main-account users are matched by the text of the constants, and for
        // them the answer is false without any preference read.
        if(usertype.equals(PlatfromSupport.EMAIL.toString()) || usertype.equals(PlatfromSupport.PHONE.toString())
                || usertype.equals(PlatfromSupport.MAIN_ACCOUNT.toString())){
            return false;
        }
        SharedPreferences sharedPreferences = SettingsStore.getSettings();
        StringBuffer stringBuffer = new StringBuffer().append("isfirst_");
        if(PlatfromSupport.MAIN_ACCOUNT.equals(usertype)){
            return false;
        } else {
            stringBuffer.append(usertype);
        }
        // Any other type reads the key isfirst_ followed by usertype, defaulting to true when
        // nothing was ever written. For example, usertype "X" reads isfirst_X, which stays true
        // until setLoginedFirst(false) runs for that same type. The result is also cached in the
        // field.
        loginedFirst = sharedPreferences.getBoolean(stringBuffer.toString(), true);
        return loginedFirst;
    }

    /**
     * Stores the flag in memory and persists it under an isfirst_ key, so a later getLoginedFirst
     * for the same type can read it back.
     */
    public void setLoginedFirst(Boolean loginedFirst) {
        this.loginedFirst = loginedFirst;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("isfirst_");
        // For a main-account user the key suffix comes from the username: EMAIL when it contains
        // the sequence tested below and PHONE otherwise. This gives isfirst_EMAIL or
        // isfirst_PHONE.
        if(PlatfromSupport.MAIN_ACCOUNT.equals(usertype)){
            if(username.contains("\\40")){
                stringBuffer.append("EMAIL");
            } else {
                stringBuffer.append("PHONE");
            }
        } else {
            stringBuffer.append(usertype);
        }
        // commit() writes the preference synchronously before returning.
        SettingsStore.getSettings().edit().putBoolean(stringBuffer.toString(), this.loginedFirst).commit();
    }

    public Boolean getMainAccountLoginStatus() {
        return mainAccountLoginStatus;
    }

    public void setMainAccountLoginStatus(Boolean mainAccountLoginStatus) {
        this.mainAccountLoginStatus = mainAccountLoginStatus;
    }

    public Integer getRemoteAppVersionCode() {
        return remoteAppVersionCode;
    }

    public void setRemoteAppVersionCode(Integer remoteAppVersionCode) {
        this.remoteAppVersionCode = remoteAppVersionCode;
    }

    public String getRemoteAppVersionName() {
        return remoteAppVersionName;
    }

    public void setRemoteAppVersionName(String remoteAppVersionName) {
        this.remoteAppVersionName = remoteAppVersionName;
    }

    public String getAppDownloadAddress() {
        return appDownloadAddress;
    }

    public void setAppDownloadAddress(String appDownloadAddress) {
        this.appDownloadAddress = appDownloadAddress;
    }
}
