/*
 * Builds the wallet tab: a balance card with a hide toggle, four quick action tiles, copyable
 * payment method rows and up to six recent transactions. onViewCreated wires the controls and
 * calls load, which first fills the account-derived parts from the session and then fetches
 * /api/wallet for balance, methods and transactions. load also runs on pull-to-refresh, each time
 * the tab is shown while attached, and after a successful send through WalletActions. The hidden
 * flag and cached balance text are shared between the eye toggle and the fetch callback.
 */
package com.zenrovio.customer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Wallet tab: the balance card, the things you can do with money, where
 * to pay in, and the last few movements.
 */
public class WalletFragment extends TabFragment {

    private SwipeRefreshLayout refresh;
    /**
     * Whether the balance is masked; it survives reloads, so a refresh while hidden keeps the
     * dots.
     */
    private boolean hidden = false;
    /**
     * The formatted balance from the last successful fetch, kept so unhiding can restore it
     * without a request; a dash until then.
     */
    private String balanceText = "—";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        super.onViewCreated(v, saved);
        header(v, "Wallet", "Pay, top up and send");

        refresh = v.findViewById(R.id.refresh);
        refresh.setColorSchemeResources(R.color.accent, R.color.brand_violet);
        refresh.setOnRefreshListener(this::load);

        // Toggling only swaps the text; it does not rerun the count-up animation.
        Ui.onTap(v.findViewById(R.id.eye), x -> {
            hidden = !hidden;
            ((TextView) v.findViewById(R.id.w_balance))
                    .setText(hidden ? "••••••" : balanceText);
        });
        Ui.onTap(v.findViewById(R.id.w_all), x -> shell().openHistory(HistoryFragment.PAGE_WALLET));

        // the quick actions: add money, send, buy, deposits
        LinearLayout actions = v.findViewById(R.id.w_actions);
        // Tiles are appended in call order, so this sequence is the on-screen order; Add money and
        // Send pass load as their done callback.
        action(actions, "Add money", R.drawable.ic_add, R.color.tile_green, R.color.tile_green_bg,
                x -> WalletActions.addMoney(requireContext(), session, getView(), this::load));
        action(actions, "Send", R.drawable.ic_send, R.color.tile_violet, R.color.tile_violet_bg,
                x -> WalletActions.sendMoney(requireContext(), session, getView(), this::load));
        action(actions, "Buy package", R.drawable.ic_tag, R.color.tile_blue, R.color.tile_blue_bg,
                x -> shell().select(1));
        action(actions, "Deposits", R.drawable.ic_card, R.color.tile_amber, R.color.tile_amber_bg,
                x -> shell().openHistory(HistoryFragment.PAGE_DEPOSITS));

        // the balance card springs in with a subtle 3D settle
        View card = v.findViewById(R.id.wallet_card);
        // Starts tilted 18 degrees and transparent, then eases flat and opaque over 650 ms.
        card.setRotationX(18f);
        card.setAlpha(0f);
        card.animate().rotationX(0f).alpha(1f).setDuration(650)
                .setInterpolator(new DecelerateInterpolator(2f)).start();

        load();
    }

    @Override
    public void onShown() { if (isAdded()) load(); }

    private void action(LinearLayout row, String label, int icon, int tintRes,
                        int bgRes, View.OnClickListener tap) {
        View item = LayoutInflater.from(requireContext()).inflate(R.layout.item_action, row, false);
        ImageView ic = item.findViewById(R.id.action_icon);
        ic.setImageResource(icon);
        Ui.tile(ic, tintRes, bgRes, 14);
        ((TextView) item.findViewById(R.id.action_label)).setText(label);
        Ui.onTap(item, tap);
        row.addView(item);
    }

    private void load() {
        View v = getView();
        // Returns when there is no view, so a call that arrives before the view exists or after it
        // is destroyed does nothing.
        if (v == null) return;

        JSONObject account = session.getAccount();
        JSONObject f = account != null ? account.optJSONObject("features") : null;
        // A missing features object or missing wallet key counts as enabled; only an explicit
        // false shows the off notice and hides the actions.
        boolean walletOn = f == null || f.optBoolean("wallet", true);
        v.findViewById(R.id.w_off).setVisibility(walletOn ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.w_actions).setVisibility(walletOn ? View.VISIBLE : View.GONE);

        String name = account != null ? account.optString("username", "") : "";
        // A blank username, or the literal text "null", falls back to the service name; with
        // neither, the holder line is empty.
        if (name.isEmpty() || "null".equals(name)) {
            JSONObject svc = account != null ? account.optJSONObject("service") : null;
            name = svc != null ? svc.optString("name", "") : "";
        }
        ((TextView) v.findViewById(R.id.w_holder)).setText(name);

        api.get("/api/wallet", session.getToken(), r -> {
            if (!isAdded()) return;
            // The spinner is stopped before any early return, so failed or unauthorised replies do
            // not leave it spinning.
            refresh.setRefreshing(false);
            if (handledAuth(r) || !r.ok() || r.body == null) return;
            View view = getView();
            if (view == null) return;

            String currency = r.body.optString("currency", "");
            // balanceText is updated even while hidden, so unhiding shows the fresh value.
            balanceText = Fmt.money(currency, r.body.optString("balance", "0"));
            TextView bal = view.findViewById(R.id.w_balance);
            if (hidden) bal.setText("••••••");
            else Ui.countMoney(bal, currency + " ",
                    Fmt.parseAmount(r.body.optString("balance", "0")));
            ((TextView) view.findViewById(R.id.w_currency)).setText(currency);

            // payment methods, each with a tap-to-copy
            LinearLayout methods = view.findViewById(R.id.methods);
            methods.removeAllViews();
            JSONArray paymentMethods = r.body.optJSONArray("payment_methods");
            boolean hasMethods = paymentMethods != null && paymentMethods.length() > 0;
            view.findViewById(R.id.methods_title).setVisibility(hasMethods ? View.VISIBLE : View.GONE);
            for (int i = 0; hasMethods && i < paymentMethods.length(); i++) {
                JSONObject method = paymentMethods.optJSONObject(i);
                View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_row, methods, false);
                ImageView ic = row.findViewById(R.id.row_icon);
                ic.setImageResource(R.drawable.ic_copy);
                Ui.tile(ic, R.color.tile_amber, R.color.tile_amber_bg, 14);
                ((TextView) row.findViewById(R.id.row_title)).setText(method.optString("name"));
                ((TextView) row.findViewById(R.id.row_subtitle)).setText(method.optString("details"));
                String details = method.optString("details");
                // details is captured per row, so each row copies its own method's text, and the
                // snackbar echoes what was copied.
                Ui.onTap(row, x -> {
                    ((ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("account", details));
                    Ui.snack(getView(), "Copied " + details);
                });
                methods.addView(row);
            }

            // the most recent movements; the full list is one tap away
            LinearLayout recent = view.findViewById(R.id.w_recent);
            recent.removeAllViews();
            JSONArray txs = r.body.optJSONArray("transactions");
            boolean hasTx = txs != null && txs.length() > 0;
            view.findViewById(R.id.w_recent_empty).setVisibility(hasTx ? View.GONE : View.VISIBLE);
            // At most six entries are shown; the full list is reached through the w_all link.
            for (int i = 0; hasTx && i < Math.min(6, txs.length()); i++) {
                JSONObject t = txs.optJSONObject(i);
                // Puts the wallet currency on each transaction object before handing it to
                // Rows.transaction; a failing put is ignored and the row is still drawn.
                try { t.put("currency", currency); } catch (Exception ignored) {}
                View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_row, recent, false);
                Rows.transaction(row, t);
                recent.addView(row);
            }
        });
    }
}
