/*
 * Shows a customer's data usage for a 7, 30 or 90 day range fetched from /api/usage. onCreate
 * builds the range tabs, four stat rows and the chart's tap handler, then load fetches a range,
 * stores its daily array in a field and redraws the headline, chart, stats and per-day list from
 * it. The chart handler reads that same field, so a tap always describes the range last drawn. A
 * second field records the last range asked for, and replies for any other range are dropped.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer usage: a daily chart for the chosen range, download / upload
 * totals, the daily average, the busiest day and a per-day list.
 */
public class UsageActivity extends BaseActivity {

    /** Day-range tabs. */
    private static final int[] RANGES = {7, 30, 90};

    /**
     * Per-day objects from the last accepted reply, each read for date, total, bytes_out and
     * bytes_in; null until a reply arrives or when the reply has no daily array.
     */
    private JSONArray daily;

    /** The range last asked for; a reply for any other range is stale and dropped. */
    private int requested;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setPage(R.layout.activity_usage, "Usage");

        // range tabs: 7, 30 or 90 days
        TabLayout range = findViewById(R.id.range);
        // Tabs are added before the listener is attached, so building them starts no load; the
        // first fetch comes from the explicit load(7) below, matching RANGES[0].
        for (int r : RANGES) range.addTab(range.newTab().setText(r + " days"));
        range.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab t) {
                Ui.tick(range);
                // The tab position indexes RANGES directly, so tab order and array order must stay
                // aligned: position 2 loads 90 days.
                load(RANGES[t.getPosition()]);
            }
            @Override public void onTabReselected(TabLayout.Tab t) {}
            @Override public void onTabUnselected(TabLayout.Tab t) {}
        });

        stat(R.id.u_down, R.drawable.ic_arrow_down, R.color.tile_green, R.color.tile_green_bg, "Downloaded");
        stat(R.id.u_up, R.drawable.ic_arrow_up, R.color.tile_violet, R.color.tile_violet_bg, "Uploaded");
        stat(R.id.u_avg, R.drawable.ic_chart, R.color.tile_cyan, R.color.tile_cyan_bg, "Daily average");
        stat(R.id.u_peak, R.drawable.ic_bolt, R.color.tile_amber, R.color.tile_amber_bg, "Busiest day");

        // tap a bar to see that day's numbers
        BarChartView chart = findViewById(R.id.u_chart);
        chart.setOnSelect(index -> {
            // optJSONObject returns null for an index past the end, so a tap that outruns a
            // shorter daily array after a range change does nothing.
            JSONObject day = daily != null ? daily.optJSONObject(index) : null;
            if (day == null) return;
            ((TextView) findViewById(R.id.u_caption))
                    .setText(Fmt.shortDate(day.optString("date")).toUpperCase(Locale.US));
            ((TextView) findViewById(R.id.u_total)).setText(Fmt.bytes(day.optLong("total")));
            ((TextView) findViewById(R.id.u_hint)).setText(
                    "↓ " + Fmt.bytes(day.optLong("bytes_out"))
                    + "   ↑ " + Fmt.bytes(day.optLong("bytes_in")));
        });

        load(7);
    }

    /**
     * Fills the fixed parts of an included stat row, its icon tile and label; the value is written
     * later by setStat on each load.
     */
    private void stat(int id, int icon, int tint, int bg, String label) {
        View row = findViewById(id);
        ImageView ic = row.findViewById(R.id.stat_icon);
        ic.setImageResource(icon);
        Ui.tile(ic, tint, bg, 10);
        ((TextView) row.findViewById(R.id.stat_label)).setText(label);
    }

    private void setStat(int id, String value) {
        ((TextView) findViewById(id).findViewById(R.id.stat_value)).setText(value);
    }

    private void load(int days) {
        // Recorded before the request so the callback can compare: switching from 7 to 30 quickly
        // makes a late 7-day reply fail the days != requested check and be discarded.
        requested = days;
        api.get("/api/usage?days=" + days, session.getToken(), r -> {
            if (days != requested) return;
            if (handledAuth(r) || !r.ok() || r.body == null) {
                // Status 0 gets the network snackbar; auth handling and other failed replies
                // return silently, leaving the previous data on screen.
                if (r.status == 0)
                    Ui.snack(findViewById(R.id.body), getString(R.string.network_error));
                return;
            }
            daily = r.body.optJSONArray("daily");
            long totalAll = r.body.optLong("total_bytes", 0);

            // With no days the hotspot notice replaces the day list title, the chart gets empty
            // arrays, and the headline falls back to the server's total_bytes.
            boolean hasDays = daily != null && daily.length() > 0;
            findViewById(R.id.u_hotspot).setVisibility(hasDays ? View.GONE : View.VISIBLE);
            findViewById(R.id.u_days_title).setVisibility(hasDays ? View.VISIBLE : View.GONE);

            int n = hasDays ? daily.length() : 0;
            long[] values = new long[n];
            String[] labels = new String[n];
            long sum = 0, down = 0, up = 0, peak = 0;
            String peakDate = "";
            for (int i = 0; i < n; i++) {
                JSONObject d = daily.optJSONObject(i);
                values[i] = d.optLong("total");
                labels[i] = days == 7 ? Fmt.weekday(d.optString("date"))
                        : Fmt.dayLabel(d.optString("date"));
                sum += values[i];
                down += d.optLong("bytes_out");
                up += d.optLong("bytes_in");
                // Only a strictly larger total replaces the peak, so among equal days the earliest
                // in the array wins; if every day is 0, peak stays 0 and the stat shows a dash.
                if (values[i] > peak) { peak = values[i]; peakDate = Fmt.shortDate(d.optString("date")); }
            }

            ((TextView) findViewById(R.id.u_caption))
                    .setText(hasDays ? "Last " + days + " days" : "Total used");
            ((TextView) findViewById(R.id.u_total)).setText(Fmt.bytes(hasDays ? sum : totalAll));
            ((TextView) findViewById(R.id.u_hint))
                    .setText(hasDays ? "Touch the chart to see a day" : "");
            ((BarChartView) findViewById(R.id.u_chart)).setData(values, labels);

            // download / upload totals, average and busiest day
            setStat(R.id.u_down, Fmt.bytes(down));
            setStat(R.id.u_up, Fmt.bytes(up));
            // Integer division truncates: 1000 bytes over 7 days gives 142 per day. n is 0 only
            // when there are no days, which this guards.
            setStat(R.id.u_avg, n > 0 ? Fmt.bytes(sum / n) : "—");
            setStat(R.id.u_peak, peak > 0 ? Fmt.bytes(peak) + "\n" + peakDate : "—");

            LinearLayout list = findViewById(R.id.u_days);
            list.removeAllViews();
            // Walks the array backwards, so the last entry of daily becomes the top row.
            for (int i = n - 1; i >= 0; i--) {
                JSONObject d = daily.optJSONObject(i);
                View row = LayoutInflater.from(this).inflate(R.layout.item_row, list, false);
                ImageView ic = row.findViewById(R.id.row_icon);
                ic.setImageResource(R.drawable.ic_chart);
                Ui.tile(ic, R.color.tile_cyan, R.color.tile_cyan_bg, 14);
                ((TextView) row.findViewById(R.id.row_title)).setText(
                        Fmt.weekday(d.optString("date")) + ", " + Fmt.shortDate(d.optString("date")));
                ((TextView) row.findViewById(R.id.row_subtitle)).setText(
                        "↓ " + Fmt.bytes(d.optLong("bytes_out"))
                        + "   ↑ " + Fmt.bytes(d.optLong("bytes_in")));
                TextView t = row.findViewById(R.id.row_amount);
                t.setVisibility(View.VISIBLE);
                t.setText(Fmt.bytes(d.optLong("total")));
                list.addView(row);
            }
        });
    }
}
