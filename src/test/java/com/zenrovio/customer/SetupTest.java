/*
 * Runs SetupActivity for the account that still needs setup and checks its form, reusing
 * LoginTest's typing and error helpers on three fields. Bad entries are refused in order: username
 * length, then password length, then the match of the two passwords. Good entries save the new
 * username and open the shell as a fresh task.
 */
package com.zenrovio.customer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: SetupActivity checks the new credentials, saves them and opens the shell. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Rule public final Stub stub = new Stub();
    /**
     * The order matches the texts passed to submit: username, password, confirm.
     */
    private static final int[] FIELDS = {R.id.username, R.id.password, R.id.confirm};

    private Activity setup() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        stub.signIn(ctx, "newcust", "welcome1");
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private static String submit(Activity a, String... texts) {
        LoginTest.type(a, FIELDS, texts);
        return LoginTest.errorAfter(a, R.id.btn_sign_in, R.id.error);
    }

    @Test
    public void checksComeFirst() throws Exception {
        Activity a = setup();
        // The padded " ab " is refused, so the username is trimmed to 2 characters before the
        // length check of at least 3.
        assertEquals("Pick a username of at least 3 characters.", submit(a, " ab ", "secret99", "secret99"));
        // Five characters is one short of the six required.
        assertEquals("Use at least 6 characters for your password.", submit(a, "wanjiru", "12345", "12345"));
        assertEquals("The two passwords do not match.", submit(a, "wanjiru", "secret99", "secret98"));
    }

    @Test
    public void setupSavesAndOpensShell() throws Exception {
        Activity a = setup();
        LoginTest.type(a, FIELDS, "wanjiru", "secret99", "secret99");
        a.findViewById(R.id.btn_sign_in).performClick();
        LoginTest.nextScreen(a, MainShellActivity.class);
        Session s = new Session(a);
        // The saved account no longer needs setup and carries the new username.
        assertFalse(s.getAccount().getBoolean("needs_setup"));
        assertEquals("wanjiru", s.getAccount().getString("username"));
    }
}
