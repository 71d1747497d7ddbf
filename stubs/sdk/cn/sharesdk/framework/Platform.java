/*
 * Stand-in for ShareSDK's Platform: one sign-in and share service. There is no platform server
 * here, so the platform is modelled on this device: its user is the one account of that
 * platform on the device (a stable id made once per device and platform), an authorization
 * issues a new access token for it, and a share posts a local picture and returns the post's id.
 * QQ and WeChat sign in through their client apps, so without the client installed (and, for QQ,
 * with client sign-in on) they fail with the platform's ClientNotExist exception. Results go to
 * the PlatformActionListener from a worker thread, as with the SDK.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.whatsapp.WhatsApp;

public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** What a share posts. Share type 2 is a picture. */
    public static class ShareParams {
        private String title;
        private String text;
        private String imagePath;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }

    private final Context context;
    private final String name;
    private final SharedPreferences store;
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    public Platform(Context context, String name) {
        this.context = context;
        this.name = name;
        this.store = context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return new PlatformDb(store);
    }

    /** True while an authorization is stored. */
    public boolean isValid() {
        return store.contains("token");
    }

    public void removeAccount() {
        store.edit().remove("userId").remove("token").commit();
    }

    /** Also clears the web login cookies when asked to. */
    public void removeAccount(boolean removeCookie) {
        removeAccount();
        if (removeCookie) {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    /** true signs in on the web only; false (the default) uses the platform's client app. */
    public void SSOSetting(boolean disabled) {
        ssoDisabled = disabled;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs the device's user of this platform in and reports ACTION_AUTHORIZING. */
    public void authorize() {
        run(ACTION_AUTHORIZING, new Action() {
            public HashMap<String, Object> perform() throws Throwable {
                signIn();
                return null;
            }
        });
    }

    /**
     * Reports a user's info under ACTION_USER_INFOR: with null, the signed-in user's (signing in
     * first when no authorization is stored); otherwise the given account's.
     */
    public void showUser(final String account) {
        run(ACTION_USER_INFOR, new Action() {
            public HashMap<String, Object> perform() throws Throwable {
                String id = account;
                if (id == null) {
                    if (!isValid()) {
                        signIn();
                    }
                    id = getDb().getUserId();
                }
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("id", id);
                return info;
            }
        });
    }

    /**
     * Posts the picture and reports the post's id. WhatsApp shares through its client app; the
     * others sign in first when no authorization is stored.
     */
    public void share(final ShareParams params) {
        run(ACTION_SHARE, new Action() {
            public HashMap<String, Object> perform() throws Throwable {
                if (params.imagePath == null || !new File(params.imagePath).canRead()) {
                    throw new FileNotFoundException("No picture to share: " + params.imagePath);
                }
                if (WhatsApp.NAME.equals(name)) {
                    if (!installed("com.whatsapp")) {
                        throw new IllegalStateException("WhatsApp client not installed");
                    }
                } else if (!isValid()) {
                    signIn();
                }
                int count = store.getInt("posts", 0) + 1;
                store.edit().putInt("posts", count).commit();
                HashMap<String, Object> result = new HashMap<String, Object>();
                result.put("id", name + "_" + count);
                result.put("title", params.title);
                result.put("text", params.text);
                result.put("shareType", params.shareType);
                return result;
            }
        });
    }

    private void signIn() throws Throwable {
        if (Wechat.NAME.equals(name) && !installed("com.tencent.mm")) {
            throw new WechatClientNotExistException();
        }
        if (QQ.NAME.equals(name) && !ssoDisabled && !installed("com.tencent.mobileqq")) {
            throw new QQClientNotExistException();
        }
        if (ShareSDK.removeCookieOnAuthorize) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        // 64 characters, about as long as the platforms' OAuth 2 access tokens.
        String token = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "");
        store.edit().putString("userId", deviceUserId()).putString("token", token).commit();
    }

    /** The id of this device's account on the platform: made once per device and platform. */
    private String deviceUserId() throws Exception {
        SharedPreferences device = context.getSharedPreferences("sharesdk_device", Context.MODE_PRIVATE);
        String installId = device.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            device.edit().putString("installId", installId).commit();
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((name + ":" + installId).getBytes("UTF-8"));
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append(String.format("%02x", digest[i]));
        }
        return id.toString();
    }

    private boolean installed(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private interface Action {
        HashMap<String, Object> perform() throws Throwable;
    }

    private void run(final int action, final Action work) {
        new Thread(new Runnable() {
            public void run() {
                PlatformActionListener l = listener;
                HashMap<String, Object> result;
                try {
                    result = work.perform();
                } catch (Throwable t) {
                    if (l != null) {
                        l.onError(Platform.this, action, t);
                    }
                    return;
                }
                if (l != null) {
                    l.onComplete(Platform.this, action, result);
                }
            }
        }, "ShareSDK-" + name).start();
    }
}
