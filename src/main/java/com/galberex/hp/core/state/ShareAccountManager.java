/*
 * Removes the stored accounts for five ShareSDK platforms, QQ, Sina Weibo, WeChat, Facebook and
 * Twitter, using the given Activity.
 */
package com.galberex.hp.core.state;

import android.app.Activity;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareAccountManager {
    public static void removeShareAccounts(Activity activity){
        // Each platform is looked up by its NAME constant and has its account removed, in a fixed
        // order, with no check between calls.
        ShareSDK.getPlatform(activity, QQ.NAME).removeAccount();
        ShareSDK.getPlatform(activity, SinaWeibo.NAME).removeAccount();
        ShareSDK.getPlatform(activity, Wechat.NAME).removeAccount();
        ShareSDK.getPlatform(activity, Facebook.NAME).removeAccount();
        ShareSDK.getPlatform(activity, Twitter.NAME).removeAccount();
    }

}
