/*
 * Each test signs in, or tries to, through the sign-in screen against the server AppTestBase
 * prepares. It then runs the main looper until the outcome shows, either a device row on the home
 * list or a toast on the sign-in screen.
 */
package com.galberex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.easething.happypet.R;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.activity.MainActivity;
import com.galberex.hp.core.state.LoginSession;
import com.galberex.hp.db2.O2obUserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-in and the device list against the server stand-in. */
public class SignInTest extends AppTestBase {

    @Test
    public void signInShowsTheAccountsDevices() {
        // The device is registered before sign-in, so it is part of the account's list when the
        // home screen loads.
        server.addDevice("feeder01", USER, "Kitchen feeder");
        Activity home = signIn();
        assertTrue(home instanceof MainActivity);
        assertTrue(LoginSession.getInstance().verified);
        // An account signed in with email and password has the user type EMAIL.
        assertEquals("EMAIL", O2obUserManager.getInstance().getCurrentUser().getUsertype());
        ListView list = home.findViewById(R.id.device_listview);
        // The wait covers both the adapter holding the device and the list laying out its row,
        // because getChildAt below needs the row view.
        waitUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        TextView name = list.getChildAt(0).findViewById(R.id.txt_device_name);
        assertEquals("Kitchen feeder", name.getText().toString());
    }

    @Test
    public void unknownAccountIsRefusedOnTheSignInScreen() {
        LoginActivity login = typeSignIn("nobody@example.com", "x");
        // The toast is the outcome awaited; the refused sign-in must also leave no started screen.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_auth_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefused() {
        LoginActivity login = typeSignIn("", "");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Empty fields get their own message, distinct from the failed-authentication one.
        assertEquals(login.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
    }
}
