/*
 * Checks the main shell's tab bar and openHistory on a shell opened once Home has loaded. Tab
 * fragments are found by the tag "tab" plus their index, and other test classes reuse tab and
 * open. Showing a tab hides the one before it, reshowing Home reloads and caches its data again,
 * tapping Home while it shows scrolls it to the top, and openHistory moves the history pager to
 * the page asked for.
 */
package com.zenrovio.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main shell: the tab bar shows, re-shows and reselects tabs, and openHistory opens a page. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Rule public final Stub stub = new Stub();
    private MainShellActivity shell;
    private Session session;

    /** Signs in as amina and opens the shell once Home has loaded. */
    static MainShellActivity open(Stub stub) throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        MainShellActivity a = Robolectric.buildActivity(MainShellActivity.class).setup().get();
        // Waiting for a cached home means every later check starts from loaded data.
        Stub.until(() -> new Session(a).getHome() != null);
        return a;
    }

    static Fragment tab(MainShellActivity a, int i) {
        // Returns null for a tab that was never created.
        return a.getSupportFragmentManager().findFragmentByTag("tab" + i);
    }

    @Before
    public void setUp() throws Exception {
        shell = open(stub);
        session = new Session(shell);
    }

    @Test
    public void barShowsTabsAndReshowReloads() {
        shell.findViewById(R.id.nav_wallet_slot).performClick();
        assertTrue(tab(shell, 2).isVisible());
        assertTrue(tab(shell, 0).isHidden());
        assertTrue(shell.findViewById(R.id.nav_wallet_slot).isSelected());

        // Clearing the cache means a non-null home afterwards can only come from the reload.
        session.saveHome(null);
        shell.findViewById(R.id.nav_home).performClick();
        assertTrue(tab(shell, 0).isVisible());
        assertTrue(tab(shell, 2).isHidden());
        // Home's onShown reloads, which caches the answer again.
        Stub.until(() -> session.getHome() != null);
    }

    @Test
    public void reselectScrollsHomeToTop() {
        NestedScrollView scroll = tab(shell, 0).requireView().findViewById(R.id.scroll);
        // 400 pixels down gives the reselect a scroll to undo.
        scroll.scrollTo(0, 400);
        assertTrue(scroll.getScrollY() > 0);
        shell.findViewById(R.id.nav_home).performClick();
        // Two seconds of virtual time let the smooth scroll's posted steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scroll.computeScroll(); // what the next drawn frame does with the running smooth scroll
        assertEquals(0, scroll.getScrollY());
    }

    @Test
    public void openHistoryShowsThePage() {
        // Tab 3 holds the history pager.
        shell.openHistory(HistoryFragment.PAGE_DEPOSITS);
        assertTrue(tab(shell, 3).isVisible());
        ViewPager2 pager = tab(shell, 3).requireView().findViewById(R.id.pager);
        Stub.until(() -> pager.getCurrentItem() == HistoryFragment.PAGE_DEPOSITS);

        // A second call while the tab already shows must still move the pager.
        shell.openHistory(HistoryFragment.PAGE_PAYMENTS);
        Stub.until(() -> pager.getCurrentItem() == HistoryFragment.PAGE_PAYMENTS);
    }
}
