/*
 * Stand-in for ShareSDK's PlatformActionListener: how a platform reports the end of an action
 * (authorization, user info, share). The stand-in calls it from a worker thread, as the SDK does.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> data);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
