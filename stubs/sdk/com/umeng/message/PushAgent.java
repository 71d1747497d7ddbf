/*
 * Stand-in for the Umeng push SDK's PushAgent (no registry serves the SDK): whether push is on,
 * kept in the app's preferences.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

public class PushAgent {

    private final SharedPreferences store;

    private PushAgent(Context context) {
        store = context.getApplicationContext().getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void onAppStart() {
        store.edit().putLong("lastStart", System.currentTimeMillis()).commit();
    }

    public void enable() {
        store.edit().putBoolean("enabled", true).commit();
    }

    public void disable() {
        store.edit().putBoolean("enabled", false).commit();
    }

    public void removeAlias(String alias, String type) {
        store.edit().remove("alias_" + type + "_" + alias).commit();
    }

    public boolean isEnabled() {
        return store.getBoolean("enabled", false);
    }
}
