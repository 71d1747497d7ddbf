/*
 * Stand-in for ShareSDK (the third-party sign-in and share SDK, which no registry serves):
 * only the members the app calls.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context appContext;
    static boolean removeCookieOnAuthorize;

    public static Platform getPlatform(Context context, String name) {
        appContext = context.getApplicationContext();
        return new Platform(appContext, name);
    }

    /**
     * The form without a context uses the application: the one an earlier call passed, or the
     * process's own application, which the SDK finds by itself as the real one does.
     */
    public static Platform getPlatform(String name) {
        if (appContext == null) {
            try {
                appContext = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("ShareSDK has no application context", e);
            }
        }
        return new Platform(appContext, name);
    }

    /** Whether an authorization first clears the web login cookies, so the user signs in afresh. */
    public static void removeCookieOnAuthorize(boolean remove) {
        removeCookieOnAuthorize = remove;
    }
}
