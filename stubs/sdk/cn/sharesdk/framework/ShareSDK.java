/*
 * Stand-in for ShareSDK (the third-party sign-in and share SDK, which no registry serves):
 * only the members the app calls.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }
}
