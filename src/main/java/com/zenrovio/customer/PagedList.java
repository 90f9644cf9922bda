package com.zenrovio.customer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PagedList — a reusable infinite-scroll list over the customer API's paginated
 * endpoints. Each response carries the rows under {@code key} and a "meta" object
 * whose "has_more" flag says whether another page exists.
 *
 *   PagedList invoices = new PagedList(list, swipe, empty,
 *           "/api/invoices", "invoices", R.layout.item_invoice,
 *           session, (row, item, pos) -> { ...bind... })
 *       .onTap(item -> open(item));
 *   invoices.reload();   // first page, resets the list
 *
 * appending pages: when the last visible row nears the end the next page is
 * fetched and appended, with a trailing footer row that spins, offers a retry or
 * says "You're all caught up". Swipe-to-refresh reloads page 1.
 */
public class PagedList {
    private static final int PER_PAGE = 25;
    private static final int TYPE_ROW = 0, TYPE_SKELETON = 1, TYPE_FOOTER = 2;

    public interface Binder {
        void bind(View row, JSONObject item, int position);
    }

    public interface OnTap {
        void onTap(JSONObject item);
    }

    private final RecyclerView list;
    private final SwipeRefreshLayout refresh;
    private final View empty;
    private final ApiClient api;
    private final Session session;
    private final String path;
    private final String key;
    private final int rowLayout;
    private final Binder binder;
    private OnTap onTap;

    private final List<JSONObject> items = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private int page = 0;
    private boolean hasMore = true;
    private boolean loading = false;
    private boolean failed = false;
    private boolean firstLoad = true;
    private int generation = 0;          // bumped on reload() to discard stale responses

    public PagedList(RecyclerView list, SwipeRefreshLayout refresh, View empty,
                     String path, String key, int rowLayout, Session session, Binder binder) {
        this.api = new ApiClient();
        this.list = list;
        this.refresh = refresh;
        this.empty = empty;
        this.path = path;
        this.key = key;
        this.rowLayout = rowLayout;
        this.session = session;
        this.binder = binder;

        list.clearOnScrollListeners();   // drop any earlier scroll listeners
        final LinearLayoutManager llm = new LinearLayoutManager(list.getContext());
        list.setLayoutManager(llm);
        list.setAdapter(adapter);
        list.setItemAnimator(null);      // cheap, no list-change animations

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls page. After a failure nothing is fetched on scroll; the
                // footer's retry tap is the only way on.
                if (dy <= 0 || loading || !hasMore || failed) return;
                int last = llm.findLastVisibleItemPosition();
                // Prefetch starts when the last visible row is within 6 of the end. With 25 rows
                // loaded, that is from position 19 onward.
                if (last >= items.size() - 6) loadNext();
            }
        });

        if (refresh != null) {
            refresh.setColorSchemeResources(R.color.accent, R.color.brand_cyan, R.color.brand_violet);
            refresh.setOnRefreshListener(this::reload);
        }
    }

    public PagedList onTap(OnTap tap) { this.onTap = tap; return this; }

    /** Resets and loads page 1. */
    public void reload() {
        // Any callback still in flight for the old list sees a different generation and is
        // dropped.
        generation++;
        items.clear();
        page = 0;
        hasMore = true;
        failed = false;
        // The superseded request may still be pending, so loading is cleared here. Otherwise
        // loadNext would refuse to start page 1.
        loading = false;
        firstLoad = true;
        if (empty != null) empty.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        loadNext();
    }

    /** Loads page 1 only if this list hasn't been fetched yet. */
    public void ensureLoaded() {
        // page stays 0 until a page succeeds, so a failed first load is tried again here.
        if (page == 0 && !loading) reload();
    }

    // ---- internals -------------------------------------------------------------

    private void loadNext() {
        if (loading || !hasMore) return;
        loading = true;
        failed = false;
        final int gen = generation;
        final int next = page + 1;
        // Adds to an existing query string instead of starting a second one, e.g.
        // "/api/x?status=open&page=2&per_page=25".
        String q = path.contains("?") ? "&" : "?";
        String url = path + q + "page=" + next + "&per_page=" + PER_PAGE;

        if (firstLoad) adapter.notifyDataSetChanged();      // show the skeleton
        else adapter.notifyItemChanged(items.size());       // footer now shows the spinner

        api.get(url, session.getToken(), res -> {
            // Must run before any state changes, so a stale page never mixes into the reset list.
            if (gen != generation) return;   // a reload superseded this page
            loading = false;
            if (refresh != null) refresh.setRefreshing(false);
            boolean wasFirst = firstLoad;
            firstLoad = false;
            if (!res.ok() || res.body == null) {
                failed = true;
                // re-render so the footer swaps to its retry state
                adapter.notifyDataSetChanged();
                return;
            }
            // This local page shadows the field, hence this.page below. A missing array or
            // non-object entries are skipped.
            JSONArray page = res.body.optJSONArray(key);
            JSONObject meta = res.body.optJSONObject("meta");
            int before = items.size();
            if (page != null) {
                for (int i = 0; i < page.length(); i++) {
                    JSONObject o = page.optJSONObject(i);
                    if (o != null) items.add(o);
                }
            }
            this.page = next;
            // A missing meta or flag ends paging, so a malformed response can't cause endless
            // fetching.
            hasMore = meta != null && meta.optBoolean("has_more", false);
            // The first page replaces the skeleton rows wholesale, and a retried first page may
            // leave no rows and so no footer, so only a full refresh fits. Later pages can be
            // inserted by range.
            if (wasFirst || before == 0) {
                adapter.notifyDataSetChanged();
                list.scheduleLayoutAnimation();
            } else {
                // insert the new rows, then refresh the footer that now follows them
                adapter.notifyItemRangeInserted(before, items.size() - before);
                adapter.notifyItemChanged(items.size());    // footer
            }
            if (empty != null) empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // While page 1 loads, 7 placeholder rows stand in for everything, including the
            // footer.
            if (firstLoad && loading) return 7;                 // skeleton rows
            // An empty list gets no footer. A failed empty list keeps one so its retry stays
            // reachable, and keeps it spinning while the retry loads.
            if (items.isEmpty() && !failed && !loading) return 0;  // empty state supplied by the screen
            return items.size() + 1;                            // + footer
        }

        @Override
        public int getItemViewType(int position) {
            if (firstLoad && loading) return TYPE_SKELETON;
            if (position < items.size()) return TYPE_ROW;
            return TYPE_FOOTER;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
            int layout;
            if (viewType == TYPE_ROW) layout = rowLayout;
            else if (viewType == TYPE_SKELETON) layout = R.layout.item_skeleton_row;
            else layout = R.layout.item_footer;
            View v = LayoutInflater.from(p.getContext()).inflate(layout, p, false);
            if (viewType == TYPE_ROW) Ui.pressable(v);
            // Anonymous subclass because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_ROW) {
                final JSONObject item = items.get(position);
                binder.bind(h.itemView, item, position);
                // Holders are recycled, so the listener and clickable flag are set on every bind,
                // never left from a previous row.
                h.itemView.setOnClickListener(onTap == null ? null : v -> onTap.onTap(item));
                h.itemView.setClickable(onTap != null);
            } else if (type == TYPE_FOOTER) {
                View spin = h.itemView.findViewById(R.id.footer_spinner);
                TextView text = h.itemView.findViewById(R.id.footer_text);
                if (failed) {
                    spin.setVisibility(View.GONE);
                    text.setText("Couldn't load. Tap to retry");
                    h.itemView.setOnClickListener(v -> { failed = false; loadNext(); });
                } else if (loading || hasMore) {
                    spin.setVisibility(View.VISIBLE);
                    text.setText("Loading more…");
                    h.itemView.setOnClickListener(null);
                } else {
                    spin.setVisibility(View.GONE);
                    // Short lists of 6 or fewer get a blank footer rather than a count.
                    text.setText(items.size() > 6 ? "You're all caught up · " + items.size() + " items" : "");
                    h.itemView.setOnClickListener(null);
                }
            }
        }
    }
}
