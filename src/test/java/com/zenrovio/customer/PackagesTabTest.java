/*
 * Opens the shell on the Packages tab, which first waits for Home's load, and works its plan cards
 * through the sheets they open. open signs in, keeps the tab's view and plan list, and waits for
 * three cards; pending reports whether the banner shows a given text. One account buys from its
 * wallet, which extends the line and lowers Home's balance. Another account can only request
 * renewals, which raise a pending banner that cancel hides. A third test turns on auto-renew for a
 * plan.
 */
package com.zenrovio.customer;

import static com.zenrovio.customer.MoneyKit.sheet;
import static com.zenrovio.customer.MoneyKit.sheetTitle;
import static com.zenrovio.customer.MoneyKit.tap;
import static com.zenrovio.customer.MoneyKit.text;
import static com.zenrovio.customer.MoneyKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the Packages tab's plan cards, buying from the wallet, renewal requests and auto-renew. */
@RunWith(RobolectricTestRunner.class)
public class PackagesTabTest {

    @Rule public final Stub stub = new Stub();

    private MainShellActivity shell;
    private View v;
    private ViewGroup plans;

    private void open(String user, String password) throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), user, password);
        shell = MoneyKit.shell(1);
        v = MoneyKit.tab(shell, 1);
        plans = v.findViewById(R.id.plans);
        // Three cards mean the plans have loaded; every test reaches them by position.
        until(() -> plans.getChildCount() == 3);
    }

    private boolean pending(String text) {
        // Both checks are needed, since the text alone would also match a hidden banner.
        return v.findViewById(R.id.pending_banner).getVisibility() == View.VISIBLE
                && text(v, R.id.pending_text).equals(text);
    }

    @Test
    public void buyingFromTheWalletExtendsTheLine() throws Exception {
        open("amina", "secret123");
        assertEquals("5 Mbps  ·  ≈ KES 50 / day", text(plans.getChildAt(0), R.id.pkg_note));
        assertEquals("8 Mbps  ·  ≈ KES 43 / day", text(plans.getChildAt(1), R.id.pkg_note));
        assertTrue(text(v, R.id.current_expiry).startsWith("12 days left"));

        // Card 2 costs KES 1,500.00: paid from 2,500.00 it leaves 1,000.00, and the 12 days left
        // become 42, thirty more.
        plans.getChildAt(2).findViewById(R.id.pkg_buy).performClick();
        assertEquals("Pay KES 1,500.00 from wallet", MoneyKit.sheetText(R.id.sheet_go));
        tap(sheet(), R.id.sheet_go);
        until(() -> sheetTitle().equals("Renewed!"));
        until(() -> text(v, R.id.current_expiry).startsWith("42 days left"));
        // Home shows the lowered balance once it is selected again.
        shell.select(0);
        until(() -> text(MoneyKit.tab(shell, 0), R.id.balance).equals("KES 1,000.00"));
    }

    @Test
    public void requestsShowPendingAndCancelHidesIt() throws Exception {
        // This account gets Request renewal and an alternative action instead of paying from the
        // wallet.
        open("newcust", "welcome1");
        plans.getChildAt(1).findViewById(R.id.pkg_buy).performClick();
        assertEquals("Request renewal", MoneyKit.sheetText(R.id.sheet_go));
        assertEquals(View.VISIBLE, sheet().findViewById(R.id.sheet_alt).getVisibility());
        tap(sheet(), R.id.sheet_go);
        until(() -> sheetTitle().equals("Request sent"));
        until(() -> pending("Weekly 8 Mbps — waiting for your provider to approve."));

        // Cancelling removes the request, so the banner is gone before the plain request is tried.
        v.findViewById(R.id.pending_cancel).performClick();
        until(() -> v.findViewById(R.id.pending_banner).getVisibility() == View.GONE);

        // A plain request with a free note gives a banner without a plan name.
        v.findViewById(R.id.request_plain).performClick();
        ((EditText) sheet().findViewById(R.id.field_input)).setText("Please renew on Friday");
        tap(sheet(), R.id.sheet_go);
        until(() -> pending("waiting for your provider to approve."));
    }

    @Test
    public void autoRenewChoiceShowsOnTheCard() throws Exception {
        open("amina", "secret123");
        assertEquals("Off · renew by itself from your wallet", text(v, R.id.auto_text));
        v.findViewById(R.id.auto_card).performClick();
        ViewGroup choices = sheet().findViewById(R.id.sheet_fields);
        // Choice 2 is the weekly 8 Mbps plan that the card then names.
        choices.getChildAt(2).performClick();
        tap(sheet(), R.id.sheet_go);
        until(() -> text(v, R.id.auto_text).equals("Weekly 8 Mbps · renews from your wallet when it ends"));
        assertEquals("On", text(v, R.id.auto_chip));
    }
}
