/*
 * Checks how form screens and the shell react to each server outcome. A save that succeeds updates
 * the cached account, and an unreachable base shows network_error. A refusal shows the server's
 * message and keeps the session. A bogus token saved over a real sign-in is refused, and that
 * clears the session and opens LoginActivity. Fields are filled by position in form_fields, and
 * errors are read after tapping form_save.
 */
package com.zenrovio.customer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17 and ApiClient's error paths: no server, a refusal, and a 401 from a screen or a tab. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Rule public final Stub stub = new Stub();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens a form screen and types the texts into its fields in order. */
    private static Activity form(Class<? extends Activity> screen, String... texts) {
        // Texts go to fields by position, so they must follow the screen's field order; fields
        // beyond the given texts stay empty.
        Activity a = Robolectric.buildActivity(screen).setup().get();
        ViewGroup fields = a.findViewById(R.id.form_fields);
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.getChildAt(i).findViewById(R.id.field_input)).setText(texts[i]);
        }
        return a;
    }

    private static String error(Activity a) {
        return LoginTest.errorAfter(a, R.id.form_save, R.id.form_error);
    }

    private void bogusSession() throws Exception {
        // A real sign-in gives a valid cached account; only the token is replaced, so the next
        // authorised request is refused.
        JSONObject account = stub.signIn(ctx, "amina", "secret123");
        new Session(ctx).save("bogus", account);
    }

    @Test
    public void profileSaveReachesServer() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        // The padded phone is expected back trimmed in the cached account.
        Activity a = form(ProfileActivity.class, " +254 700 000 001 ");
        a.findViewById(R.id.form_save).performClick();
        // The save runs asynchronously, so the test polls the cached service phone until it
        // matches.
        Stub.until(() -> "+254 700 000 001".equals(
                new Session(ctx).getAccount().optJSONObject("service").optString("phone")));
    }

    @Test
    public void noServerSaysNetworkError() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        System.setProperty("api.base", "http://127.0.0.1:1");
        assertEquals(ctx.getString(R.string.network_error), error(form(ProfileActivity.class)));
    }

    @Test
    public void refusalShowsServerMessage() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        // A wrong current password with matching new ones, so only the server can refuse it.
        Activity a = form(PasswordActivity.class, "not-it", "secret99", "secret99");
        assertEquals("Your current password is not right.", error(a));
        // A refusal, unlike an unauthorised reply, leaves the session signed in.
        assertTrue(new Session(ctx).isLoggedIn());
    }

    @Test
    public void unauthorisedScreenSignsOut() throws Exception {
        bogusSession();
        Activity a = form(ProfileActivity.class);
        a.findViewById(R.id.form_save).performClick();
        LoginTest.nextScreen(a, LoginActivity.class);
        assertFalse(new Session(ctx).isLoggedIn());
        assertNull(new Session(ctx).getAccount());
    }

    @Test
    public void unauthorisedTabSignsOut() throws Exception {
        bogusSession();
        // Opening the shell loads its first tab, whose request with the bogus token is refused and
        // leads to the login screen.
        Activity shell = Robolectric.buildActivity(MainShellActivity.class).setup().get();
        LoginTest.nextScreen(shell, LoginActivity.class);
        assertFalse(new Session(ctx).isLoggedIn());
    }
}
