/*
 * Shows which devices are online on the signed-in account right now, and lets the user clear the
 * lock that ties their code to one device. onCreate builds the shared pulse animator, shows the
 * reset button only when the cached account allows it, and then runs check. check clears the
 * screen and starts the pulse, queries /api/connection, and on the reply stops the pulse and draws
 * exactly one outcome: error, unreachable, no devices, or online with one row per device.
 * confirmReset posts the reset from a sheet and runs check again after a success.
 */
package com.zenrovio.customer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesActivity extends BaseActivity {

    private ObjectAnimator pulse;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setPage(R.layout.activity_devices, "My devices");

        SwipeRefreshLayout refresh = findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.accent);
        // The swipe spinner is cleared at once because check shows its own progress through the
        // pulse dot, so the two indicators never run together.
        refresh.setOnRefreshListener(() -> { refresh.setRefreshing(false); check(); });

        Ui.tile(findViewById(R.id.d_icon), R.color.tile_blue, R.color.tile_blue_bg, 38);

        // The breathing dot while we check.
        pulse = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.pulse),
                PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.15f),
                PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.15f),
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
        // The duration is in milliseconds, and the infinite repeat keeps the dot animating until
        // check's callback cancels it.
        pulse.setDuration(1400);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);

        // Reset-lock is offered only when this account allows it.
        JSONObject account = session.getAccount();
        // A missing account and a missing flag both hide the button, because optBoolean falls back
        // to false.
        boolean canReset = account != null && account.optBoolean("can_reset_mac", false);
        View reset = findViewById(R.id.d_reset);
        reset.setVisibility(canReset ? View.VISIBLE : View.GONE);
        Ui.onTap(reset, v -> confirmReset());

        // This call must come after the pulse is built, because check starts and cancels that
        // animator.
        check();
    }

    /** Live query of the devices online on this account right now. */
    private void check() {
        TextView state = findViewById(R.id.d_state);
        TextView sub = findViewById(R.id.d_sub);
        state.setText("Checking your connection…");
        sub.setText("");
        ((LinearLayout) findViewById(R.id.d_list)).removeAllViews();
        findViewById(R.id.pulse).setVisibility(View.VISIBLE);
        pulse.start();

        api.get("/api/connection", session.getToken(), r -> {
            pulse.cancel();
            findViewById(R.id.pulse).setAlpha(0f);           // hide the dot before the result shows
            // When handledAuth reports that it dealt with the reply, nothing more is drawn and the
            // screen stays in its checking text.
            if (handledAuth(r)) return;

            ImageView icon = findViewById(R.id.d_icon);

            // A failed status or an empty body both end here. For example, a 429 shows "Checked
            // too often" with the wait hint, and a 500 shows "Couldn't check right now".
            if (!r.ok() || r.body == null) {
                // A 429 must say "too often", not "couldn't check".
                state.setText(r.status == 429 ? "Checked too often" : "Couldn't check right now");
                sub.setText(r.status == 429
                        ? "Wait a minute and pull down to try again."
                        : "Pull down to try again.");
                Ui.tile(icon, R.color.tile_amber, R.color.tile_amber_bg, 38);
                return;
            }

            JSONArray devices = r.body.optJSONArray("devices");
            // A missing devices array counts as zero, so such a reply shows "Not connected now"
            // unless it is flagged unreachable.
            int count = devices != null ? devices.length() : 0;

            // The provider's equipment didn't answer: that is not the same as "offline".
            if (r.body.optBoolean("unreachable", false)) {
                state.setText("Network not reachable");
                sub.setText("Your provider's equipment didn't answer. Try again shortly.");
                Ui.tile(icon, R.color.tile_amber, R.color.tile_amber_bg, 38);
                return;
            }

            // The unreachable test runs first, so an unanswered query with an empty list is never
            // shown as offline.
            if (count == 0) {
                state.setText("Not connected now");
                sub.setText("No device is online on your account at the moment.");
                Ui.tile(icon, R.color.tile_slate, R.color.tile_slate_bg, 38);
                return;
            }

            // A count of 3 gives "Online · 3 devices", and a count of 1 uses the singular.
            state.setText(count == 1 ? "Online · 1 device" : "Online · " + count + " devices");
            sub.setText("Connected to your network right now");
            Ui.tile(icon, R.color.tile_green, R.color.tile_green_bg, 38);

            LinearLayout list = findViewById(R.id.d_list);
            for (int i = 0; i < count; i++) {
                JSONObject d = devices.optJSONObject(i);
                View row = LayoutInflater.from(this)
                        .inflate(R.layout.item_row, list, false);
                ImageView dot = row.findViewById(R.id.row_icon);
                dot.setImageResource(R.drawable.ic_wifi);
                Ui.tile(dot, R.color.tile_green, R.color.tile_green_bg, 14);
                ((TextView) row.findViewById(R.id.row_title)).setText(d.optString("address", "Device"));
                // An empty MAC leaves only the vendor guess in the subtitle. "AA:BB:CC:00:11:22"
                // gives the address, a dot separator, and then the guess.
                String mac = d.optString("mac", "");
                ((TextView) row.findViewById(R.id.row_subtitle)).setText(
                        (mac.isEmpty() ? "" : mac + "  ·  ") + MacVendor.guess(mac));
                TextView amount = row.findViewById(R.id.row_amount);
                amount.setVisibility(View.VISIBLE);
                // The amount column of the shared row layout is reused to show uptime, and it is
                // blank when the field is absent.
                amount.setText(d.optString("uptime", ""));
                amount.setTextSize(12);
                list.addView(row);
            }
            // This runs only after every row has been added, so all of them are passed to
            // Ui.stagger together.
            Ui.stagger(list);
        });
    }

    /** Reset the "locked to one device" lock. */
    private void confirmReset() {
        Sheets.Sheet s = Sheets.make(this,
                "Reset device lock?",
                "Your code is locked to the device that used it first. " +
                        "Reset it to use the code on a new phone.",
                R.drawable.ic_reset, R.color.tile_red, R.color.tile_red_bg, "Reset now");
        s.go.setOnClickListener(v -> {
            // The sheet stays open in a busy state until the request returns.
            s.busy(true);
            api.post("/api/mac-reset", new JSONObject(), session.getToken(), r -> {
                if (r.ok()) {
                    s.dismiss();
                    Ui.snack(findViewById(R.id.d_list), r.message("Done. Connect from your new device."));
                    // check runs again so the list shows the state after the lock was cleared.
                    check();
                } else {
                    // Status 0 is treated as no network and uses the string resource. Other
                    // failures show the server's message, or "Could not reset." when it has none.
                    s.fail(r.status == 0 ? getString(R.string.network_error) : r.message("Could not reset."));
                }
            });
        });
        s.show();
    }
}
