/*
 * Each test signs in as amina, builds SupportActivity and waits until both seeded tickets are
 * listed before acting. The send helper drives the new-message sheet through the latest dialog;
 * the thread helper turns a row tap into a TicketActivity built from the recorded Intent.
 */
package com.zenrovio.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: support tickets, a new message (an empty one refused) and a ticket's thread. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    @Rule public final Stub stub = new Stub();
    private SupportActivity a;
    private View list;

    @Before
    public void open() throws Exception {
        // The session is saved before the activity is built, so its first load is made as this
        // account.
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        list = a.findViewById(R.id.page_content);
        // Waiting for both subjects means the list has loaded before any test taps or reads it.
        Stub.until(() -> LoginTest.find(list, "Billing") != null && LoginTest.find(list, "Slow internet") != null);
    }

    /** Taps New message, types the text and taps Send; returns the sheet. */
    private Dialog send(String message) {
        a.findViewById(R.id.fab).performClick();
        // The sheet is the latest dialog, so nothing else may open a dialog between the tap and
        // here.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.field_input)).setText(message);
        sheet.findViewById(R.id.sheet_go).performClick();
        return sheet;
    }

    @Test
    public void aNewMessageIsSentAndListed() {
        Dialog sheet = send("Router keeps rebooting");
        // Both parts are needed: the sheet closing alone does not show that the new ticket reached
        // the list.
        Stub.until(() -> !sheet.isShowing() && LoginTest.find(list, "Router keeps rebooting") != null);
        assertNotNull(LoginTest.find(list, "No internet"));   // the preselected topic
    }

    @Test
    public void anEmptyMessageIsRefused() {
        Dialog sheet = send("   ");
        // One short looper pass lets posted work run; the sheet must still be open afterwards.
        Stub.until(() -> true);
        assertTrue(sheet.isShowing());
        assertEquals("Write a short message.", ((TextView) sheet.findViewById(R.id.sheet_error)).getText().toString());
    }

    /** Taps the ticket row and opens the screen it starts; returns that screen's thread. */
    private View thread(String subject) {
        LoginTest.tap(list, subject);
        // getNextStartedActivity removes the Intent it returns, so each call of this helper reads
        // the Intent from its own tap.
        Intent next = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(TicketActivity.class, next).setup().get().findViewById(R.id.thread);
    }

    @Test
    public void aTicketOpensItsThread() {
        View answered = thread("Slow internet");
        assertNotNull(LoginTest.find(answered, "Speeds drop every evening after 8pm."));
        assertNotNull(LoginTest.find(answered, "Support"));
        assertNotNull(LoginTest.find(answered, "We have reset your line. Restart the router and you should be back online."));
        assertNotNull(LoginTest.find(thread("Billing"), "Waiting for a reply"));
    }
}
