/*
 * Drives the Home tab of the main shell under Robolectric against the stubbed server, signing in
 * through the Stub rule first so each test starts with a session. One test waits for the server's
 * home to fill the header, quick actions, week chart and recent list, then opens the network sheet
 * and follows its button to the speed test. Another saves a cached home and points the API at an
 * unreachable address, so only the cache can paint. The last buys a plan through ApiClient and
 * reselects Home to watch the ring change.
 */
package com.zenrovio.customer;

import static com.zenrovio.customer.MoneyKit.text;
import static com.zenrovio.customer.MoneyKit.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: the Home tab paints the cache, then the server's home, and opens the network sheet. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Rule public final Stub stub = new Stub();

    @Test
    public void homeShowsTheAccountAndOpensTheNetworkSheet() throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        View v = MoneyKit.shell(0).findViewById(R.id.scroll);
        ViewGroup recent = v.findViewById(R.id.recent);
        // Waiting on both the three recent rows and the balance means the server's answer has been
        // painted; MoneyKit.until idles the main looper 100 ms per poll so posts and layout run.
        until(() -> recent.getChildCount() == 3 && text(v, R.id.balance).equals("KES 2,500.00"));

        assertEquals("Amina Otieno", text(v, R.id.name));
        assertEquals("Home 15 Mbps", text(v, R.id.plan));
        assertEquals("Active", text(v, R.id.status));
        assertEquals(View.VISIBLE, v.findViewById(R.id.bell_badge).getVisibility());
        ViewGroup grid = v.findViewById(R.id.quick_grid);
        String[] labels = new String[grid.getChildCount()];
        // Labels are read in child order, so the assertion below also fixes the order of the
        // grid's tiles.
        for (int i = 0; i < labels.length; i++) labels[i] = text(grid.getChildAt(i), R.id.quick_label);
        assertArrayEquals(new String[] {"Renew", "Add money", "Send", "Usage", "Speed test", "Devices",
                "Contact", "Reset device", "Support"}, labels);
        // The last 7 seeded days, oldest first; today is the seed's last entry.
        long[] week = ReflectionHelpers.getField(v.findViewById(R.id.week_chart), "values");
        assertEquals(7, week.length);
        assertEquals(1_820_000_000L, week[6]);
        // The total is compared through Fmt.bytes, so the check depends on the byte count and not
        // on how Fmt formats it.
        assertEquals(Fmt.bytes(38_660_000_000L), text(v, R.id.week_total));
        // Child 2 is the third recent row.
        assertEquals("M-Pesa deposit QKT4XY7Z2P", text(recent.getChildAt(2), R.id.row_title));

        v.findViewById(R.id.site).performClick();
        // sheetTitle returns "" until a dialog is showing, so this waits for the sheet the site
        // card opens.
        until(() -> MoneyKit.sheetTitle().equals("Network is online"));
        MoneyKit.tap(MoneyKit.sheet(), R.id.sheet_go);
        // The sheet's go button starts SpeedTestActivity, read from the application's queue of
        // started activities.
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cachedHomeIsPaintedWhenTheServerIsAway() throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        // The cached name, plan and balance differ from the server's, so any value matching them
        // on screen came from the cache.
        new Session(RuntimeEnvironment.getApplication()).saveHome(new JSONObject(
                "{account:{service:{name:'Cached Name',plan:'Old plan'}},wallet:{currency:'KES',balance:'99.00'}}"));
        // With api.base on port 1 of the loopback address the home request fails, which shows the
        // network error while the cached values stay painted.
        System.setProperty("api.base", "http://127.0.0.1:1");
        MainShellActivity a = MoneyKit.shell(0);
        View root = a.getWindow().getDecorView();
        until(() -> LoginTest.find(root, a.getString(R.string.network_error)) != null);
        assertEquals("Cached Name", text(root, R.id.name));
        assertEquals("Old plan", text(root, R.id.plan));
        assertEquals("KES 99.00", text(root, R.id.balance));
    }

    @Test
    public void aRenewalReachesTheRingOnTheNextRefresh() throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        MainShellActivity a = MoneyKit.shell(0);
        View v = a.findViewById(R.id.scroll);
        // Waiting until a home is cached makes the expiry and ring hold server values before they
        // are captured.
        until(() -> new Session(a).getHome() != null);
        String before = text(v, R.id.expiry);
        assertEquals("12", ReflectionHelpers.getField(v.findViewById(R.id.ring), "center"));

        boolean[] renewed = {false};
        // The purchase goes straight to the API with the session token; the callback writes into a
        // one-element array because a lambda cannot assign a local boolean.
        new ApiClient().post("/api/wallet/purchase", new JSONObject().put("plan_id", 2),
                new Session(a).getToken(), r -> renewed[0] = r.ok());
        until(() -> renewed[0]);
        // Switching to tab 1 and back re-shows Home, and the wait holds until the expiry text
        // differs from the captured one.
        a.select(1);
        a.select(0);
        until(() -> !text(v, R.id.expiry).equals(before));
        // From 12 to 19: the purchase added seven days to the ring's center, read through
        // reflection.
        assertEquals("19", ReflectionHelpers.getField(v.findViewById(R.id.ring), "center"));
    }
}
