/*
 * Renders the customer's packages tab, with the current plan card, a pending-request banner, plan
 * cards and an auto-renew picker. load fires three independent requests for the account, renewal
 * requests and plans. Each callback redraws its own section and first checks isAdded or getView,
 * because replies can arrive after the view is gone. Account features set renewalsOn and walletOn,
 * which decide which buy, request and auto-renew controls appear. A plan's buy sheet either pays
 * from the wallet or files a renewal request, and success reloads everything. pendingId and
 * lastPlans carry results of the last load to the cancel button and the auto-renew picker.
 */
package com.zenrovio.customer;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packages — your plan card, renew now or request renewal, and auto-renew.
 */
public class PackagesFragment extends TabFragment {

    private SwipeRefreshLayout refresh;
    private LinearLayout plans;
    /**
     * Id of the first pending renewal request found by the last load, or 0 when there is none. At
     * 0 cancelPending does nothing.
     */
    private int pendingId = 0;
    /**
     * Both flags start true and are overwritten by renderCurrent. A missing features object or key
     * counts as on.
     */
    private boolean renewalsOn = true;
    private boolean walletOn = true;
    /** The last-loaded plan list, for the auto-renew picker. */
    private JSONArray lastPlans;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_packages, container, false);
    }

    /**
     * Wires pull-to-refresh, the tap handlers and the icon tiles, then starts the first load.
     */
    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        header(view, "Packages", "Renew or switch your internet");

        refresh = view.findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.accent, R.color.brand_cyan);
        // Pull-to-refresh reruns load. The spinner is stopped only in the plans callback.
        refresh.setOnRefreshListener(this::load);
        plans = view.findViewById(R.id.plans);

        Ui.tile(view.findViewById(R.id.current_icon), R.color.tile_blue, R.color.tile_blue_bg, 14);
        Ui.onTap(view.findViewById(R.id.pending_cancel), v -> cancelPending());
        Ui.onTap(view.findViewById(R.id.request_plain), v -> requestPlain());
        Ui.tile(view.findViewById(R.id.auto_icon), R.color.tile_violet, R.color.tile_violet_bg, 14);
        Ui.onTap(view.findViewById(R.id.auto_card), v -> chooseAutoRenew());

        load();
    }

    /** Reloads whenever the tab is shown again. */
    @Override public void onShown() {
        if (!isAdded()) return;
        load();
    }
    private void load() {
        // Draws the cached account synchronously first, so the card and feature flags are set
        // before any reply, as long as an account is cached.
        renderCurrent(session.getAccount());
        api.get("/api/me", session.getToken(), r -> {
            // On any failure the cached drawing stays. On success the account is stored and then
            // redrawn.
            if (!isAdded() || handledAuth(r) || !r.ok() || r.body == null) return;
            session.saveAccount(r.body.optJSONObject("account"));
            renderCurrent(r.body.optJSONObject("account"));
        });
        // A request still waiting on the provider's approval.
        api.get("/api/renewal-requests?per_page=5", session.getToken(), r -> {
            if (!isAdded() || !r.ok() || r.body == null) return;
            JSONArray list = r.body.optJSONArray("requests");
            // Reset before scanning so a request that is no longer pending hides the banner. The
            // loop stops at the first pending entry.
            pendingId = 0;
            String name = "";
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject req = list.optJSONObject(i);
                if (req != null && "pending".equals(req.optString("status"))) {
                    pendingId = req.optInt("id");
                    JSONObject p = req.optJSONObject("plan");
                    // A plan named Gold gives "Gold — waiting for your provider to approve.";
                    // without a plan object only the waiting text remains.
                    name = (p != null ? p.optString("name") + " — " : "") + "waiting for your provider to approve.";
                    break;
                }
            }
            View v = getView();
            if (v == null) return;
            v.findViewById(R.id.pending_banner).setVisibility(pendingId > 0 ? View.VISIBLE : View.GONE);
            ((TextView) v.findViewById(R.id.pending_text)).setText(name);
        });
        api.get("/api/plans", session.getToken(), r -> {
            if (!isAdded()) return;
            // Runs whatever the outcome. On failure the list is null, which shows the no-plans
            // message.
            refresh.setRefreshing(false);
            View v = getView();
            if (v == null) return;
            v.findViewById(R.id.plans_skeleton).setVisibility(View.GONE);
            JSONArray list = r.ok() && r.body != null ? r.body.optJSONArray("plans") : null;
            // A failed load clears this, so the auto-renew picker then reports that no packages
            // are listed.
            lastPlans = list;
            renderPlans(v, list);
        });
    }

    // ---------------------------------------------------------------- current

    private void renderCurrent(JSONObject a) {
        View v = getView();
        // Does nothing when the view is gone or no account is known.
        if (v == null || a == null) return;
        JSONObject service = a.optJSONObject("service");
        JSONObject features = a.optJSONObject("features");
        // Which controls we show follows the account's features.
        renewalsOn = features == null || features.optBoolean("renewals", true);
        walletOn = features == null || features.optBoolean("wallet", true);
        // The isNull checks stop an explicit JSON null from being shown as the text "null".
        String plan = service == null || service.isNull("plan") ? "—" : service.optString("plan");
        String exp = service == null || service.isNull("expires_at") ? null : service.optString("expires_at");
        // Days are computed only when there is an expiry. For example, 1 reads "1 day left", while
        // 0 or less reads "Expired …".
        long days = exp != null ? Fmt.daysUntil(exp) : 0;

        ((TextView) v.findViewById(R.id.current_plan)).setText(plan);
        ((TextView) v.findViewById(R.id.current_expiry)).setText(exp == null ? "No expiry set"
                : days > 0 ? days + (days == 1 ? " day" : " days") + " left · until " + Fmt.shortDate(exp)
                : "Expired " + Fmt.shortDate(exp));
        // A passed expiry forces the chip to expired whatever status the server sent. With no
        // service object the chip gets an empty status.
        Ui.chip(v.findViewById(R.id.current_chip),
                exp != null && days <= 0 ? "expired" : service == null ? "" : service.optString("status"));

        // Auto-renew needs the wallet and renewals, and is PPPoE only.
        boolean isPppoe = "pppoe".equals(a.optString("type"));
        // The card is hidden unless the account type is pppoe and both flags are on.
        v.findViewById(R.id.auto_card).setVisibility(isPppoe && walletOn && renewalsOn ? View.VISIBLE : View.GONE);
        JSONObject on = a.optJSONObject("auto_renew");
        ((TextView) v.findViewById(R.id.auto_text)).setText(on == null
                ? "Off · renew by itself from your wallet"
                : on.optString("name") + " · renews from your wallet when it ends");
        // Any auto_renew object counts as on. A missing or null one counts as off.
        Ui.chip(v.findViewById(R.id.auto_chip), on == null ? "off" : "on");
    }

    // ------------------------------------------------------------------ plans

    private void renderPlans(View v, JSONArray list) {
        // Rebuilds the cards from scratch each time, so repeated loads do not stack duplicates.
        plans.removeAllViews();
        boolean empty = list == null || list.length() == 0;
        v.findViewById(R.id.no_plans).setVisibility(empty ? View.VISIBLE : View.GONE);
        // The plain request button follows renewalsOn even when the list is empty, so the empty
        // state can still offer a request.
        v.findViewById(R.id.request_plain).setVisibility(renewalsOn ? View.VISIBLE : View.GONE);
        if (!renewalsOn) {
            ((TextView) v.findViewById(R.id.no_plans_text)).setText(
                    "Renewing from the app is turned off on your network. Contact your provider.");
        }
        if (empty) return;

        String currency = currency();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            if (p == null) continue;
            View card = LayoutInflater.from(requireContext()).inflate(R.layout.item_package, plans, false);
            // A missing days value gives 0, which also suppresses the per-day figure below.
            int days = p.optInt("days");
            ((TextView) card.findViewById(R.id.pkg_days)).setText(String.valueOf(days));
            ((TextView) card.findViewById(R.id.pkg_days_unit)).setText(days == 1 ? "DAY" : "DAYS");
            ((TextView) card.findViewById(R.id.pkg_name)).setText(p.optString("name"));
            ((TextView) card.findViewById(R.id.pkg_price)).setText(Fmt.money(currency, p.optString("price")));

            // Cost per day.
            double total = Fmt.parseAmount(p.optString("price"));
            // A price parsing to 300 over 30 days gives 10, printed with no decimals. Zero days or
            // a zero price leaves the daily part out.
            double perDay = days > 0 ? total / days : 0;
            String speed = p.isNull("speed") ? "" : p.optString("speed", "");
            String daily = perDay > 0
                    ? String.format(Locale.US, "≈ %s %.0f / day", currency, perDay).trim() : "";
            ((TextView) card.findViewById(R.id.pkg_note)).setText(
                    speed.isEmpty() ? daily : speed + (daily.isEmpty() ? "" : "  ·  " + daily));

            // A different gradient per card.
            int[][] bands = {
                    {0xFF2047D8, 0xFF18B6E8}, {0xFF6D4AFF, 0xFFEC4899},
                    {0xFF059669, 0xFF18B6E8}, {0xFFFF6A3D, 0xFFEC4899}
            };
            // The gradient cycles by list index, so the sixth entry (i = 5) uses 5 % 4 = 1, the
            // second pair. Skipped null entries still advance i.
            card.findViewById(R.id.pkg_band).setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    bands[i % bands.length]));

            // FAQs — a count, and a closer look on tap.
            JSONArray faqs = p.optJSONArray("faqs");
            TextView faqLink = card.findViewById(R.id.pkg_faq);
            // The FAQ link appears only when there is at least one question. The count reads "1
            // question answered" or, say, "3 questions answered".
            if (faqs != null && faqs.length() > 0) {
                faqLink.setVisibility(View.VISIBLE);
                faqLink.setText(faqs.length() == 1 ? "1 question answered" : faqs.length() + " questions answered");
                Ui.onTap(faqLink, fv -> faqSheet(p));
            }

            View buy = card.findViewById(R.id.pkg_buy);
            buy.setVisibility(renewalsOn ? View.VISIBLE : View.GONE);
            // The tap handler is always attached, but the button is hidden when renewals are off.
            Ui.onTap(buy, bv -> buy(p));
            Ui.pressable(card);
            plans.addView(card);
        }
        Ui.stagger(plans);
    }

    /**
     * The currency comes from the cached home wallet and is empty when there is no home or wallet.
     */
    private String currency() {
        JSONObject w = session.getHome() != null ? session.getHome().optJSONObject("wallet") : null;
        return w != null ? w.optString("currency", "") : "";
    }

    /** The wallet balance as a number — stored in minor units, so divide by 100. */
    private double balance() {
        JSONObject w = session.getHome() != null ? session.getHome().optJSONObject("wallet") : null;
        // For example, 12345 minor units becomes 123.45. No home or wallet gives 0.
        return w != null ? w.optLong("balance_minor", 0) / 100.0 : 0;
    }

    // ---------------------------------------------------------------- buying

    private void buy(JSONObject plan) {
        String currency = currency();
        double price = Fmt.parseAmount(plan.optString("price"));
        double balance = balance();
        // Paying needs the wallet on, a positive price and enough balance. For example, a balance
        // of 50 against a price of 80 turns the sheet into a renewal request.
        boolean canPay = walletOn && balance >= price && price > 0;

        Sheets.Sheet s = Sheets.make(requireContext(), plan.optString("name"),
                plan.optInt("days") + " days  ·  " + Fmt.money(currency, plan.optString("price")),
                R.drawable.ic_tag, R.color.tile_blue, R.color.tile_blue_bg,
                canPay ? "Pay " + Fmt.money(currency, plan.optString("price")) + " from wallet"
                        : "Request renewal");

        // The balance row shows only when the wallet is on.
        if (walletOn) {
            s.label("Wallet balance");
            TextView bal = new TextView(requireContext());
            // The balance is passed as a decimal string such as "123.45".
            bal.setText(Fmt.money(currency, String.valueOf(balance)) + (canPay ? "" : "  ·  not enough to pay now"));
            bal.setTextAppearance(R.style.T_Title);
            bal.setPadding(0, 0, 0, Ui.dp(requireContext(), 14f));
            s.fields.addView(bal);
        }

        addFaqs(s.fields, plan.optJSONArray("faqs"));

        TextView note = new TextView(requireContext());
        note.setTextAppearance(R.style.T_Caption);
        note.setText(canPay
                ? "Your line is extended straight away."
                : "Your provider will approve it and extend your line. You'll get a notification.");
        note.setPadding(0, 0, 0, Ui.dp(requireContext(), 14f));
        s.fields.addView(note);

        // With a short balance, offer to top up first.
        if (!canPay && walletOn) {
            s.alt.setVisibility(View.VISIBLE);
            s.alt.setText("Add money first");
            s.alt.setOnClickListener(a -> {
                s.dismiss();
                WalletActions.addMoney(requireContext(), session, getView(), null);
            });
        }

        // canPay was fixed when the sheet opened and is not rechecked on tap, so it alone picks
        // between the purchase and the request endpoint.
        s.go.setOnClickListener(v -> {
            s.busy(true);
            JSONObject body = new JSONObject();
            // A plan without an id sends plan_id 0.
            try { body.put("plan_id", plan.optInt("id")); } catch (JSONException ignored) {}
            String path = canPay ? "/api/wallet/purchase" : "/api/renewal-requests";
            api.post(path, body, session.getToken(), r -> {
                if (!isAdded()) return;
                if (r.ok()) {
                    s.dismiss();
                    JSONObject req = r.body != null ? r.body.optJSONObject("request") : null;
                    // A renewal request whose reply is already approved is reported as renewed,
                    // just like a wallet purchase.
                    boolean done = canPay || (req != null && "approved".equals(req.optString("status")));
                    success(done ? "Renewed!" : "Request sent",
                            done ? "Your " + plan.optString("name") + " package is active."
                                    : "We'll let you know as soon as it's approved.");
                    // Reloads so the plan card, pending banner and plans reflect the change.
                    load();
                } else {
                    // Status 0 is shown as the network error. Any other failure shows the server's
                    // message or the fallback.
                    s.fail(r.status == 0 ? getString(R.string.network_error) : r.message("Could not complete that."));
                }
            });
        });
        s.show();
    }

    /**
     * A success sheet whose badge scales in with an overshoot, with a haptic tick.
     */
    private void success(String title, String detail) {
        Sheets.Sheet s = Sheets.make(requireContext(), title, detail,
                R.drawable.ic_check_circle, R.color.tile_green, R.color.tile_green_bg, "Done");
        s.go.setOnClickListener(v -> s.dismiss());
        s.show();

        // The icon is looked up after show and null-guarded, so a sheet layout without it still
        // works without the animation.
        View icon = s.dialog.findViewById(R.id.sheet_icon);
        if (icon != null) {
            icon.setScaleX(0.3f);
            icon.setScaleY(0.3f);
            // The badge scales from 0.3 to full size after a 150 ms delay over 500 ms,
            // overshooting before it settles.
            icon.animate().scaleX(1f).scaleY(1f).setStartDelay(150).setDuration(500)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
            icon.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Sends a renewal request with only a note and no plan_id, for when no specific package is
     * bought.
     */
    private void requestPlain() {
        Sheets.Sheet s = Sheets.make(requireContext(), "Request renewal",
                "Your provider will renew you and you'll get a notification.",
                R.drawable.ic_renew, R.color.tile_violet, R.color.tile_violet_bg, "Send request");
        EditText note = s.field("Message (optional)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null);
        s.go.setOnClickListener(v -> {
            s.busy(true);
            JSONObject body = new JSONObject();
            // The note is trimmed, so whitespace-only input is sent as an empty string.
            try { body.put("note", note.getText().toString().trim()); } catch (JSONException ignored) {}
            api.post("/api/renewal-requests", body, session.getToken(), r -> {
                if (!isAdded()) return;
                if (r.ok()) {
                    s.dismiss(); success("Request sent", "We'll let you know as soon as it's approved."); load();
                } else {
                    s.fail(r.status == 0 ? getString(R.string.network_error) : r.message("Could not send."));
                }
            });
        });
        s.show();
    }

    private void cancelPending() {
        // Does nothing when the last load found no pending request.
        if (pendingId <= 0) return;
        api.post("/api/renewal-requests/" + pendingId + "/cancel", new JSONObject(),
                session.getToken(), r -> {
                    if (!isAdded()) return;
                    Ui.snack(getView(), r.ok() ? "Request cancelled." : r.message("Could not cancel."));
                    // Reloads whether or not the cancel succeeded, so the banner follows the
                    // server's state.
                    load();
                });
    }

    // -------------------------------------------------------------- auto-renew

    /**
     * Picks the package renewed from the wallet when the current one ends,
     * or turns auto-renew off.
     */
    private void chooseAutoRenew() {
        // Uses the plans from the last load without fetching again. A failed or empty load blocks
        // the picker.
        JSONArray list = lastPlans;
        if (list == null || list.length() == 0) {
            Ui.snack(getView(), "Your provider hasn't listed packages yet.");
            return;
        }
        JSONObject current = session.getAccount() == null
                ? null : session.getAccount().optJSONObject("auto_renew");
        // 0 means no auto-renew package is set, which also matches the Off entry.
        int currentPkg = current != null ? current.optInt("package_id") : 0;

        Sheets.Sheet s = Sheets.make(requireContext(), "Auto-renew",
                "When your package ends, we renew it from your wallet. If your balance is short, "
                        + "we'll remind you to top up.", R.drawable.ic_renew,
                R.color.tile_violet, R.color.tile_violet_bg, "Save");

        // Index 0 = Off, 1.. = plans in list order.
        int[] ids = new int[list.length() + 1];
        // Slot 0 stands for Off and is added as the first choice so that choice indexes line up
        // with ids.
        ids[0] = 0;
        s.choice("Off", "I'll renew myself", R.drawable.ic_close,
                R.color.tile_slate, R.color.tile_slate_bg);
        int selected = 0;
        String currency = currency();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            ids[i + 1] = p.optInt("id");
            s.choice(p.optString("name"),
                    p.optInt("days") + " days · " + Fmt.money(currency, p.optString("price")),
                    R.drawable.ic_tag, R.color.tile_blue, R.color.tile_blue_bg);
            // Preselects by id. If the current package is not in the list, Off stays selected.
            if (ids[i + 1] == currentPkg) selected = i + 1;
        }
        s.select(selected);

        s.go.setOnClickListener(v -> {
            s.busy(true);
            JSONObject body = new JSONObject();
            try {
                // Choice 0 sends JSON null to turn auto-renew off. Otherwise the id is looked up,
                // so choosing 2 sends the second plan's id.
                body.put("package_id", s.chosen() <= 0 ? JSONObject.NULL : ids[s.chosen()]);
            } catch (JSONException ignored) {}
            api.put("/api/auto-renew", body, session.getToken(), r -> {
                if (!isAdded()) return;
                if (r.ok() && r.body != null) {
                    s.dismiss();
                    // Stores the returned account and redraws from the session, which updates the
                    // auto-renew text and chip.
                    session.saveAccount(r.body.optJSONObject("account"));
                    renderCurrent(session.getAccount());
                    Ui.snack(getView(),
                            s.chosen() <= 0 ? "Auto-renew is off." : "Auto-renew is on.");
                } else {
                    s.fail(r.status == 0 ? getString(R.string.network_error) : r.message("Could not save."));
                }
            });
        });
        s.show();
    }

    // --------------------------------------------------------------------FAQs

    private void faqSheet(JSONObject plan) {
        Sheets.Sheet s = Sheets.make(requireContext(), plan.optString("name"),
                "Questions about this package", R.drawable.ic_info,
                R.color.tile_blue, R.color.tile_blue_bg, renewalsOn ? "Buy this package" : "Close");
        addFaqs(s.fields, plan.optJSONArray("faqs"));
        s.go.setOnClickListener(v -> {
            s.dismiss();
            // The go button buys only when renewals are on. Otherwise it just closes.
            if (renewalsOn) buy(plan);
        });
        s.show();
    }

    /** Each question collapses; the answer flows in on tap. */
    private void addFaqs(LinearLayout into, JSONArray faqs) {
        // Does nothing for a missing or empty list, so callers can pass a plan's faqs unchecked.
        if (faqs == null || faqs.length() == 0) return;
        for (int i = 0; i < faqs.length(); i++) {
            JSONObject f = faqs.optJSONObject(i);
            if (f == null) continue;
            LinearLayout box = new LinearLayout(requireContext());
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundResource(R.drawable.choice_bg);
            int p = Ui.dp(requireContext(), 14f);
            box.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, Ui.dp(requireContext(), 8f));
            box.setLayoutParams(lp);

            TextView q = new TextView(requireContext());
            q.setTextAppearance(R.style.T_Body);
            q.setTypeface(Typeface.DEFAULT_BOLD);
            // Questions start collapsed with a plus marker, which swaps to minus while the answer
            // is open.
            q.setText("＋  " + f.optString("q"));
            TextView a = new TextView(requireContext());
            a.setTextAppearance(R.style.T_Caption);
            a.setTextSize(14);
            a.setText(f.optString("a"));
            a.setPadding(0, Ui.dp(requireContext(), 8f), 0, 0);
            a.setVisibility(View.GONE);
            box.addView(q);
            box.addView(a);
            box.setOnClickListener(v -> {
                Ui.tick(v);
                // Toggles by the answer's current visibility, so each box keeps its own state.
                boolean open = a.getVisibility() != View.VISIBLE;
                a.setVisibility(open ? View.VISIBLE : View.GONE);
                q.setText((open ? "－  " : "＋  ") + f.optString("q"));
                // Opening it animates in rather than snapping open.
                if (open) { a.setAlpha(0f); a.animate().alpha(1f).setDuration(220).start(); }
            });
            into.addView(box);
        }
    }
}
