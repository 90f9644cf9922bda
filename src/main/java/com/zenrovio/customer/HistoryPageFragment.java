/*
 * One History tab. The page index in its arguments picks the endpoint, the JSON key its rows come
 * under, the empty-state texts and icon, and the row binder, and these are handed to a PagedList.
 * Payment and deposit pages also add a tap action. onResume asks the list to make sure it has
 * loaded, so returning to the tab fills it if needed.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** One tab of History: a PagedList pointed at one endpoint. */
public class HistoryPageFragment extends Fragment {

    /**
     * The index goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static HistoryPageFragment of(int page) {
        HistoryPageFragment f = new HistoryPageFragment();
        Bundle b = new Bundle();
        b.putInt("page", page);
        f.setArguments(b);
        return f;
    }

    private PagedList list;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_history_page, container, false);
    }

    @Override public void onViewCreated(View root, Bundle state) {
        Session session = new Session(requireContext());
        // Missing arguments fall back to 0, which is the wallet page.
        int page = getArguments() != null ? getArguments().getInt("page") : 0;

        View empty = root.findViewById(R.id.empty);
        TextView emptyTitle = root.findViewById(R.id.empty_title);
        TextView emptyText = root.findViewById(R.id.empty_text);
        ImageView emptyIcon = root.findViewById(R.id.empty_icon);

        String url;
        String key;
        PagedList.Binder binder;

        // Each page picks its endpoint, the key its rows come under, its empty-state text and icon,
        // and its row binder.
        switch (page) {
            case HistoryFragment.PAGE_PAYMENTS:
                url = "/api/payments";
                key = "payments";
                emptyTitle.setText("No payments yet");
                emptyText.setText("Every renewal on your line will show here.");
                emptyIcon.setImageResource(R.drawable.ic_receipt);
                // The binder ignores its third argument and passes the row view and item object to
                // Rows.
                binder = (v, o, c) -> Rows.payment(v, o);
                break;

            case HistoryFragment.PAGE_RENEWALS:
                url = "/api/renewal-requests";
                key = "requests";
                emptyTitle.setText("No renewal requests");
                emptyText.setText("Requests you send from Packages appear here.");
                emptyIcon.setImageResource(R.drawable.ic_renew);
                binder = (v, o, c) -> Rows.renewal(v, o);
                break;

            case HistoryFragment.PAGE_DEPOSITS:
                url = "/api/wallet/deposits";
                key = "deposits";
                emptyTitle.setText("No deposits yet");
                emptyText.setText("Money you add to your wallet shows here until it's verified.");
                emptyIcon.setImageResource(R.drawable.ic_card);
                binder = (v, o, c) -> Rows.deposit(v, o);
                break;

            case HistoryFragment.PAGE_WALLET:
            // Any unknown index falls through to the wallet page, so every page gets an endpoint.
            default:
                url = "/api/wallet/transactions";
                key = "transactions";
                emptyTitle.setText("No transactions yet");
                emptyText.setText("Money in and out of your wallet shows here.");
                emptyIcon.setImageResource(R.drawable.ic_wallet);
                binder = (v, o, c) -> Rows.transaction(v, o);
                break;
        }

        list = new PagedList(
                root.findViewById(R.id.list),
                root.findViewById(R.id.refresh),
                empty, url, key, R.layout.item_row, session, binder);

        // Payments open a receipt; deposits download their slip.
        if (page == HistoryFragment.PAGE_PAYMENTS) {
            // Tapping a payment opens its receipt sheet with that row's object.
            list.onTap(p -> Extras.receipt(requireContext(), p));
        }
        if (page == HistoryFragment.PAGE_DEPOSITS) {
            // The deposit id comes from optInt, which gives 0 when the field is missing.
            list.onTap(d -> Slips.download(requireActivity(), root, d.optInt("id")));
        }
    }

    // Make sure the list has loaded whenever the page resumes.
    @Override public void onResume() {
        super.onResume();
        // list is null before onViewCreated has run, so the check skips that case.
        if (list != null) list.ensureLoaded();
    }
}
