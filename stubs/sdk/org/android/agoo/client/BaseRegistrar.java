/*
 * Stand-in for the push SDK's registrar: the device's push registration id, made once and kept.
 */
package org.android.agoo.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class BaseRegistrar {

    public static String getRegistrationId(Context context) {
        SharedPreferences store = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
        String id = store.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("registrationId", id).commit();
        }
        return id;
    }
}
