package com.zenrovio.customer;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the speed test measures ping, download and upload against the speed server. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobTest {

    @Rule public final Stub stub = new Stub();

    @Test
    public void startMeasuresPingDownloadAndUpload() throws Exception {
        stub.signIn(RuntimeEnvironment.getApplication(), "amina", "secret123");
        SpeedTestActivity a = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TextView phase = a.findViewById(R.id.phase);
        a.findViewById(R.id.start).performClick();
        // Each leg runs about 6 s; the second wait covers the upload leg.
        Stub.until(() -> phase.getText().toString().startsWith("Testing upload")
                || phase.getText().toString().startsWith("Download "));
        // The button comes back in the worker's finally block, just after the result is posted.
        Stub.until(() -> phase.getText().toString().startsWith("Download ")
                && a.findViewById(R.id.start).isEnabled());
        assertTrue(MoneyKit.text(a.findViewById(R.id.s_ping), R.id.stat_value).matches("\\d+ ms"));
        assertTrue(MoneyKit.text(a.findViewById(R.id.s_down), R.id.stat_value).matches("\\d+\\.\\d Mbps"));
        assertTrue(MoneyKit.text(a.findViewById(R.id.s_up), R.id.stat_value).matches("\\d+\\.\\d Mbps"));
    }
}
