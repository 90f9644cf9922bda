/*
 * Exercises the Account tab, reached by tapping the More item of a shell opened once Home has
 * loaded. Rows are found by their visible text and clicked through their nearest clickable
 * ancestor, and opens returns the screen the shell then started. Tests cover where the rows lead,
 * the contact sheet and share chooser, a dark theme that survives log out and is applied again
 * when App starts, and an app lock the next launcher asks for. The default night mode is reset
 * after every test.
 */
package com.zenrovio.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the Account tab's rows, the theme that outlives a log out, and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    @Rule public final Stub stub = new Stub();
    private MainShellActivity shell;
    private View tab;

    @Before
    public void setUp() throws Exception {
        shell = ShellTest.open(stub);
        shell.findViewById(R.id.nav_more).performClick();
        // Tab 4 is the Account tab's fragment, found by its "tab4" tag.
        tab = ShellTest.tab(shell, 4).requireView();
    }

    @After
    public void resetTheme() {
        // AppCompatDelegate keeps the night mode in static state shared by tests in the same
        // process, so it goes back to following the system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private String opens(String row) {
        LoginTest.tap(tab, row);
        // Each call consumes the next started activity, so checks must follow the order in which
        // rows are tapped.
        return shadowOf(shell).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsReachTheirScreens() {
        // The subtitle joins the username and the plan name.
        assertNotNull(LoginTest.find(tab, "@amina · Home 15 Mbps"));
        assertEquals(ProfileActivity.class.getName(), opens(shell.getString(R.string.profile)));
        assertEquals(PasswordActivity.class.getName(), opens(shell.getString(R.string.change_password)));
        assertEquals(SupportActivity.class.getName(), opens(shell.getString(R.string.support)));

        LoginTest.tap(tab, "Contact your provider");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(LoginTest.find(sheet.getWindow().getDecorView(), "WhatsApp"));
        // The contact sheet is dismissed so the tab can take the next tap.
        sheet.dismiss();

        LoginTest.tap(tab, "Share the app");
        Intent chooser = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://customer-portal.example"));
    }

    @Test
    public void themeIsStoredKeptOnLogOutAndAppliedAtStart() {
        LoginTest.tap(tab, "Theme");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.sheet_fields)).getChildAt(2).performClick(); // Dark
        // The choice is stored once the sheet's go button is tapped.
        sheet.findViewById(R.id.sheet_go).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, new Session(shell).getThemeMode());

        // Log out opens login and clears the account, but the theme mode stays in the session.
        assertEquals(LoginActivity.class.getName(), opens(shell.getString(R.string.log_out)));
        Session s = new Session(shell);
        assertFalse(s.isLoggedIn());
        assertNull(s.getAccount());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, s.getThemeMode());

        // Resetting the static mode first means the MODE_NIGHT_YES seen afterwards can only come
        // from App.onCreate reading the stored choice.
        resetTheme();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void appLockIsStoredAndAskedAtNextStart() {
        LoginTest.tap(tab, "App lock");
        // One tap turns the lock on and stores it, and the row then shows On.
        assertTrue(new Session(shell).isAppLocked());
        assertNotNull(LoginTest.find(tab, "On"));
        // A new launcher must now ask for the device credential, using the stored flag.
        LauncherTest.lockedLauncher();
    }
}
