/*
 * Checks where LauncherActivity sends the user and how its app lock gates that choice, reading the
 * screens it starts through Robolectric's shadow. launch builds the launcher, requires it to
 * finish and returns the class it started. lockedLauncher marks the device secure and expects a
 * device-credential request from a launcher that stays open. ask reads that pending request, so a
 * test can answer it with OK or CANCELED.
 */
package com.zenrovio.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: LauncherActivity routes by session and asks the app lock first. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Rule public final Stub stub = new Stub();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts the launcher; returns the screen it opened, or null. */
    static Class<?> launch() throws Exception {
        // setup runs create, start and resume, so the launcher has already routed by the time get
        // returns.
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The launcher must finish whichever screen it opens, or none.
        assertTrue(a.isFinishing());
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    /** With a secure device, starts the launcher (whose app lock is on) and checks it asks for the credential. */
    static Activity lockedLauncher() {
        // The device is marked secure before the launcher is built, so the credential request can
        // appear during setup.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL",
                shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(a.isFinishing());
        return a;
    }

    /** The credential request the launcher is waiting on. */
    static Intent ask(Activity a) {
        // Peeking leaves the request queued, so receiveResult can be matched against the same
        // intent.
        return shadowOf(a).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void routesBySession() throws Exception {
        // With no session the launcher opens login, the account that still needs setup goes to
        // SetupActivity, and the set-up account reaches the shell.
        assertEquals(LoginActivity.class, launch());
        stub.signIn(ctx, "newcust", "welcome1");
        assertEquals(SetupActivity.class, launch());
        stub.signIn(ctx, "amina", "secret123");
        assertEquals(MainShellActivity.class, launch());
    }

    @Test
    public void appLockCancelledOpensNothing() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        new Session(ctx).setAppLocked(true);
        Activity a = lockedLauncher();
        // lockedLauncher already took the credential request off the started queue, so the null
        // below means nothing was started after the cancel.
        shadowOf(a).receiveResult(ask(a), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void appLockConfirmedOpensShell() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        new Session(ctx).setAppLocked(true);
        Activity a = lockedLauncher();
        // Only the OK result lets the launcher go on to the route the session picks, here the
        // shell.
        shadowOf(a).receiveResult(ask(a), Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(MainShellActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
