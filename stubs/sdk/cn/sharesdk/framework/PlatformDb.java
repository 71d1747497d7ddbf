/*
 * Stand-in for ShareSDK's PlatformDb: the account a platform has authorized on this device (its
 * user id and access token), kept in the app's preferences under the platform's name.
 */
package cn.sharesdk.framework;

import android.content.SharedPreferences;

public class PlatformDb {

    private final SharedPreferences store;

    PlatformDb(SharedPreferences store) {
        this.store = store;
    }

    /** The platform's id of the signed-in user, or null before authorization. */
    public String getUserId() {
        return store.getString("userId", null);
    }

    /** The access token of the last authorization, or null before authorization. */
    public String getToken() {
        return store.getString("token", null);
    }
}
