/*
 * Checks the account screens' building blocks one by one: the number pattern for each dial code,
 * the text watcher that puts an input back to its last accepted text, the breed picker's grouping
 * by initial, and the change-password form's local checks. The last test drives the account screen
 * from the home menu and counts the server's HTTP calls.
 */
package com.galberex.hp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.easething.happypet.R;
import com.galberex.hp.AppTestBase;
import com.galberex.hp.bean.InputPatternWatcher;
import com.galberex.hp.bean.PhonePatterns;
import com.galberex.hp.view.dialog.PetSelectDialog;
import com.galberex.hp.view.sortlistview.PetItem;
import com.galberex.hp.view.sortlistview.PetListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules under the account jobs: dial code patterns, input watcher, breed order, password form. */
public class AccountRulesTest extends AppTestBase {

    @Test
    public void eachDialCodeHasItsOwnNumberPattern() {
        // Keys are dial codes without a plus sign, and each value is a regular expression matched
        // against the whole national number, so a wrong length fails just as a wrong prefix does.
        Map<String, String> patterns = PhonePatterns.getCountryPatterns();
        assertTrue("13812345678".matches(patterns.get("86")));
        assertFalse("12812345678".matches(patterns.get("86")));   // no such mobile prefix
        assertFalse("1381234567".matches(patterns.get("86")));    // one digit short
        assertTrue("2125550123".matches(patterns.get("1")));
        assertFalse("21255501234".matches(patterns.get("1")));
        // Lookup is by exact key, so a four-digit number passes under "1784" even though the
        // ten-digit "1" rule would refuse it.
        assertTrue("1234".matches(patterns.get("1784")));          // not the rule of "1"
        assertTrue("7700900123".matches(patterns.get("44")));
        assertFalse("77009a".matches(patterns.get("44")));
        // A code with no entry yields null, which leaves a caller with no pattern to match
        // against.
        assertNull(patterns.get("999"));
    }

    @Test
    public void theInputWatcherKeepsTheLastTextItsPatternAccepts() {
        Activity screen = launch();
        EditText plain = new EditText(screen);
        plain.addTextChangedListener(new InputPatternWatcher(plain));
        plain.setText("Tom, 2 ans\n");                               // any BMP text passes by default
        assertEquals("Tom, 2 ans\n", plain.getText().toString());
        plain.append("\uD83D\uDC31");                                // an emoji does not
        assertEquals("Tom, 2 ans\n", plain.getText().toString());
        // After the revert the cursor sits at the end of the restored text, not where the refused
        // characters were.
        assertEquals(plain.length(), plain.getSelectionEnd());

        final List<String> seen = new ArrayList<>();
        EditText digits = new EditText(screen);
        // With a callback the watcher narrows itself: after the first accepted change, onSuccess
        // installs a digits-only pattern, and onError records each text it is handed.
        digits.addTextChangedListener(new InputPatternWatcher(digits, new InputPatternWatcher.PatternCallback() {
            @Override
            public void onSuccess() {
                setPattern("[0-9]+");
            }

            @Override
            public void onError(String text) {
                seen.add(text);
            }
        }));
        digits.setText("12");
        digits.append("a");
        assertEquals("12", digits.getText().toString());
        digits.setText("");                                           // clearing is allowed
        assertEquals("", digits.getText().toString());
        digits.setText("x");
        assertEquals("", digits.getText().toString());
        // onError receives the text the field falls back to, "12", not the refused "12a".
        assertEquals("12", seen.get(0));
    }

    @Test
    public void breedsAreListedByInitialKeepingTheListsOrderWithinALetter() {
        PetSelectDialog picker = new PetSelectDialog(launch(), 0);
        ListView rows = picker.findViewById(R.id.country_lvcountry);
        PetListAdapter adapter = (PetListAdapter) rows.getAdapter();
        // Within a letter the breeds keep their source order, so "Alaskan Malamute" comes before
        // "Akita" and the B's are not sorted by full name.
        String[] first = {"Alaskan Malamute", "Akita", "Border Collie", "Bichon Frise", "Beagle"};
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], ((PetItem) adapter.getItem(i)).getName());
        }
        // Across the whole list the sort letters never decrease, so each letter maps to one run of
        // rows.
        for (int i = 1; i < adapter.getCount(); i++) {
            assertTrue(((PetItem) adapter.getItem(i - 1)).getSortLetter()
                    .compareTo(((PetItem) adapter.getItem(i)).getSortLetter()) <= 0);
        }
        assertEquals(2, adapter.getPositionForSection('B'));          // the side bar's jump
        // A letter with no breeds gives -1 rather than a nearby row.
        assertEquals(-1, adapter.getPositionForSection('X'));
    }

    @Test
    public void aPasswordFormThatDoesNotAgreeIsRefusedOnTheScreen() {
        Activity account = fromHomeMenu(R.id.sliding_menu_account);
        account.findViewById(R.id.mBtn_layout_changepsd).performClick();
        // Each form holds the old, new and confirm passwords plus the toast it must raise: an
        // unchanged password, a confirm that differs, and an empty confirm.
        String[][] forms = {
                {PASSWORD, PASSWORD, PASSWORD, account.getString(R.string.message_popwindow_newoldpasswordcannotsame)},
                {PASSWORD, "n3w", "n4w", account.getString(R.string.message_popwindow_newpassworddisaffinity)},
                {PASSWORD, "n3w", "", account.getString(R.string.message_popwindow_newpasswordnull)}};
        for (String[] form : forms) {
            ((EditText) account.findViewById(R.id.mEdit_old_psd)).setText(form[0]);
            ((EditText) account.findViewById(R.id.mEdit_new_psd)).setText(form[1]);
            ((EditText) account.findViewById(R.id.mEdit_confirm_psd)).setText(form[2]);
            account.findViewById(R.id.btn_change_userpwd).performClick();
            waitUntil(() -> form[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // No form may reach the server; all three must be caught on the screen.
        assertEquals(0, server.httpCalls("user?method=changePassword"));
    }
}
