/*
 * Plain holder for a device id together with a network's SSID, password and security type. It has
 * only getters and setters and performs no validation.
 */
package com.galberex.hp.util.json;

public class AccessPointInfo {

	private String mDeviceId;
	private String mPassword;
	private String mSSID;
	/**
	 * Integer security-type code; no values are defined here, so callers decide what each one
	 * means.
	 */
	private int mSecureType;

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getSSID() {
		return mSSID;
	}

	public int getSecureType() {
		return mSecureType;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public void setSSID(String ssid) {
		mSSID = ssid;
	}

	public void setSecureType(int secureType) {
		mSecureType = secureType;
	}

}
