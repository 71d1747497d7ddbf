/*
 * Checks the sign-in screen's third-party buttons and its dial-code picker. For Facebook, the
 * ShareSDK platform is authorized first, and a server account is created under a name built from
 * the platform user id. A WeChat tap with no WeChat app must stop at a toast. A US number is
 * refused under the default code and accepted once the country list returns the US code.
 */
package com.galberex.hp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.SQLiteManager.model.O2obUser;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.db2.O2obUserManager;
import com.galberex.hp.view.CountryListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/** Third-party sign-in and the country code on the sign-in screen. */
public class SignInWaysTest extends AppTestBase {

    /** The phone's account on the platform, which has signed in to the platform once. */
    private String platformUser(String name) {
        // Authorizing first and waiting for a valid session makes the platform's stored user id
        // available for building the server account name.
        Platform platform = ShareSDK.getPlatform(RuntimeEnvironment.getApplication(), name);
        platform.authorize();
        waitUntil(platform::isValid);
        return platform.getDb().getUserId();
    }

    private static O2obUser currentUser() {
        return O2obUserManager.getInstance().getCurrentUser();
    }

    @Test
    public void facebookSignInOpensTheFacebookAccountsHome() {
        // The server account must carry the name the app signs in with: the "4#" prefix followed
        // by the platform user id, as the username assertion below confirms.
        String login = "4#" + platformUser(Facebook.NAME);
        server.addAccount(login, "", "");
        LoginActivity screen = (LoginActivity) launch();
        screen.findViewById(R.id.dsf_facebook_login).performClick();
        assertTrue(start(waitForStarted(screen)) instanceof MainActivity);
        assertEquals("Facebook", currentUser().getUsertype());
        assertEquals(login, currentUser().getUsername());
        assertTrue(server.isOnline(login));
        // The username also reaches the data sync request made after sign-in.
        assertEquals(login, server.lastHttpParams("user?method=syncData").get("username"));
    }

    @Test
    public void weChatWithoutItsAppIsRefused() {
        LoginActivity screen = (LoginActivity) launch();
        screen.findViewById(R.id.dsf_weixin_login).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.wechat_client_inavailable), ShadowToast.getTextOfLatestToast());
        // Refusal means no activity was started at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aPickedDialCodeLetsThatCountrysNumberSignIn() {
        server.addAccount("2125550123", "pw", "Bob");
        LoginActivity screen = (LoginActivity) launch();
        EditText name = screen.findViewById(R.id.ed_main);
        name.setText("2125550123");
        ((EditText) screen.findViewById(R.id.passwd)).setText("pw");
        // China (+86) until another country is picked: a US number is refused.
        screen.findViewById(R.id.login).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Under +86 the ten-digit US number fails the dial code's pattern, so the phone-invalid
        // toast appears.
        assertEquals(screen.getString(R.string.login_phone_invalid), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.mTv_country).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        // The picker is requested with action "CountryList"; the test then starts it itself from
        // the captured intent.
        assertEquals("CountryList", request.getStringExtra("action"));
        Activity countries = start(request);
        ListView rows = (ListView) ((CountryListView) countries.findViewById(R.id.clCountry)).getChildAt(0);
        int row = 0;
        while (!"United States  +1".equals(rows.getAdapter().getItem(row))) row++;
        rows.performItemClick(null, row, row);
        assertTrue(countries.isFinishing());
        // The picker's result code and intent are handed back to the sign-in screen by hand
        // through receiveResult.
        shadowOf(screen).receiveResult(request, shadowOf(countries).getResultCode(),
                shadowOf(countries).getResultIntent());
        assertEquals("United States +1", ((TextView) screen.findViewById(R.id.mTv_country)).getText().toString());

        screen.findViewById(R.id.login).performClick();
        assertTrue(start(waitForStarted(screen)) instanceof MainActivity);
        // The same account now signs in by phone number.
        assertEquals("PHONE", currentUser().getUsertype());
        assertTrue(server.isOnline("2125550123"));
    }
}
