/*
 * Reads and writes two kinds of SharedPreferences files: one app-wide "hoison_settings" file and
 * one per user, named username plus "_hoison_settings". Keys are either fixed names or are
 * prefixed with a username or device id. Every setter commits synchronously, so the value is on
 * disk when it returns.
 */
package com.galberex.hp.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.galberex.hp.O2obApplication;

/**
 * 应用设置的存取
 * 
 */
public class SettingsStore {

	public static void setTempUsername(String username) {
		getSettings().edit().putString("tempUsername", username).commit();
	}

	public static String getTempUsername() {
		return getSettings().getString("tempUsername", "");
	}

	public static SharedPreferences getSettings() {
		return O2obApplication.getInstance().getSharedPreferences(
				"hoison_settings", Context.MODE_PRIVATE);
	}

	/**
	 * For user "u1" the file is "u1_hoison_settings". Each user's values stay separate from the
	 * app-wide file.
	 */
	public static SharedPreferences getUserSettings(String username) {
		return O2obApplication.getInstance().getSharedPreferences(
				username + "_hoison_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Stored in the app-wide file under the username-prefixed key; it is false until set.
	 */
	public static Boolean isPassCheckNoPrompt(String username) {
		return getSettings().getBoolean(username + "_pass_check_noPrompt",
				false);
	}

	public static String getSharingPassword(String userId, String deviceId) {
		// Empty when no password is stored for this device; callers then ask the user for it.
		return getUserSettings(userId).getString(deviceId + "_sharingPsd",
				"");
	}

	public static int getMessagePushStatus(String userId) {
		// An unset status reads as 1.
		return getUserSettings(userId).getInt("accepMessagePushStatus", 1);
	}

	public static void setSharingPassword(String userId, String deviceId,
			String password) {
		getUserSettings(userId).edit()
				.putString(deviceId + "_sharingPsd", password).commit();
	}

	public static void setMessagePushStatus(String userId, int status) {
		getUserSettings(userId).edit()
				.putInt("accepMessagePushStatus", status).commit();
	}

	public static void setPassCheckNoPrompt(String username, boolean b) {
		getSettings().edit().putBoolean(username + "_pass_check_noPrompt", b)
				.commit();
	}

	public static void setCameraPermission(boolean setting) {
		getSettings().edit().putBoolean("allowAccessCameraPermisson", setting)
				.commit();
	}

	/**
	 * This reads a key that setCameraPermission does not write, and it is false until something
	 * stores it.
	 */
	public static boolean isAudioPermissionAllowed() {
		return getSettings().getBoolean("allowAccessAudioPermisson", false);
	}

}
