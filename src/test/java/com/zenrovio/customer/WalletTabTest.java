/*
 * Signs in as amina, opens the shell on tab 2 and waits for the formatted balance before checking
 * the wallet's rows, the eye toggle, a copied payment method and two of the four actions.
 */
package com.zenrovio.customer;

import static com.zenrovio.customer.MoneyKit.text;
import static com.zenrovio.customer.MoneyKit.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the Wallet tab's balance with its eye, payment methods copied on tap, movements and actions. */
@RunWith(RobolectricTestRunner.class)
public class WalletTabTest {

    @Rule public final Stub stub = new Stub();

    @Test
    public void walletShowsBalanceCopiesMethodsAndOpensItsActions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        stub.signIn(app, "amina", "secret123");
        MainShellActivity shell = MoneyKit.shell(2);
        View v = MoneyKit.tab(shell, 2);
        // The balance text changing to this amount is the sign that the wallet has loaded.
        until(() -> text(v, R.id.w_balance).equals("KES 2,500.00"));
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.w_recent)).getChildCount());

        v.findViewById(R.id.eye).performClick();
        assertEquals("••••••", text(v, R.id.w_balance));
        // A second tap brings back the same text, so the amount survives masking.
        v.findViewById(R.id.eye).performClick();
        assertEquals("KES 2,500.00", text(v, R.id.w_balance));

        ((ViewGroup) v.findViewById(R.id.methods)).getChildAt(1).performClick();
        // The second payment method's tap puts this line on the clipboard as its first item.
        assertEquals("Zenrovio Networks Ltd · A/C 0170 2998 4411",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                        .getPrimaryClip().getItemAt(0).getText().toString());

        ViewGroup actions = v.findViewById(R.id.w_actions);
        assertEquals(4, actions.getChildCount());
        actions.getChildAt(0).performClick();
        // The first action starts AddMoneyActivity, read from Robolectric's record of started
        // activities.
        assertEquals(AddMoneyActivity.class.getName(),
                shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
        actions.getChildAt(3).performClick();
        ViewPager2 pager = MoneyKit.tab(shell, 3).findViewById(R.id.pager);
        // The fourth action moves to tab 3, whose pager must reach the deposits page.
        until(() -> pager.getCurrentItem() == HistoryFragment.PAGE_DEPOSITS);
    }
}
