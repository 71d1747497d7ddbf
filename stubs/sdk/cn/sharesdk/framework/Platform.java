/*
 * Stand-in for ShareSDK's Platform: one sign-in service, whose authorised account is kept in the
 * app's preferences under the platform's name.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class Platform {

    private final String name;
    private final SharedPreferences store;

    public Platform(Context context, String name) {
        this.name = name;
        this.store = context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    public boolean isAuthValid() {
        return store.contains("userId");
    }

    public void removeAccount() {
        store.edit().clear().commit();
    }
}
