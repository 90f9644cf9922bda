/*
 * Follows the bell from Home into NotificationsActivity and back, checking that reading messages
 * and viewing news clears Home's badge. The shell is held in an ActivityController so it can be
 * paused, stopped, restarted and resumed around the notifications screen, which is built from the
 * very intent the bell started. The test waits for list texts in both tabs, then checks the stored
 * number of the last seen announcement.
 */
package com.zenrovio.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 10: Notifications marks the inbox read and the news seen, which clears Home's bell badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    @Rule public final Stub stub = new Stub();

    @Test
    public void messagesAreMarkedReadAndNewsSeenWhichClearsTheBell() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        stub.signIn(ctx, "amina", "secret123");
        Session session = new Session(ctx);
        ActivityController<MainShellActivity> home = Robolectric.buildActivity(MainShellActivity.class).setup();
        View badge = home.get().findViewById(R.id.bell_badge);
        // The badge must show before the bell is tapped, or its later GONE would prove nothing.
        Stub.until(() -> session.getHome() != null && badge.getVisibility() == View.VISIBLE);

        home.get().findViewById(R.id.bell).performClick();
        Intent bell = shadowOf(home.get()).getNextStartedActivity();
        // Pausing and stopping Home mirrors it going behind the new screen, so the later restart
        // and resume are a real return to it.
        home.pause().stop();
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class, bell).setup().get();
        View list = a.findViewById(R.id.page_content);
        Stub.until(() -> LoginTest.find(list, "Support replied") != null
                && LoginTest.find(list, "Package renewed") != null);

        ((TabLayout) a.findViewById(R.id.list_tabs)).getTabAt(1).select();
        Stub.until(() -> LoginTest.find(list, "Weekly plan now 8 Mbps") != null
                && LoginTest.find(list, "Planned maintenance") != null);
        // Opening the news tab stores 2 as the last announcement seen.
        assertEquals(2, session.getSeenAnnouncement());

        a.finish();
        home.restart().resume();   // Back on Home: no unread message and no unseen news, so no badge
        Stub.until(() -> badge.getVisibility() == View.GONE);
    }
}
