package com.zenrovio.customer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Add money in three steps: how much, where it was paid (tap a method to copy its details), and
 * the payment reference with an optional screenshot. The deposit is recorded on the server and
 * approved by the provider.
 */
public class AddMoneyActivity extends BaseActivity {

    private static final String[] TITLES = {"Amount", "Where you paid", "Payment reference"};

    /** 1 to 3. */
    private int step = 1;
    /** One page per step; only the current one is visible in step_host. */
    private final View[] pages = new View[3];
    private final List<JSONObject> methods = new ArrayList<>();
    private final List<View> choices = new ArrayList<>();
    /** -1 means no method has been chosen yet. */
    private int chosen = -1;
    private Uri proof;
    /** The recorded deposit's id once the server has accepted it, so a retry only re-sends the
     *  screenshot instead of recording the deposit twice. */
    private int recorded = 0;

    private EditText amount, reference;
    private LinearLayout methodList;
    private TextView methodNote, error;
    private View attach;
    private MaterialButton next;

    // Registered as a field so it exists before the activity is started.
    private final ActivityResultLauncher<String> pick = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                proof = uri;
                ((TextView) attach.findViewById(R.id.choice_title)).setText("Screenshot attached");
                attach.setSelected(true);
                attach.findViewById(R.id.choice_check).setVisibility(View.VISIBLE);
            });

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setPage(R.layout.activity_add_money, "Add money");
        Ui.padBottom(findViewById(R.id.stepper));
        LinearLayout host = findViewById(R.id.step_host);
        next = findViewById(R.id.step_next);

        // Step 1: the amount.
        LinearLayout one = page(host, "How much did you pay in?");
        amount = field(one, getString(R.string.amount),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Step 2: the payment methods, filled in when the wallet loads.
        LinearLayout two = page(host, "Pay to one of these, then pick it. Tap to copy the details.");
        methodNote = caption(two, "Loading payment details…");
        methodList = new LinearLayout(this);
        methodList.setOrientation(LinearLayout.VERTICAL);
        two.addView(methodList);

        // Step 3: the reference and an optional screenshot.
        LinearLayout three = page(host, "The transaction code from your payment message.");
        reference = field(three, "Payment reference", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        attach = choice(three, "Attach screenshot (optional)",
                "A photo of the payment message helps it get approved faster.", R.drawable.ic_add);
        Ui.onTap(attach, v -> pick.launch("image/*"));

        // The error line sits under every page and is hidden whenever the step changes.
        error = new TextView(this);
        error.setTextAppearance(R.style.T_Caption);
        error.setTextColor(ContextCompat.getColor(this, R.color.red));
        error.setPadding(0, Ui.dp(this, 12), 0, 0);
        error.setVisibility(View.GONE);
        host.addView(error);

        LinearLayout dots = findViewById(R.id.step_dots);
        for (int i = 0; i < 3; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
            p.setMargins(0, 0, Ui.dp(this, 6), 0);
            dots.addView(dot, p);
        }

        Ui.onTap(findViewById(R.id.step_back), v -> {
            if (step == 1) finish(); else show(step - 1);
        });
        Ui.onTap(next, v -> advance());

        show(1);
        loadMethods();
    }

    /** Where the customer can pay in, from the wallet. */
    private void loadMethods() {
        api.get("/api/wallet", session.getToken(), r -> {
            if (handledAuth(r)) return;
            if (!r.ok() || r.body == null) {
                methodNote.setText(r.status == 0 ? getString(R.string.network_error)
                        : "Couldn't load the payment details.");
                return;
            }
            JSONArray ms = r.body.optJSONArray("payment_methods");
            for (int i = 0; ms != null && i < ms.length(); i++) {
                JSONObject m = ms.optJSONObject(i);
                if (m == null) continue;
                final int index = methods.size();
                final String details = m.optString("details");
                methods.add(m);
                View row = choice(methodList, m.optString("name"), details, R.drawable.ic_card);
                choices.add(row);
                Ui.onTap(row, v -> {
                    select(index);
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("account", details));
                    Ui.snack(next, "Copied " + details);
                });
            }
            // With no methods listed, the step can be passed without choosing one.
            if (methods.isEmpty()) {
                methodNote.setText("Your provider hasn't listed payment details. "
                        + "Pay as they told you, then continue.");
            } else {
                methodNote.setVisibility(View.GONE);
            }
        });
    }

    private void select(int index) {
        chosen = index;
        for (int i = 0; i < choices.size(); i++) {
            View c = choices.get(i);
            c.setSelected(i == index);
            // INVISIBLE keeps the check's space, like the sheets.
            c.findViewById(R.id.choice_check).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void show(int s) {
        step = s;
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == s - 1 ? View.VISIBLE : View.GONE);
        }
        error.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.step_label)).setText("Step " + s + " of 3 · " + TITLES[s - 1]);
        next.setText(s == 3 ? "Submit" : "Next");
        // The current step's dot is a wide accent pill; the others stay small and grey.
        LinearLayout dots = findViewById(R.id.step_dots);
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(Ui.dp(this, 4));
            d.setColor(ContextCompat.getColor(this, i == s - 1 ? R.color.accent : R.color.separator));
            dot.setBackground(d);
            ViewGroup.LayoutParams lp = dot.getLayoutParams();
            lp.width = Ui.dp(this, i == s - 1 ? 20 : 7);
            dot.setLayoutParams(lp);
        }
    }

    /** Checks the current step, then moves on or submits. */
    private void advance() {
        if (step == 1) {
            if (Fmt.parseAmount(amount.getText().toString()) <= 0) { fail("Enter an amount."); return; }
            show(2);
        } else if (step == 2) {
            if (!methods.isEmpty() && chosen < 0) { fail("Choose where you paid."); return; }
            show(3);
        } else {
            if (reference.getText().toString().trim().isEmpty()) {
                fail("Enter the payment reference.");
                return;
            }
            submit();
        }
    }

    private void submit() {
        busy();
        // Already recorded on an earlier try: only the screenshot is left to send.
        if (recorded > 0) { upload(recorded); return; }
        JSONObject body = new JSONObject();
        try {
            // The trimmed text is sent as typed, like the other money forms.
            body.put("amount", amount.getText().toString().trim());
            body.put("method", chosen >= 0 ? methods.get(chosen).optString("name") : "");
            body.put("reference", reference.getText().toString().trim());
        } catch (JSONException ignored) {}
        api.post("/api/wallet/deposits", body, session.getToken(), r -> {
            if (handledAuth(r)) return;
            if (!r.ok()) {
                fail(r.status == 0 ? getString(R.string.network_error)
                        : r.message("Could not send the deposit."));
                return;
            }
            JSONObject deposit = r.body != null ? r.body.optJSONObject("deposit") : null;
            recorded = deposit != null ? deposit.optInt("id") : 0;
            if (proof != null) upload(recorded); else sent();
        });
    }

    /** Shrinks and sends the screenshot off the main thread; both calls block. */
    private void upload(int id) {
        final Uri uri = proof;
        final String token = session.getToken();
        final Handler main = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            byte[] bytes = ProofUpload.shrink(this, uri);
            String problem = bytes == null ? "That image couldn't be read."
                    : ProofUpload.send(token, id, bytes);
            main.post(() -> {
                // The deposit itself is saved either way, so the screen stays for another try.
                if (problem != null) fail(problem + " Your deposit was recorded.");
                else sent();
            });
        });
    }

    private void sent() {
        Ui.snack(next, "Deposit sent. It shows under History › Deposits once recorded.");
        // The delay leaves the snackbar visible before the screen closes.
        next.postDelayed(this::finish, 700);
    }

    private void busy() {
        next.setEnabled(false);
        error.setVisibility(View.GONE);
    }

    private void fail(String message) {
        next.setEnabled(true);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    // ── Building blocks ─────────────────────────────────────────────────────

    /** A step's page, with a short caption on top. */
    private LinearLayout page(LinearLayout host, String intro) {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        caption(p, intro);
        pages[host.getChildCount()] = p;
        host.addView(p);
        return p;
    }

    private TextView caption(LinearLayout parent, String text) {
        TextView t = new TextView(this);
        t.setTextAppearance(R.style.T_Caption);
        t.setText(text);
        t.setPadding(0, 0, 0, Ui.dp(this, 12));
        parent.addView(t);
        return t;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        TextInputLayout layout = (TextInputLayout) LayoutInflater.from(this)
                .inflate(R.layout.field_text, parent, false);
        layout.setHint(hint);
        EditText input = layout.findViewById(R.id.field_input);
        input.setInputType(inputType);
        parent.addView(layout);
        return input;
    }

    /** An item_choice card with a tinted icon; the check stays hidden until it is selected. */
    private View choice(LinearLayout parent, String title, String sub, int icon) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_choice, parent, false);
        ((TextView) row.findViewById(R.id.choice_title)).setText(title);
        TextView s = row.findViewById(R.id.choice_sub);
        if (sub == null || sub.isEmpty()) s.setVisibility(View.GONE); else s.setText(sub);
        ImageView ic = row.findViewById(R.id.choice_icon);
        ic.setImageResource(icon);
        Ui.tile(ic, R.color.tile_amber, R.color.tile_amber_bg, 12);
        parent.addView(row);
        return row;
    }
}
