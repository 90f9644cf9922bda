/*
 * Builds the home dashboard from one JSON document and keeps it current. onViewCreated wires taps
 * and the announcements carousel, paints the cached home (or a fallback built from the saved
 * account), then calls load. The reply from /api/home is saved to the session and handed to
 * render. render spreads the JSON over the hero, ring, stats, badge and banner, then hands
 * sections to buildQuick, renderOffers, renderUsage and renderRecent. The offers list is shared by
 * renderOffers, OfferAdapter and the advance runnable, and auto-advance runs only between onResume
 * and onPause.
 */
package com.zenrovio.customer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The at-a-glance overview: hero with package ring, quick stats, quick actions,
 * announcements carousel, usage trend (PPPoE) and recent activity.
 */
public class HomeFragment extends TabFragment {

    /**
     * Bound to the main looper so advance touches views on the UI thread; the same instance must
     * post and remove it, or removeCallbacks would not match.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SwipeRefreshLayout refresh;
    private NestedScrollView scroll;
    private ViewPager2 carousel;
    private LinearLayout dots;
    /**
     * Backing list for OfferAdapter, cleared and refilled in place by renderOffers; advance reads
     * its size to wrap around.
     */
    private final List<JSONObject> offers = new ArrayList<>();
    /**
     * Set after the first successful network render, so only that render animates; cached and
     * fallback paints always pass false.
     */
    private boolean animated = false;
    /**
     * Replaced on every render with the account object of the home being shown, or null when it
     * has none.
     */
    private JSONObject account;

    /**
     * Moves the carousel one page forward, wrapping with modulo: with 3 offers, page 2 goes to 0.
     * With 0 or 1 offers it does nothing.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (carousel != null && offers.size() > 1) {
                carousel.setCurrentItem((carousel.getCurrentItem() + 1) % offers.size(), true);
            }
            // Reschedules itself every time, even with too few offers, so only removeCallbacks in
            // onPause or onResume ends the loop.
            handler.postDelayed(this, 4500);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup group, @Nullable Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, group, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        Ui.padTop(view.findViewById(R.id.hero));

        refresh = view.findViewById(R.id.refresh);
        scroll = view.findViewById(R.id.scroll);
        refresh.setColorSchemeResources(R.color.accent, R.color.brand_cyan, R.color.brand_violet);
        // The pull spinner starts 40dp and ends 110dp from the top; false means it does not scale
        // in.
        refresh.setProgressViewOffset(false, Ui.dp(requireContext(), 40), Ui.dp(requireContext(), 110));
        // Pull-to-refresh reuses load, whose callback turns the spinner off again.
        refresh.setOnRefreshListener(this::load);

        // Header actions.
        Ui.onTap(view.findViewById(R.id.bell), v -> startActivity(new Intent(requireContext(), NotificationsActivity.class)));

        // Tappable cards.
        Ui.onTap(view.findViewById(R.id.package_card), v -> shell().select(1));
        // Data stat and the usage "more" link both open UsageActivity; wallet stat switches the
        // shell to tab index 2.
        Ui.onTap(view.findViewById(R.id.stat_data), v -> startActivity(new Intent(requireContext(), UsageActivity.class)));
        Ui.onTap(view.findViewById(R.id.stat_wallet), v -> shell().select(2));
        Ui.onTap(view.findViewById(R.id.usage_more), v -> startActivity(new Intent(requireContext(), UsageActivity.class)));
        Ui.onTap(view.findViewById(R.id.recent_all), v -> shell().openHistory(HistoryFragment.PAGE_WALLET));
        // Tab index 1 is also where the package card and the Renew quick action go.
        Ui.onTap(view.findViewById(R.id.pending_banner), v -> shell().select(1));

        // Announcements carousel.
        carousel = view.findViewById(R.id.carousel);
        dots = view.findViewById(R.id.dots);
        // The adapter is set once and reads the shared offers list, so later renders only notify
        // it.
        carousel.setAdapter(new OfferAdapter());
        // Keeps one page on each side built, so neighbouring cards already exist for the page
        // transformer.
        carousel.setOffscreenPageLimit(1);
        // position is 0 for the centred page and ±1 for its neighbours: at ±1 a card is scaled to
        // 0.92 and faded to 0.65, halfway (0.5) to 0.96 and 0.825.
        carousel.setPageTransformer((page, position) -> {
            float abs = Math.abs(position);
            page.setScaleY(1f - 0.08f * abs);
            page.setAlpha(1f - 0.35f * abs);
        });
        // Fires for swipes and for advance alike, so the wide dot always follows the visible card.
        carousel.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                paintDots(position);
            }
        });

        // Paint the cache instantly.
        JSONObject cached = session.getHome();
        // Painting the cache first without animation keeps the screen filled while the request
        // runs.
        if (cached != null) render(cached, false);
        else render(fallback(), false);
        // The request always follows the first paint, and its reply re-renders over it.
        load();
    }

    /** Show what we know about the customer when nothing is cached yet. */
    private JSONObject fallback() {
        // Only "account" is set, so every other section renders empty or hidden; with no saved
        // account the name falls back to "Welcome".
        JSONObject o = new JSONObject();
        try { o.put("account", session.getAccount()); } catch (Exception ignored) {}
        return o;
    }

    @Override
    public void onShown() {
        // Skips when the view is not built yet (refresh null), the fragment is detached, or a
        // refresh is already running, to avoid stacking requests.
        if (isAdded() && refresh != null && !refresh.isRefreshing()) load();
    }

    @Override
    public void onReselected() {
        // Reselecting the tab scrolls the dashboard back to the top.
        scroll.smoothScrollTo(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first means repeated resumes never start a second advance loop.
        handler.removeCallbacks(advance);
        handler.postDelayed(advance, 4500);
    }

    @Override
    public void onPause() {
        // Stops auto-advance while the fragment is not in the foreground.
        handler.removeCallbacks(advance);
        super.onPause();
    }

    // ── Data ────────────────────────────────────────────────────────────────

    private void load() {
        // The callback may arrive after the fragment left its activity, hence the isAdded check
        // before any view work.
        api.get("/api/home", session.getToken(), response -> {
            if (!isAdded()) return;
            // The spinner is cleared for every reply, including auth failures and errors.
            refresh.setRefreshing(false);
            // When handledAuth reports the reply as handled, nothing is saved or rendered.
            if (handledAuth(response)) return;
            if (response.ok() && response.body != null) {
                // Saving the body and account lets the next onViewCreated paint this reply
                // instantly.
                session.saveHome(response.body);
                session.saveAccount(response.body.optJSONObject("account"));
                render(response.body, !animated);
                animated = true;
            } else if (response.status == 0) {
                Ui.snack(refresh, getString(R.string.network_error));
            }
        });
    }

    /**
     * Returns without drawing when the view is gone; every section below tolerates null objects
     * because optJSONObject returns null for missing keys.
     */
    private void render(@NonNull JSONObject home, boolean animate) {
        View v = getView();
        if (v == null) return;

        account = home.optJSONObject("account");
        JSONObject service = account != null ? account.optJSONObject("service") : null;
        JSONObject features = account != null ? account.optJSONObject("features") : null;
        JSONObject wallet = home.optJSONObject("wallet");
        JSONObject counts = home.optJSONObject("counts");

        // Name falls back from the service name to the username, then to "Welcome" when both are
        // empty.
        String name = service != null ? service.optString("name", "") : "";
        if (name.isEmpty() && account != null) name = account.optString("username", "");

        ((TextView) v.findViewById(R.id.greeting)).setText(Ui.greeting());
        ((TextView) v.findViewById(R.id.name)).setText(name.isEmpty() ? "Welcome" : name);
        ((TextView) v.findViewById(R.id.avatar)).setText(Ui.initials(name));

        // Site line.
        String type = account != null ? account.optString("type") : "";
        JSONObject router = account != null ? account.optJSONObject("router") : null;
        JSONObject net = account != null ? account.optJSONObject("network") : null;
        // A missing network object or missing flag counts as online; only an explicit false shows
        // the issue line.
        boolean online = net == null || net.optBoolean("online", true);
        TextView site = v.findViewById(R.id.site);
        site.setText((online ? "●  " : "▲  Network issue · ")
            + (router != null ? router.optString("name", "Your network") : "Your network")
            + "  ·  " + ("pppoe".equals(type) ? "Home internet" : "Wi-Fi"));
        // Online text is white; the issue state uses an amber tone.
        site.setTextColor(online ? Color.WHITE : 0xFFFFD27A);
        // The listener is replaced on each render so the sheet reflects the current state and
        // router name.
        Ui.onTap(site, vv -> networkSheet(online, router != null ? router.optString("name") : ""));

        // Package.
        String plan = service != null && !service.isNull("plan") ? service.optString("plan") : "No package";
        ((TextView) v.findViewById(R.id.plan)).setText(plan);
        // The server status is kept unless expiry overrides it.
        String status = service != null ? service.optString("status", "") : "";
        String expires = service != null && !service.isNull("expires_at") ? service.optString("expires_at") : null;
        // Without an expiry date days is 0, which also keeps the status from being forced to
        // expired.
        long days = expires != null ? Fmt.daysUntil(expires) : 0;
        TextView statusView = v.findViewById(R.id.status);
        // With an expiry: days <= 0 gives "expired", 1 to 3 gives "expiring" (e.g. 2 days left),
        // more keeps the server status.
        if (days <= 0 && expires != null) status = "expired";
        else if (days > 0 && days <= 3) status = "expiring";
        Ui.chip(statusView, status);
        ((TextView) v.findViewById(R.id.expiry)).setText(expires == null ? "No expiry set"
            : days > 0 ? "Valid until " + Fmt.shortDate(expires) : "Expired " + Fmt.shortDate(expires));

        RingView ring = v.findViewById(R.id.ring);
        // E.g. 15 days left gives 0.5; 45 days is capped at 1.
        float progress = Math.min(1f, days / 30f); // a 30-day cycle fills the ring
        // Once the ring is tagged, only an animated render replays the fill. Later non-animated
        // renders jump it to the new value.
        float fill = days > 0 ? Math.max(0f, progress) : 0f;
        // Negative days show as 0, and the caption is singular only for exactly 1 day.
        String left = String.valueOf(Math.max(0, days)), caption = days == 1 ? "day left" : "days left";
        // The tag lives on the view, so a recreated view starts untagged and gets setValue again.
        if (animate || ring.getTag() == null) {
            ring.setValue(fill, left, caption);
            ring.setTag("set");
        } else {
            ring.setLive(fill, left, caption);
        }

        // Quick stats.
        long used = service != null ? service.optLong("data_used_bytes", 0) : 0;
        ((TextView) v.findViewById(R.id.data_used)).setText(Fmt.bytes(used));

        TextView balance = v.findViewById(R.id.balance);
        // The wallet stat is shown unless features explicitly set wallet to false.
        boolean showWallet = features == null || features.optBoolean("wallet", true);
        v.findViewById(R.id.stat_wallet).setVisibility(showWallet ? View.VISIBLE : View.GONE);
        // Without a wallet object the balance text keeps whatever it showed before.
        if (wallet != null) {
            String currency = wallet.optString("currency", "");
            // Animated renders count up to the parsed amount; otherwise the raw balance string is
            // formatted directly.
            double amount = Fmt.parseAmount(wallet.optString("balance", "0"));
            if (animate) Ui.countMoney(balance, currency + " ", amount);
            else balance.setText(Fmt.money(currency, wallet.optString("balance", "0")));
        }

        // Bell badge.
        int latestAnnouncement = home.optInt("latest_announcement_id", 0);
        int unreadInbox = counts != null ? counts.optInt("unread_inbox", 0) : 0;
        // Visible when the newest announcement id is above the one the session marks as seen (e.g.
        // 12 vs 10) or any inbox message is unread.
        v.findViewById(R.id.bell_badge).setVisibility(latestAnnouncement > session.getSeenAnnouncement() || unreadInbox > 0 ? View.VISIBLE : View.GONE);

        // Pending renewal banner.
        boolean hasPending = (counts != null && counts.optInt("pending_renewals", 0) > 0)
            || (account != null && account.optBoolean("has_pending_renewal", false));
        // Either source alone is enough to show the banner.
        v.findViewById(R.id.pending_banner).setVisibility(hasPending ? View.VISIBLE : View.GONE);

        // Quick actions.
        buildQuick(v, type, features, account);

        // Announcements + usage + recent.
        renderOffers(v, home.optJSONArray("announcements"));
        // The weekly chart is drawn only for PPPoE accounts.
        renderUsage(v, home.optJSONObject("usage"), "pppoe".equals(type), used);
        // Recent activity is hidden together with the wallet stat.
        renderRecent(v, home.optJSONArray("recent_transactions"), showWallet);

        // Staggered entrance only on the animated render, so refreshes do not replay it.
        if (animate) Ui.stagger(v.findViewById(R.id.body));
    }

    /** Explains the network state, with one follow-up action. */
    private void networkSheet(boolean online, @NonNull String router) {
        // Title, message, icon, colours and button label all switch on online.
        Sheets.Sheet sheet = Sheets.make(requireContext(),
            online ? "Network is online" : "Network issue",
            online
                ? router + " is up. If your internet is slow, run a speed test or restart your router."
                : router + " isn't answering right now. Your provider has been alerted.",
            online ? R.drawable.ic_check_circle : R.drawable.ic_info,
            online ? R.color.tile_green : R.color.tile_amber,
            online ? R.color.tile_green_bg : R.color.tile_amber_bg,
            online ? "Run a speed test" : "Contact provider");
        // The sheet is dismissed before the follow-up action opens.
        sheet.go.setOnClickListener(v -> {
            sheet.dismiss();
            if (online) startActivity(new Intent(requireContext(), SpeedTestActivity.class));
            else Extras.contact(requireContext(), session, getView());
        });
        // The sheet appears only after its button listener is set.
        sheet.show();
    }

    /**
     * The grid is rebuilt from scratch on every render; removeAllViews keeps cells from piling up.
     */
    private void buildQuick(@NonNull View v, @NonNull String type, @Nullable JSONObject features, @Nullable JSONObject account) {
        GridLayout grid = v.findViewById(R.id.quick_grid);
        grid.removeAllViews();
        boolean renew = features == null || features.optBoolean("renewals", true);
        boolean wallet = features == null || features.optBoolean("wallet", true);
        // Needs an account, then either the account flag or the mac_reset feature.
        boolean mac = account != null && (account.optBoolean("can_reset_mac", false) || (features != null && features.optBoolean("mac_reset", false)));

        // Renew and the wallet pair default to shown when features are absent.
        if (renew) quick(grid, "Renew", R.drawable.ic_renew, R.color.tile_blue, R.color.tile_blue_bg, vv -> shell().select(1));
        if (wallet) {
            quick(grid, "Add money", R.drawable.ic_add, R.color.tile_green, R.color.tile_green_bg, vv ->
                WalletActions.addMoney(requireContext(), session, getView(), this::load));
            quick(grid, "Send", R.drawable.ic_send, R.color.tile_violet, R.color.tile_violet_bg, vv ->
                WalletActions.sendMoney(requireContext(), session, getView(), this::load));
        }
        // Usage, Speed test, Devices, Contact and Support are always added, so the grid holds 5 to
        // 9 cells.
        quick(grid, "Usage", R.drawable.ic_chart, R.color.tile_cyan, R.color.tile_cyan_bg, vv -> startActivity(new Intent(requireContext(), UsageActivity.class)));
        quick(grid, "Speed test", R.drawable.ic_speed, R.color.tile_blue, R.color.tile_blue_bg, vv -> startActivity(new Intent(requireContext(), SpeedTestActivity.class)));
        quick(grid, "Devices", R.drawable.ic_router, R.color.tile_amber, R.color.tile_amber_bg, vv -> startActivity(new Intent(requireContext(), DevicesActivity.class)));
        quick(grid, "Contact", R.drawable.ic_phone, R.color.tile_pink, R.color.tile_pink_bg, vv -> Extras.contact(requireContext(), session, getView()));
        if (mac) quick(grid, "Reset device", R.drawable.ic_reset, R.color.tile_red, R.color.tile_red_bg, vv -> startActivity(new Intent(requireContext(), DevicesActivity.class)));
        quick(grid, "Support", R.drawable.ic_chat, R.color.tile_violet, R.color.tile_violet_bg, vv -> startActivity(new Intent(requireContext(), SupportActivity.class)));
        // History fills the grid only while under 8 cells: renew and wallet on gives 8, so no
        // History; wallet off gives at most 6, so History is added.
        if (grid.getChildCount() < 8) quick(grid, "History", R.drawable.ic_history, R.color.tile_slate, R.color.tile_slate_bg, vv -> shell().select(3));
    }

    private void quick(@NonNull GridLayout grid, @NonNull String label, int icon, int tint, int bg, @NonNull View.OnClickListener go) {
        // Inflated with attachToRoot false so grid.addView controls when the cell joins.
        View cell = LayoutInflater.from(requireContext()).inflate(R.layout.item_quick, grid, false);
        ImageView iconView = cell.findViewById(R.id.quick_icon);
        iconView.setImageResource(icon);
        Ui.tile(iconView, tint, bg, 16);
        ((TextView) cell.findViewById(R.id.quick_label)).setText(label);
        Ui.onTap(cell, go);
        grid.addView(cell);
    }

    /**
     * Null entries in the array are skipped, so offers holds only objects.
     */
    private void renderOffers(@NonNull View v, @Nullable JSONArray list) {
        offers.clear();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) offers.add(item);
            }
        }
        // The whole block hides when there are no announcements.
        v.findViewById(R.id.offers_block).setVisibility(offers.isEmpty() ? View.GONE : View.VISIBLE);
        // Whole-data notify, since the list is rebuilt rather than edited.
        if (carousel.getAdapter() != null) carousel.getAdapter().notifyDataSetChanged();

        dots.removeAllViews();
        // Dots appear only for two or more offers; with one, none are made and paintDots does
        // nothing.
        for (int i = 0; i < offers.size() && offers.size() > 1; i++) {
            View dot = new View(requireContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(requireContext(), 7), Ui.dp(requireContext(), 7));
            p.setMargins(Ui.dp(requireContext(), 3), 0, Ui.dp(requireContext(), 3), 0);
            dot.setLayoutParams(p);
            dots.addView(dot);
        }
        // Repaints for the page the carousel is on after the data change.
        paintDots(carousel.getCurrentItem());
    }

    /**
     * The active dot becomes a 20dp accent pill and the rest 7dp separator-coloured dots; a new
     * drawable is made per dot each call.
     */
    private void paintDots(int active) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(Ui.dp(requireContext(), 4));
            d.setColor(ContextCompat.getColor(requireContext(), i == active ? R.color.accent : R.color.separator));
            dot.setBackground(d);
            // Reuses the layout params created in renderOffers, changing only the width.
            ViewGroup.LayoutParams lp = dot.getLayoutParams();
            lp.width = Ui.dp(requireContext(), i == active ? 20 : 7);
            dot.setLayoutParams(lp);
        }
    }

    /**
     * Daily entries that are not objects count as 0 bytes with a blank label.
     */
    private void renderUsage(@NonNull View v, @Nullable JSONObject usage, boolean pppoe, long used) {
        BarChartView chart = v.findViewById(R.id.week_chart);
        TextView total = v.findViewById(R.id.week_total);
        JSONArray daily = usage != null ? usage.optJSONArray("daily") : null;
        if (pppoe && daily != null) {
            long[] values = new long[daily.length()];
            String[] labels = new String[daily.length()];
            for (int i = 0; i < daily.length(); i++) {
                JSONObject day = daily.optJSONObject(i);
                values[i] = day != null ? day.optLong("total", 0) : 0;
                labels[i] = day != null ? Fmt.weekday(day.optString("date")) : "";
            }
            // The total comes from total_bytes, not from summing the daily values.
            total.setText(Fmt.bytes(usage.optLong("total_bytes", 0)));
            chart.setData(values, labels);
        } else {
            // Without PPPoE or daily data the total shows the package's used bytes and the chart
            // gets empty arrays.
            total.setText(Fmt.bytes(used));
            chart.setData(new long[0], new String[0]);
        }
    }

    /**
     * Shows at most 4 rows: 10 transactions show the first 4.
     */
    private void renderRecent(@NonNull View v, @Nullable JSONArray rows, boolean showWallet) {
        LinearLayout list = v.findViewById(R.id.recent);
        list.removeAllViews();
        v.findViewById(R.id.recent_block).setVisibility(showWallet ? View.VISIBLE : View.GONE);
        boolean empty = rows == null || rows.length() == 0;
        // The empty message is set even when the block itself is hidden.
        v.findViewById(R.id.recent_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) return;
        for (int i = 0; i < Math.min(4, rows.length()); i++) {
            View row = LayoutInflater.from(requireContext()).inflate(R.layout.item_row, list, false);
            Rows.transaction(row, rows.optJSONObject(i));
            // Every row opens the wallet page of history, not the single transaction.
            Ui.onTap(row, vv -> shell().openHistory(HistoryFragment.PAGE_WALLET));
            list.addView(row);
        }
    }

    /** A gradient card per announcement. */
    private class OfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Four gradient pairs cycled by position: card 5 uses pair 1.
         */
        private final int[][] palettes = {
            {0xFFFF6A3D, 0xFFEC4899}, {0xFF2047D8, 0xFF18B6E8}, {0xFF6D4AFF, 0xFFEC4899}, {0xFF059669, 0xFF18B6E8},
        };

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is enough.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Reads the shared list that renderOffers refills.
            JSONObject item = offers.get(position);
            View card = holder.itemView;
            ((TextView) card.findViewById(R.id.offer_title)).setText(item.optString("title"));
            ((TextView) card.findViewById(R.id.offer_body)).setText(item.optString("body"));
            ((TextView) card.findViewById(R.id.offer_kicker)).setText(Fmt.ago(item.optString("created_at")).toUpperCase(Locale.US));

            // The gradient runs top-left to bottom-right with a 22dp corner radius.
            int[] colours = palettes[position % palettes.length];
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colours);
            gradient.setCornerRadius(Ui.dp(card.getContext(), 22));
            card.setBackground(gradient);

            // Every card opens the notifications screen.
            Ui.onTap(card, v -> startActivity(new Intent(requireContext(), NotificationsActivity.class)));
        }

        @Override
        public int getItemCount() {
            // Zero when no announcements, which leaves the carousel empty.
            return offers.size();
        }
    }
}
