/*
 * Opens DevicesActivity for Stub accounts in different states and waits on the text of its d_state
 * line. Which state appears depends on the signed-in account and on the api.base property. One
 * test confirms a device-lock reset through its sheet and then sees the list again. Another calls
 * MacVendor.guess directly with no screen.
 */
package com.zenrovio.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the devices online with their makers, the check's other states, and the device-lock reset. */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobTest {

    @Rule public final Stub stub = new Stub();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens My devices and waits until its state line starts with the text. */
    private static DevicesActivity open(String state) {
        // Each call builds a fresh activity and so runs a fresh check; calling open twice makes
        // the second check come soon after the first.
        DevicesActivity a = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        TextView st = a.findViewById(R.id.d_state);
        // The check is asynchronous; startsWith lets the rest of the line vary.
        Stub.until(() -> st.getText().toString().startsWith(state));
        return a;
    }

    @Test
    public void listsTheDevicesWithTheirMakersAndRefusesASecondCheckSoon() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        View list = open("Online · 2 devices").findViewById(R.id.d_list);
        // Each row joins the address and its maker with a spaced dot.
        assertNotNull(LoginTest.find(list, "60:8B:0E:3A:7C:51  ·  Apple"));
        assertNotNull(LoginTest.find(list, "DA:6E:11:9B:04:C2  ·  Private address"));
        open("Checked too often");
    }

    @Test
    public void showsNoDeviceOnlineAndAnUnreachableServer() throws Exception {
        stub.signIn(ctx, "newcust", "welcome1");
        // With no device online the reset button is hidden.
        assertEquals(View.GONE, open("Not connected now").findViewById(R.id.d_reset).getVisibility());
        // Port 1 on loopback has no server, so the check fails and the screen says it couldn't
        // check.
        System.setProperty("api.base", "http://127.0.0.1:1");
        open("Couldn't check right now");
    }

    @Test
    public void anOfflineNetworkIsNotReachable() throws Exception {
        // This account's network is offline, which gives a state different from "not connected".
        stub.signIn(ctx, "baraka", "offline42");
        open("Network not reachable");
    }

    @Test
    public void resetNowReachesTheServer() throws Exception {
        stub.signIn(ctx, "amina", "secret123");
        DevicesActivity a = open("Online");
        a.findViewById(R.id.d_reset).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Confirms the reset sheet, then waits for it to close and for the confirmation text
        // anywhere in the window.
        sheet.findViewById(R.id.sheet_go).performClick();
        Stub.until(() -> !sheet.isShowing());
        Stub.until(() -> LoginTest.find(a.getWindow().getDecorView(),
                "Done. Connect your new device and it will be registered.") != null);
        TextView st = a.findViewById(R.id.d_state);
        // After the reset the state line is checked again.
        Stub.until(() -> st.getText().toString().startsWith("Online · 2 devices"));
    }

    @Test
    public void guessesTheMakerFromTheAddress() {
        // Case doesn't matter; an address with no match, or text that isn't an address, gives
        // "Unknown maker".
        assertEquals("Apple", MacVendor.guess("60:8b:0e:3a:7c:51"));
        assertEquals("Private address", MacVendor.guess("DA:6E:11:9B:04:C2"));
        assertEquals("Unknown maker", MacVendor.guess("00:11:22:33:44:55"));
        assertEquals("Unknown maker", MacVendor.guess("not a mac"));
    }
}
