/*
 * Hosts the four history pages in a ViewPager2, with tabs labelled from TITLES. Each page is built
 * by HistoryPageFragment.of with its position, so the PAGE_ constants, the order of TITLES and
 * that class's switch must all agree. showPage lets other code jump to a tab, and it does nothing
 * until the view exists, because pager is set only in onViewCreated.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * History, one place for everything that has moved: the wallet ledger, payments,
 * renewal requests and deposits.
 */
public class HistoryFragment extends TabFragment {

    // Page indices in the pager.
    public static final int PAGE_WALLET = 0;
    public static final int PAGE_PAYMENTS = 1;
    public static final int PAGE_RENEWALS = 2;
    public static final int PAGE_DEPOSITS = 3;

    private ViewPager2 pager;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override public void onViewCreated(View root, Bundle state) {
        super.onViewCreated(root, state);
        header(root, "History", "Everything on your account");

        pager = root.findViewById(R.id.pager);
        // One page on each side of the current one is kept alive, so switching to a neighbouring
        // tab does not rebuild it.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new FragmentStateAdapter(this) {
            // The page count comes from TITLES, so adding a title adds a page.
            @Override public int getItemCount() { return TITLES.length; }
            @Override public Fragment createFragment(int position) {
                return HistoryPageFragment.of(position);
            }
        });

        TabLayout tabs = root.findViewById(R.id.tabs);
        // The mediator takes the tab labels from TITLES by position.
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TITLES[position])).attach();

        // A tick on every tab switch.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { Ui.tick(tabs); }
            @Override public void onTabUnselected(TabLayout.Tab tab) { }
            @Override public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    /** Switch to the given page. */
    public void showPage(int page) {
        // The pager animates (smooth-scrolls) to the target page.
        if (pager != null) pager.setCurrentItem(page, true);
    }

    /**
     * The order here must match the PAGE_ indices above.
     */
    private static final String[] TITLES = {"Wallet", "Payments", "Renewals", "Deposits"};
}
