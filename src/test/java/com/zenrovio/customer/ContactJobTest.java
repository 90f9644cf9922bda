package com.zenrovio.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: contacting the provider from the Account tab by call, WhatsApp or a message in the app. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobTest {

    @Rule public final Stub stub = new Stub();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainShellActivity shell;

    @Before
    public void open() throws Exception {
        shell = ShellTest.open(stub);
        shell.select(4);
    }

    /** Opens the contact sheet from the Account tab; returns its content. */
    private View sheet() {
        LoginTest.tap(ShellTest.tab(shell, 4).requireView(), "Contact your provider");
        return ShadowDialog.getLatestDialog().findViewById(R.id.sheet_root);
    }

    /** Taps a way to reach the provider; returns the screen or app it starts. */
    private Intent reach(String way) {
        LoginTest.tap(sheet(), way);
        return shadowOf(shell).getNextStartedActivity();
    }

    @Test
    public void callWhatsAppAndInAppMessageEachStartTheirApp() {
        Intent dial = reach("Call");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+254709555010", dial.getDataString());
        Intent wa = reach("WhatsApp");
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://wa.me/254709555011", wa.getDataString());
        assertEquals(SupportActivity.class.getName(), reach("Send a message in the app").getComponent().getClassName());
    }

    @Test
    public void withoutNumbersOnlyTheInAppMessageIsOffered() throws Exception {
        Session session = new Session(ctx);
        Stub.until(() -> session.getHome() != null);   // Home has stored its account; replace it now
        session.saveAccount(session.getAccount().put("support", new JSONObject().put("phone", " ")));
        View sheet = sheet();
        assertNotNull(LoginTest.find(sheet, "Your provider hasn't added a phone number yet."));
        assertNull(LoginTest.find(sheet, "Call"));
        assertNull(LoginTest.find(sheet, "WhatsApp"));
    }
}
