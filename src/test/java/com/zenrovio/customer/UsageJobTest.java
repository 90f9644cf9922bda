/*
 * Signs in as a seeded account, builds UsageActivity and waits for a view that only shows once
 * data has loaded, then checks formatted figures. The seven-day test also taps a bar with a raw
 * down/up pair, switches range by tab and samples the drawn chart.
 */
package com.zenrovio.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 11: Usage's totals, average, busiest day, a tapped bar, the 30-day range and the hotspot notice. */
@RunWith(RobolectricTestRunner.class)
public class UsageJobTest {

    @Rule public final Stub stub = new Stub();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Native graphics mode makes the chart draw real pixels into the bitmap read near the end.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sevenDaysShowTotalsAndATappedBarShowsItsDay() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        UsageActivity a = Robolectric.buildActivity(UsageActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The days title becoming visible is the signal that the usage data has arrived.
        Stub.until(() -> a.findViewById(R.id.u_days_title).getVisibility() == View.VISIBLE);
        assertEquals("Last 7 days", MoneyKit.text(root, R.id.u_caption));
        // The seed's last seven days: 38.66e9 bytes in all, 36.15e9 down, busiest day 10.01e9 (1024-based units).
        assertEquals("36.00 GB", MoneyKit.text(root, R.id.u_total));
        // 36.15e9 bytes divided by 1,073,741,824 is 33.67.
        assertEquals("33.67 GB", MoneyKit.text(a.findViewById(R.id.u_down), R.id.stat_value));
        // Upload is the rest, 38.66e9 − 36.15e9 = 2.51e9 bytes, which is 2.34 GB.
        assertEquals("2.34 GB", MoneyKit.text(a.findViewById(R.id.u_up), R.id.stat_value));
        // The 36.00 GB total over seven days gives 5.14 GB.
        assertEquals("5.14 GB", MoneyKit.text(a.findViewById(R.id.u_avg), R.id.stat_value));
        // The busiest-day stat has the amount on its first line and the day's label on its second.
        String[] peak = MoneyKit.text(a.findViewById(R.id.u_peak), R.id.stat_value).split("\n");
        assertEquals("9.32 GB", peak[0]);
        assertEquals(7, ((LinearLayout) a.findViewById(R.id.u_days)).getChildCount());

        View chart = a.findViewById(R.id.u_chart);
        // 4.5/7 of the width is the centre of the fifth of seven equal slots.
        float x = chart.getWidth() / 7f * 4.5f;   // the fifth bar, the busiest day
        // A down and an up at one point make one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, chart.getHeight() / 2f, 0));
        }
        // The tap makes that day's label, upper-cased, the caption and its amount the total.
        assertEquals(peak[1].toUpperCase(Locale.US), MoneyKit.text(root, R.id.u_caption));
        assertEquals("9.32 GB", MoneyKit.text(root, R.id.u_total));

        ((TabLayout) a.findViewById(R.id.range)).getTabAt(1).select();
        // Tab 1 selects 30 days; the caption changes once it has loaded.
        Stub.until(() -> MoneyKit.text(root, R.id.u_caption).equals("Last 30 days"));
        assertEquals(30, ((LinearLayout) a.findViewById(R.id.u_days)).getChildCount());
        // The new range drops the tapped bar, so the first bar is drawn in full colour, not dimmed.
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        boolean full = false;
        for (int y = 0; y < drawn.getHeight(); y++) {
            // width/60 is the centre of the first of 30 slots; any row of that column in the
            // accent colour counts.
            full |= drawn.getPixel(chart.getWidth() / 60, y) == ContextCompat.getColor(ctx, R.color.accent);
        }
        assertTrue(full);
        assertEquals(View.GONE, a.findViewById(R.id.u_hotspot).getVisibility());
    }

    @Test
    public void aHotspotAccountGetsTheNoticeAndItsLifetimeTotal() throws Exception {
        stub.signIn(ctx, "newcust", "welcome1");
        UsageActivity a = Robolectric.buildActivity(UsageActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Stub.until(() -> a.findViewById(R.id.u_hotspot).getVisibility() == View.VISIBLE);
        assertEquals("Total used", MoneyKit.text(root, R.id.u_caption));
        assertEquals("700 MB", MoneyKit.text(root, R.id.u_total));
        assertEquals("—", MoneyKit.text(a.findViewById(R.id.u_avg), R.id.stat_value));
    }
}
