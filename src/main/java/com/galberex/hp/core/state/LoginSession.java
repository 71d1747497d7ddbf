/*
 * Holds the process-wide login state: an auth key and secret, plus loggedIn and verified flags.
 * buildAuthQuery appends the key, a millisecond timestamp, a nonce and a RequestSigner signature
 * as query parameters. If the key or secret is empty, signing logs the error, calls
 * OpenFireManager.handleLogout and yields an empty signature. logout clears the four fields,
 * removes the current user's device aliases, resets the stored user and removes the share-platform
 * accounts.
 */
package com.galberex.hp.core.state;

import android.app.Activity;

import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.command.OpenFireManager;
import com.galberex.hp.core.AppConfig;
import com.galberex.hp.crypto.RequestSigner;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.util.Logger;
import com.galberex.hp.util.StringUtil;

public class LoginSession  {

    private String TAG = "O2obLoginInfo";

    private static LoginSession instance;


   

    public static String getCurrentUsername() {
        return O2obUserManager.getInstance().getCurrentUser().getUsername();
    }


    private String key = "";

    private String secret = "";

    public boolean loggedIn = false;

    public boolean verified = false;



    public static LoginSession getInstance() {
        if (instance == null) {
            instance = new LoginSession();
        }
        return instance;
    }


    public String getKey() {
        return this.key;
    }


    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String buildAuthQuery() {
        String key = getKey();
        // The timestamp and nonce read the clock separately, so the nonce's millisecond prefix can
        // differ from the timestamp.
        String timestamp = currentTimestamp();
        String nonce = generateNonce();
        return "&auth_key=" + key + "&auth_timestamp=" + timestamp + "&auth_nonce=" + nonce + "&auth_signature=" + sign(nonce, timestamp);
    }


    public String getSecret() {
        return this.secret;
    }


    public String currentTimestamp() {
        return "" + System.currentTimeMillis();
    }


    public void setKey(String key) {
        this.key = key;
    }


    public String generateNonce() {
        // The nonce is the current milliseconds followed by five random alphanumerics, such as
        // aB3x9.
        return System.currentTimeMillis() + StringUtil.randomAlphanumeric(5);
    }


    public String sign(String nonce, String timestamp) {
        try {
            String key = getKey();
            String secret = getSecret();
            // An empty key or secret counts as an expired session: the thrown exception drops into
            // the catch, which logs out.
            if (("".equals(key)) || ("".equals(secret))) {
                throw new Exception("key、secret已失效，重新登录");
            }
            return RequestSigner.sign(key, nonce, timestamp, secret);
        } catch (Exception e) {
            Logger.printThrowable(TAG, e);
            OpenFireManager.handleLogout();
        }
        return "";
    }



    public void logout(Activity activity){
        this.key = "";
        this.secret = "";
        this.verified = false;
        this.loggedIn = false;

        // The user is read before resetUser, so its username is still available for removing its
        // aliases.
        O2obUser user = O2obUserManager.getInstance().getCurrentUser();
        AppConfig.getInstance().removeDeviceAliases(user.getUsername());
        O2obUserManager.getInstance().resetUser();
        ShareAccountManager.removeShareAccounts(activity);
    }


}
