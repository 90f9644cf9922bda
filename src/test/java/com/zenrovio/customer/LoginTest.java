package com.zenrovio.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: LoginActivity signs in and says why it could not. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule public final Stub stub = new Stub();

    /** Types each text into the EditText with the matching id, in order. */
    static void type(Activity a, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(texts[i]);
    }

    /** Clicks the view and waits until the error line shows; returns its text. */
    static String errorAfter(Activity a, int button, int error) {
        a.findViewById(button).performClick();
        TextView e = a.findViewById(error);
        Stub.until(() -> e.getVisibility() == View.VISIBLE);
        return e.getText().toString();
    }

    /** Waits for the activity to start another screen; returns it, with its flags checked as a task reset. */
    static Intent nextScreen(Activity a, Class<?> expected) {
        Stub.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return next;
    }

    /** The first visible TextView under root whose text is exactly s, or null. */
    static TextView find(View root, String s) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && s.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable ancestor of the text s. */
    static void tap(View root, String s) {
        View v = find(root, s);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static final int[] FIELDS = {R.id.username, R.id.password};

    private Activity login(String user, String pass) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, FIELDS, user, pass);
        return a;
    }

    @Test
    public void signInStoresTokenAndOpensShell() {
        Activity a = login(" amina ", "secret123");
        a.findViewById(R.id.btn_sign_in).performClick();
        nextScreen(a, MainShellActivity.class);
        Session s = new Session(a);
        assertNotNull(s.getToken());
        assertEquals("amina", s.getAccount().optString("username"));
    }

    @Test
    public void refusedShowsServerMessage() {
        Activity a = login("amina", "wrong");
        assertEquals("Wrong username or password.", errorAfter(a, R.id.btn_sign_in, R.id.error));
        assertFalse(new Session(a).isLoggedIn());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsSaySo() {
        Activity a = login("amina", "");
        assertEquals("Enter your username and password.", errorAfter(a, R.id.btn_sign_in, R.id.error));
    }

    @Test
    public void noServerSaysNetworkError() {
        System.setProperty("api.base", "http://127.0.0.1:1");
        Activity a = login("amina", "secret123");
        assertEquals(a.getString(R.string.network_error), errorAfter(a, R.id.btn_sign_in, R.id.error));
    }
}
