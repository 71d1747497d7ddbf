package com.galberex.hp.core;

import android.content.Context;

/**
 * The application context, for code that has no Context of its own. O2obApplication sets it.
 */
public class AppContextHolder {

    public static Context appContext;

    public static String getResourceString(int resId) {
        return appContext.getString(resId);
    }
}
