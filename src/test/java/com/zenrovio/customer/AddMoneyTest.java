/*
 * Drives AddMoneyActivity under Robolectric against the Stub server, with a signed-in session
 * before every test. The helpers depend on the children of step_host: children 0 to 2 are the
 * three step pages and child 3 is the error line. On step 2's page, child 1 is a note and child 2
 * holds the method rows. The tests fill a page, tap Next and compare the error line. The first
 * test then reads the deposit back through ApiClient and finds it in the shell's History tab. The
 * last points api.base at a dead port, then restores it to reach the server's own refusal.
 */
package com.zenrovio.customer;

import static com.zenrovio.customer.MoneyKit.text;
import static com.zenrovio.customer.MoneyKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 7: Add money's three steps, the screenshot upload, the refusals and the server's failures. */
@RunWith(RobolectricTestRunner.class)
public class AddMoneyTest {

    @Rule public final Stub stub = new Stub();

    private AddMoneyActivity a;
    private ViewGroup host;

    /**
     * Runs before each test, so every screen opens signed in as the same customer.
     */
    @Before
    public void signIn() throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so step_host and its pages
        // exist before host is read.
        a = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        host = a.findViewById(R.id.step_host);
    }

    private View page(int step) {
        // Steps count from 1 while children count from 0, so page(3) is child 2.
        return host.getChildAt(step - 1);
    }

    private void type(int step, String value) {
        ((EditText) page(step).findViewById(R.id.field_input)).setText(value);
    }

    /** Taps Next (Submit on step 3) and returns the error line, "" when hidden. */
    private String next() {
        a.findViewById(R.id.step_next).performClick();
        return error();
    }

    private String error() {
        // Child 3 of step_host is the error line; when hidden it reads as "", so a step that
        // passes compares equal to "".
        TextView error = (TextView) host.getChildAt(3);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : "";
    }

    private ViewGroup methods() {
        // Child 2 of step 2's page holds one row per payment method the server listed.
        return (ViewGroup) ((ViewGroup) page(2)).getChildAt(2);
    }

    @Test
    public void depositWithScreenshotShowsUnderHistoryDeposits() throws Exception {
        open();
        // The methods arrive asynchronously, so the test waits for both rows before choosing one.
        until(() -> methods().getChildCount() == 2);
        type(1, "750");
        next();
        // Picks the second method; the same deposit later shows in History as "Deposit · Equity
        // Bank".
        methods().getChildAt(1).performClick();
        next();
        type(3, "EQ750");
        // A 40×30 PNG in the cache dir is what the picker result points to.
        File png = new File(a.getCacheDir(), "proof.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((ViewGroup) page(3)).getChildAt(2).performClick();
        ShadowActivity sa = shadowOf(a);
        // Answers the picker started by tapping page 3's child 2 with RESULT_OK and the file's
        // Uri.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        assertEquals("Screenshot attached", text(page(3), R.id.choice_title));
        // No error on submit, and the screen finishes once the server accepts.
        assertEquals("", next());
        until(a::isFinishing);

        ApiClient.Response[] got = new ApiClient.Response[1];
        // Reads the deposits back with the session's token; index 0 is expected to be the one just
        // sent.
        new ApiClient().get("/api/wallet/deposits", new Session(a).getToken(), r -> got[0] = r);
        until(() -> got[0] != null);
        JSONObject deposit = got[0].body.getJSONArray("deposits").getJSONObject(0);
        assertEquals("EQ750", deposit.getString("reference"));
        assertTrue(deposit.getBoolean("has_proof"));

        // Tab 3 is History, opened straight on its Deposits page.
        MainShellActivity shell = MoneyKit.shell(0);
        shell.openHistory(HistoryFragment.PAGE_DEPOSITS);
        until(() -> LoginTest.find(MoneyKit.tab(shell, 3), "Deposit · Equity Bank") != null);
    }

    @Test
    public void emptyAmountMethodOrReferenceIsRefusedInPlace() throws Exception {
        open();
        // Each refusal keeps the stepper on the same step, which the step label confirms.
        assertEquals("Enter an amount.", next());
        assertEquals("Step 1 of 3 · Amount", text(a.findViewById(R.id.stepper), R.id.step_label));
        type(1, "750");
        assertEquals("", next());
        until(() -> methods().getChildCount() == 2);
        assertEquals("Choose where you paid.", next());
        methods().getChildAt(0).performClick();
        assertEquals("", next());
        assertEquals("Enter the payment reference.", next());
        assertEquals("Step 3 of 3 · Payment reference", text(a.findViewById(R.id.stepper), R.id.step_label));
    }

    @Test
    public void failuresShowTheNetworkErrorOrTheServersMessage() throws Exception {
        String base = System.getProperty("api.base");
        // Nothing listens on port 1 of the loopback address, so every request fails with the
        // network error; base keeps the previous value.
        System.setProperty("api.base", "http://127.0.0.1:1");
        open();
        // The note on the method page reports that listing the methods failed.
        TextView note = (TextView) ((ViewGroup) page(2)).getChildAt(1);
        until(() -> note.getText().toString().equals(a.getString(R.string.network_error)));
        type(1, "750");
        next();
        next(); // no methods could be listed, so none has to be chosen
        type(3, "QK123");
        next();
        until(() -> error().equals(a.getString(R.string.network_error)));

        // With the server back, the same submit reaches it, and because no method was chosen its
        // own message is shown.
        System.setProperty("api.base", base);
        next();
        until(() -> error().equals("Choose how you paid."));
    }
}
