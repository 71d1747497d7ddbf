/*
 * Checks that a launch runs the app's Application setup and that the sign-in screen fills its
 * username field from the value SettingsStore holds.
 */
package com.galberex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.easething.happypet.R;
import com.galberex.hp.activity.LoginActivity;
import com.galberex.hp.core.AppContextHolder;
import com.galberex.hp.core.helper.SettingsStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The host starts the Application and the launcher, and the sign-in screen shows. */
public class StartTest extends AppTestBase {

    @Test
    public void startShowsSignInWithTheRememberedUsername() {
        // The username is stored before launch, so LoginActivity can read it when it is created.
        SettingsStore.setTempUsername("bob@example.com");
        Activity first = launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof O2obApplication);
        assertEquals(RuntimeEnvironment.getApplication(), O2obApplication.getInstance());
        // The launch is expected to fill both the shared context holder and the database session.
        assertNotNull(AppContextHolder.appContext);
        assertNotNull(O2obApplication.getInstance().getDaoSession());
        assertTrue(first instanceof LoginActivity);
        assertEquals("bob@example.com", ((EditText) first.findViewById(R.id.ed_main)).getText().toString());
    }
}
