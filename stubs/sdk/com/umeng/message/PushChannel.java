/*
 * Stand-in for the Umeng push SDK's receiving end (no registry serves the SDK): the push channel a
 * server sends to by registration id (BaseRegistrar's id, which the app syncs as its deviceToken).
 * A message for this device is handed on, while push is enabled, as the SDK does it: the app's push
 * service (the manifest service that extends UmengBaseIntentService) is started with the message's
 * JSON as the extra "body".
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.android.agoo.client.BaseRegistrar;

public final class PushChannel {

    private PushChannel() {
    }

    /** One message sent to {@code registrationId}; returns whether the app's push service was started. */
    public static boolean deliver(Context context, String registrationId, String body) {
        if (!BaseRegistrar.getRegistrationId(context).equals(registrationId)
                || !PushAgent.getInstance(context).isEnabled()) {
            return false;
        }
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                if (UmengBaseIntentService.class.isAssignableFrom(
                        Class.forName(service.name, false, context.getClassLoader()))) {
                    context.startService(new Intent().setClassName(context, service.name).putExtra("body", body));
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return false;
        }
        return false;
    }
}
