/*
 * Holds one shared account's identity and its sharing permissions. It is built either by the
 * constructors or by formart from a JSON string. setUserType turns a numeric login code into a
 * type name, and isThirdParty and getUserTypeName read that name back, so setUserType must run
 * before those two give meaningful answers.
 */
package com.galberex.hp.bean;

import com.easething.happypet.R;
import com.galberex.hp.core.AppContextHolder;
import com.galberex.hp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingAccount {

  private static final String TAG = "SharingAccount";

  private String username = null;
  private String userType = "";
  private String sharer = "";

  private String sharerNickname = "";

  private String userPass = "";

  private String sharingPasswd = null;
  private Boolean OpenStatus = false;
  private Boolean VideoPermission = false;
  private Boolean FeedPermission = false;
  private Boolean CallPermission = false;
  private Boolean PhotoPermission = false;

  /*
   * jsonObj字段 username：账号 cuNickname：昵称 OpenStatus:是否共享 VideoPermission：是否有限实时视频
   * FeedPermission：是否有限喂食 CallPermission：是否允许呼叫 PhotoPermission：是否允许查看抓拍
   */
  public static SharingAccount formart(String t) {
    SharingAccount ret = new SharingAccount();
    try {
      JSONObject jsonObj = new JSONObject(t);
      // Replaces the literal four characters backslash-4-0 in the username with "@".
      ret.setUsername(jsonObj.getString("username").replace("\\40", "@"));
      // optString yields "" when cuNickname is absent, so only the other keys can abort parsing.
      ret.setSharerNickname(jsonObj.optString("cuNickname"));
      ret.setOpenStatus(jsonObj.getBoolean("OpenStatus"));
      ret.setPhotoPermission(jsonObj.getBoolean("PhotoPermission"));
      ret.setCallPermission(jsonObj.getBoolean("CallPermission"));
      ret.setFeedPermission(jsonObj.getBoolean("FeedPermission"));
      ret.setVideoPermission(jsonObj.getBoolean("VideoPermission"));

    } catch (JSONException e) {
      Logger.printThrowable(TAG, e);
    }
    return ret;
  }

  public SharingAccount() {}

  public SharingAccount(String username) {

    this.username = username;
  }

  /**
   * Stores userType exactly as given, without the code mapping that setUserType applies. userPass
   * is left at "".
   */
  public SharingAccount(String username, String userType, String sharer, String sharerNickname, String sharingPasswd, Boolean openStatus, Boolean videoPermission,
      Boolean feedPermission, Boolean callPermission, Boolean photoPermission) {
    super();
    this.username = username;
    this.userType = userType;
    this.sharer = sharer;
    this.sharerNickname = sharerNickname;
    this.sharingPasswd = sharingPasswd;
    OpenStatus = openStatus;
    VideoPermission = videoPermission;
    FeedPermission = feedPermission;
    CallPermission = callPermission;
    PhotoPermission = photoPermission;
  }

  public Boolean getCallPermission() {
    return CallPermission;
  }

  public Boolean getFeedPermission() {
    return FeedPermission;
  }

  public Boolean getOpenStatus() {
    return OpenStatus;
  }

  public Boolean getPhotoPermission() {
    return PhotoPermission;
  }

  public String getSharer() {
    return sharer;
  }

  public String getSharerNickname() {
    return sharerNickname;
  }

  public String getSharingPasswd() {
    return sharingPasswd;
  }

  public String getUserPass() {
    return userPass;
  }

  /**
   * 使用userType字段区分用户是第三方登录还是手机或者邮箱注册，其中第三方登录包括微信，qq，微博，facebook，twitter，手机需要区分是否包含@
   */
  public void setUserType(String userType) {

    switch (userType) {
      case "0":
        if (username.contains("@")) {
          this.userType = "EMAIL";
        } else {
          this.userType = "PHONE";
        }
        break;
      case "1":
        this.userType = "SinaWeibo";
        break;
      case "2":
        this.userType = "QQ";
        break;
      case "3":
        this.userType = "WeChat";
        break;
      case "4":
        this.userType = "Facebook";
        break;
      case "5":
        this.userType = "Twitter";
        break;
      default:
        break;
    }
  }

  public String getUserType() {
    return userType;
  }

  public String getUsername() {
    return username;
  }

  public Boolean getVideoPermission() {
    return VideoPermission;
  }

  public boolean isThirdParty() {

    // Anything other than PHONE or EMAIL counts as third party, including the default "" and
    // unmapped raw codes.
    boolean isThirdParty = !(userType.equals("PHONE") || userType.equals("EMAIL"));
    return isThirdParty;
  }

  public void setCallPermission(Boolean callPermission) {
    CallPermission = callPermission;

  }

  public void setFeedPermission(Boolean feedPermission) {
    FeedPermission = feedPermission;

  }

  public void setOpenStatus(Boolean openStatus) {
    OpenStatus = openStatus;

  }

  public void setPhotoPermission(Boolean photoPermission) {
    PhotoPermission = photoPermission;

  }

  public void setSharer(String sharer) {
    this.sharer = sharer;
  }

  public void setSharerNickname(String sharerNickname) {
    this.sharerNickname = sharerNickname;
  }

  public void setSharingPasswd(String sharingPasswd) {
    this.sharingPasswd = sharingPasswd;
  }

  public void setUserPass(String userPass) {
    this.userPass = userPass;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setVideoPermission(Boolean videoPermission) {
    VideoPermission = videoPermission;

  }

  /**
   * Returns a localized label only for the five third-party type names. PHONE, EMAIL and anything
   * else give "".
   */
  public String getUserTypeName() {
    String userTypeName = "";
    switch (userType) {
      case "SinaWeibo":
        userTypeName = AppContextHolder.getResourceString(R.string.account_manager_type_sina);
        break;
      case "QQ":
        userTypeName = AppContextHolder.getResourceString(R.string.account_manager_type_qq);
        break;
      case "WeChat":
        userTypeName = AppContextHolder.getResourceString(R.string.account_manager_type_weixin);
        break;
      case "Facebook":
        userTypeName = AppContextHolder.getResourceString(R.string.account_manager_type_facebook);
        break;
      case "Twitter":
        userTypeName = AppContextHolder.getResourceString(R.string.account_manager_twitter_account);
        break;

      default:
        break;
    }

    return userTypeName;
  }
}
