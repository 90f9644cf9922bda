/*
 * Shows a two-tab notifications page: tab 0 lists the account inbox and tab 1 lists provider
 * announcements. Both tabs share one content, refresh and empty-state layout, and each switch
 * builds a new PagedList over it. The seen value is read once when the page opens and passed to
 * every announcement row. Binding rows writes newer ids back to the session, so during this visit
 * rows keep comparing against the value from page open.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

/** Notifications — received messages and the provider's announcements. */
public class NotificationsActivity extends BaseActivity {

    /**
     * Snapshot of the session's seen-announcement value, taken once in onCreate. Row binds update
     * the session but not this field.
     */
    private int seen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPage(R.layout.activity_list, "Notifications");
        seen = session.getSeenAnnouncement();

        TabLayout tabs = findViewById(R.id.list_tabs);
        tabs.setVisibility(View.VISIBLE);
        tabs.addTab(tabs.newTab().setText("For you"));
        tabs.addTab(tabs.newTab().setText("News"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { Ui.tick(tabs); show(tab.getPosition()); }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
        // The listener is attached after the tabs are added, so the automatic selection of the
        // first tab never reaches it. This call fills the page with the inbox.
        show(0);
    }

    /**
     * Rebuilds the list on every call over the same views: 0 means inbox and any other value means
     * announcements. The empty-state texts are swapped to match before loading.
     */
    private void show(int tab) {
        TextView t = findViewById(R.id.empty_title);
        TextView s = findViewById(R.id.empty_text);
        PagedList list;
        if (tab == 0) {
            t.setText("No messages yet");
            s.setText("Payments, renewals and reminders for your account show here.");
            list = new PagedList(
                    findViewById(R.id.page_content), findViewById(R.id.refresh),
                    findViewById(R.id.empty),
                    "/api/inbox", "messages", R.layout.item_row, session,
                    (row, it, i) -> Rows.inbox(row, it));
            // Showing this tab marks inbox messages read on the server.
            api.post("/api/inbox/read", new JSONObject(), session.getToken(), r -> {});
        } else {
            t.setText("You're all caught up");
            s.setText("News and offers from your provider will show here.");
            list = new PagedList(
                    findViewById(R.id.page_content), findViewById(R.id.refresh),
                    findViewById(R.id.empty),
                    "/api/announcements", "announcements", R.layout.item_row, session,
                    (row, it, i) -> {
                        // Receives the snapshot taken at page open, not the value the session
                        // holds after earlier rows updated it.
                        Rows.announcement(row, it, seen);
                        // Each row marks its id seen as it binds. The session keeps the highest,
                        // so the order rows bind in doesn't matter.
                        session.setSeenAnnouncement(it.optInt("id"));
                        ((TextView) row.findViewById(R.id.row_subtitle)).setMaxLines(12);
                    });
        }
        // Fetches the first page of whichever list was just built.
        list.reload();
    }
}
