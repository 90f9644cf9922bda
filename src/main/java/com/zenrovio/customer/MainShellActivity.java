package com.zenrovio.customer;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * The signed-in home: five tabs (Home, Packages, Wallet, History, Account) behind a bottom bar.
 * Each tab's fragment is created the first time it is shown and then only hidden and shown, so
 * it keeps its state.
 */
public class MainShellActivity extends AppCompatActivity {

    // Tab index → bar item, its icon and its label, in bar order.
    private static final int[] TABS = {R.id.nav_home, R.id.nav_packages, R.id.nav_wallet_slot,
            R.id.nav_history, R.id.nav_more};
    private static final int[] ICONS = {R.id.nav_home_icon, R.id.nav_packages_icon, R.id.nav_wallet,
            R.id.nav_history_icon, R.id.nav_more_icon};
    private static final int[] LABELS = {R.id.nav_home_label, R.id.nav_packages_label,
            R.id.nav_wallet_label, R.id.nav_history_label, R.id.nav_more_label};

    private static final int HISTORY = 3;

    /** The selected tab; -1 until the first one is shown. */
    private int current = -1;

    // Back on any tab but Home returns to Home; on Home it is disabled so Back finishes as usual.
    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            select(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.edgeToEdge(this);
        setContentView(R.layout.activity_shell);
        Ui.padBottom(findViewById(R.id.nav_wrap));
        getOnBackPressedDispatcher().addCallback(this, back);

        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            Ui.onTap(findViewById(TABS[i]), v -> select(index));
        }

        if (savedInstanceState == null) {
            select(0);
        } else {
            // The fragment manager has already restored the tabs with their hidden state, so
            // only the bar needs to catch up.
            current = savedInstanceState.getInt("tab", 0);
            paintNav();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from another screen the tab is shown again, so it refreshes (the bell badge after
        // Notifications, the balance after Add money).
        TabFragment f = find(current);
        if (f != null) f.onShown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", current);
    }

    /** Show the tab at index (0 Home … 4 Account); on the tab already shown it is a reselect. */
    public void select(int index) {
        TabFragment f = find(index);
        if (index == current && f != null) {
            f.onReselected();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction()
                .setCustomAnimations(R.anim.tab_in, R.anim.tab_out);
        for (int i = 0; i < TABS.length; i++) {
            TabFragment other = find(i);
            if (i != index && other != null && !other.isHidden()) t.hide(other);
        }
        // A new fragment loads by itself in onViewCreated; an existing one is told it is back.
        boolean existed = f != null;
        if (existed) {
            t.show(f);
        } else {
            f = create(index);
            t.add(R.id.content, f, "tab" + index);
        }
        // Committed now, so the fragment (and, once started, its view) exists when this returns.
        t.commitNow();

        current = index;
        paintNav();
        if (existed) f.onShown();
    }

    /** Switch to History and open one of its pages (HistoryFragment.PAGE_*). */
    public void openHistory(int page) {
        boolean existed = find(HISTORY) != null;
        select(HISTORY);
        HistoryFragment history = (HistoryFragment) find(HISTORY);
        if (existed) {
            history.showPage(page);
        } else {
            // A History created just now has its pager but no layout yet; a page change before
            // the first layout is lost, so it waits until the view has been laid out.
            history.requireView().post(() -> history.showPage(page));
        }
    }

    private TabFragment find(int index) {
        return (TabFragment) getSupportFragmentManager().findFragmentByTag("tab" + index);
    }

    private TabFragment create(int index) {
        switch (index) {
            case 0: return new HomeFragment();
            case 1: return new PackagesFragment();
            case 2: return new WalletFragment();
            case 3: return new HistoryFragment();
            default: return new MoreFragment();
        }
    }

    /** Mark the selected tab in the bar: pill behind its icon, accent icon and label. */
    private void paintNav() {
        int accent = ContextCompat.getColor(this, R.color.accent);
        int idle = ContextCompat.getColor(this, R.color.label_secondary);
        for (int i = 0; i < TABS.length; i++) {
            boolean on = i == current;
            findViewById(TABS[i]).setSelected(on);
            ((TextView) findViewById(LABELS[i])).setTextColor(on ? accent : idle);
            // The middle wallet button keeps its round filled look either way.
            if (ICONS[i] == R.id.nav_wallet) continue;
            ImageView icon = findViewById(ICONS[i]);
            if (on) icon.setBackgroundResource(R.drawable.nav_pill);
            else icon.setBackground(null);
            icon.setImageTintList(ColorStateList.valueOf(on ? accent : idle));
        }
        back.setEnabled(current != 0);
    }
}
