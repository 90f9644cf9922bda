/*
 * Tests the Send sheet opened from the Wallet tab's second action, once the wallet shows the
 * seeded balance. send fills the sheet's three fields in order, recipient, amount and note, then
 * taps its go button, and error returns the visible error line or an empty string. A good transfer
 * closes the sheet, shows a confirmation and reloads the balance. Blank fields are refused without
 * a request, and the server's refusals appear in the sheet.
 */
package com.zenrovio.customer;

import static com.zenrovio.customer.MoneyKit.sheet;
import static com.zenrovio.customer.MoneyKit.text;
import static com.zenrovio.customer.MoneyKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: Send money from the Wallet tab's Send action, and the sends it refuses. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {

    @Rule public final Stub stub = new Stub();

    private View wallet;

    @Before
    public void openSend() throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        // Tab 2 is the wallet; MoneyKit.shell waits for Home's cache before switching to it.
        wallet = MoneyKit.tab(MoneyKit.shell(2), 2);
        // Waiting for the balance means the wallet has loaded before its actions are used.
        until(() -> text(wallet, R.id.w_balance).equals("KES 2,500.00"));
        ((ViewGroup) wallet.findViewById(R.id.w_actions)).getChildAt(1).performClick();
    }

    /** Fills the sheet's recipient, amount and note and taps Send. */
    private void send(String to, String amount, String note) {
        ViewGroup fields = sheet().findViewById(R.id.sheet_fields);
        String[] values = {to, amount, note};
        // Each field row holds its own field_input, so the row is picked by index first.
        for (int i = 0; i < 3; i++) ((EditText) fields.getChildAt(i).findViewById(R.id.field_input)).setText(values[i]);
        MoneyKit.tap(sheet(), R.id.sheet_go);
    }

    private String error() {
        // A hidden error line reads as empty, so waits match the exact text only once it shows.
        return sheet().findViewById(R.id.sheet_error).getVisibility() == View.VISIBLE
                ? MoneyKit.sheetText(R.id.sheet_error) : "";
    }

    @Test
    public void transferArrivesAndTheBalanceReloads() {
        send("newcust", "200", "for airtime");
        until(() -> !sheet().isShowing());
        // The confirmation is searched from the root view, outside the wallet tab's own views.
        until(() -> LoginTest.find(wallet.getRootView(), "Sent KES 200.00 to newcust.") != null);
        // 2,500.00 minus 200 leaves 2,300.00.
        until(() -> text(wallet, R.id.w_balance).equals("KES 2,300.00"));
    }

    @Test
    public void blankFieldsAreRefusedWithoutARequestAndServerRefusalsShow() {
        send("", "200", "");
        // These refusals are read without waiting, so they must be set at once on the tap.
        assertEquals("Enter who to send to and how much.", error());
        send("newcust", "", "");
        assertEquals("Enter who to send to and how much.", error());
        assertEquals("Send", MoneyKit.sheetText(R.id.sheet_go)); // not busy: nothing was sent
        send("ghost", "200", "");
        until(() -> error().equals("No customer is called “ghost”."));
        send("newcust", "9000", "");
        // 9000 is above the 2,500.00 balance, and the message shows the amount with two decimals.
        until(() -> error().equals("Your balance is too low to send KES 9000.00."));
        // A refused send leaves the sheet open for another try.
        assertTrue(sheet().isShowing());
    }
}
