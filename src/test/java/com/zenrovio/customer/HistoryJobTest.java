/*
 * Drives the History tab, which is shell tab 3, through openHistory and waits on each page's
 * RecyclerView. A page's fragment is found in the tab's child fragment manager under the tag "f"
 * plus its index. Adapter counts include one footer item after the rows. Further tests check that
 * scrolling loads a next page, that a payment opens a shareable receipt, and that a deposit
 * downloads a PDF slip into the cache and opens it.
 */
package com.zenrovio.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the History tab's four paged lists, a payment's receipt and a deposit's PDF slip. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    @Rule public final Stub stub = new Stub();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainShellActivity shell;

    @Before
    public void open() throws Exception {
        shell = ShellTest.open(stub);
    }

    /** Opens a History page and waits until it shows a row starting with the text. */
    private RecyclerView page(int p, String row) {
        shell.openHistory(p);
        RecyclerView[] list = new RecyclerView[1];
        Stub.until(() -> {
            // Until the page fragment exists and has a view, the lookup gives null and polling
            // continues.
            Fragment f = ShellTest.tab(shell, 3).getChildFragmentManager().findFragmentByTag("f" + p);
            list[0] = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.list);
            // Waiting for a known row ensures the server's rows have arrived, not just an empty
            // list.
            return list[0] != null && LoginTest.find(list[0], row) != null;
        });
        return list[0];
    }

    @Test
    public void eachPageListsItsRowsFromTheServer() {
        // The newest row expected on each page, for pages 0 to 3 in order.
        String[] newest = {"Bank deposit EQ-88213", "Renewed · 30 days", "Home 15 Mbps", "Deposit · M-Pesa Paybill"};
        int[] rows = {3, 2, 1, 1};
        for (int p = 0; p < 4; p++) {
            RecyclerView list = page(p, newest[p]);
            assertEquals(rows[p] + 1, list.getAdapter().getItemCount());   // rows + footer
        }
    }

    @Test
    public void aLongListLoadsItsNextPageOnScroll() {
        int[] sent = {0};
        // Thirty extra renewal requests; the count rises only on ok replies, so the wait also
        // proves each one was accepted.
        for (int i = 0; i < 30; i++) {
            new ApiClient().post("/api/renewal-requests", new JSONObject(), new Session(ctx).getToken(),
                    r -> sent[0] += r.ok() ? 1 : 0);
        }
        Stub.until(() -> sent[0] == 30);
        RecyclerView list = page(HistoryFragment.PAGE_RENEWALS, "Renewal request");
        // The first page shows 25 rows plus the footer, giving 26.
        assertEquals(26, list.getAdapter().getItemCount());
        // Keeps scrolling until the footer reports all 31 rows, the 30 sent plus one already
        // there; that makes 31 rows plus the footer, or 32.
        Stub.until(() -> {
            list.scrollBy(0, 2000);
            return LoginTest.find(list, "You're all caught up · 31 items") != null;
        });
        assertEquals(32, list.getAdapter().getItemCount());
    }

    @Test
    public void aPaymentOpensItsReceiptWhichSharesAsText() {
        LoginTest.tap(page(HistoryFragment.PAGE_PAYMENTS, "Renewed · 30 days"), "Renewed · 30 days");
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_root);
        assertNotNull(LoginTest.find(sheet, "Receipt R-2"));
        sheet.findViewById(R.id.sheet_go).performClick();
        // The started activity carries the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("receipt R-2\n"));
    }

    @Test
    public void aDepositDownloadsItsPdfSlipAndOpensIt() throws Exception {
        LoginTest.tap(page(HistoryFragment.PAGE_DEPOSITS, "Deposit · M-Pesa Paybill"), "Deposit · M-Pesa Paybill");
        // The slip is downloaded before anything opens, so the test waits for a started activity.
        Stub.until(() -> shadowOf(shell).peekNextStartedActivity() != null);
        Intent view = shadowOf(shell).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File slip = new File(ctx.getCacheDir(), "slips/payment-slip-1.pdf");
        // ISO-8859-1 maps each byte to one char, so the file's first bytes can be compared with
        // "%PDF".
        assertTrue(new String(Files.readAllBytes(slip.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
