/*
 * Runs a network test in three stages on a single background executor: ping, then download
 * throughput, then upload throughput. Ping is the smallest of up to five empty GET round trips,
 * and each throughput leg lasts about six seconds. Every stage updates the gauge and the stat rows
 * through main-thread posts. The volatile running flag blocks a second run while one is active and
 * lets onDestroy stop the loops early. Throughput is total bits divided by elapsed seconds,
 * reported in megabits per second.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Measures ping + download/upload against Cloudflare's public endpoints. */
public class SpeedTestActivity extends BaseActivity {

  /**
   * The default host can be replaced through the "speed.base" system property, which is read once
   * per instance.
   */
  private final String base = System.getProperty("speed.base", "https://speed.cloudflare.com");
  /**
   * Each throughput leg gets this many milliseconds, and both legs stop at their deadline even
   * mid-transfer.
   */
  private static final long LEG_MS = 6000L;

  private RingView gauge;
  private TextView phase;
  private View start;

  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * It is volatile because the main thread writes it in run and onDestroy, the worker clears it in
   * finally, and the worker loops poll it.
   */
  private volatile boolean running = false;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setPage(R.layout.activity_speed, "Speed test");

    gauge = findViewById(R.id.gauge);
    phase = findViewById(R.id.phase);
    start = findViewById(R.id.start);

    stat(R.id.s_ping, R.drawable.ic_clock, R.color.tile_amber, R.color.tile_amber_bg, "Ping");
    stat(R.id.s_down, R.drawable.ic_arrow_down, R.color.tile_green, R.color.tile_green_bg, "Download");
    stat(R.id.s_up, R.drawable.ic_arrow_up, R.color.tile_violet, R.color.tile_violet_bg, "Upload");

    gauge.setValue(0f, "0", "Mbps");
    Ui.onTap(start, v -> run());
  }

  @Override
  protected void onDestroy() {
    running = false;
    // Clearing running first makes each loop stop at its next check, and shutdownNow also
    // interrupts the worker and refuses later tasks.
    io.shutdownNow();
    super.onDestroy();
  }

  private void stat(int root, int icon, int c, int bg, String label) {
    View row = findViewById(root);
    ImageView i = row.findViewById(R.id.stat_icon);
    i.setImageResource(icon);
    Ui.tile(i, c, bg, 10f);
    ((TextView) row.findViewById(R.id.stat_label)).setText(label);
  }

  /**
   * The update is posted, so the worker may call this; root is the id of the included stat row.
   */
  private void set(int root, String value) {
    main.post(() -> ((TextView) findViewById(root).findViewById(R.id.stat_value)).setText(value));
  }

  private void show(String label, double mbps) {
    main.post(
        () -> {
          phase.setText(label);
          // The gauge is full at 100 Mbps and clamped beyond that, so 37.5 Mbps gives a sweep of
          // 0.375 and 250 Mbps gives 1.0.
          float sweep = (float) Math.min(1.0, mbps / 100.0d);
          // Below 10 Mbps one decimal is shown (7.4 gives "7.4"), otherwise a whole number (42.3
          // gives "42").
          String figure =
              String.format(Locale.US, mbps < 10 ? "%.1f" : "%.0f", mbps);
          gauge.setLive(sweep, figure, "Mbps");
        });
  }

  private void run() {
    // Re-entry is refused here as well as by disabling the button, since a tap could arrive before
    // the disable takes effect.
    if (running) {
      return;
    }
    running = true;
    start.setEnabled(false);
    set(R.id.s_ping, "…");
    set(R.id.s_down, "—");
    set(R.id.s_up, "—");

    // The stages run in order on io, and an exception in any of them abandons the rest and shows
    // the failure text; finally always re-arms the button.
    io.execute(
        () -> {
          try {
            main.post(() -> phase.setText("Measuring ping…"));
            long ping = ping();
            set(R.id.s_ping, ping + " ms");

            double down = download();
            set(R.id.s_down, String.format(Locale.US, "%.1f Mbps", down));
            double up = upload();
            set(R.id.s_up, String.format(Locale.US, "%.1f Mbps", up));

            // The summary shows both figures, but the gauge is left on the download rate.
            show("Download " + String.format(Locale.US, "%.1f", down)
                + " · Upload " + String.format(Locale.US, "%.1f", up) + " Mbps", down);
          } catch (Exception e) {
            main.post(() -> {
              phase.setText("The test couldn't finish. Check your connection and try again.");
              gauge.setValue(0f, "—", "");
            });
          } finally {
            running = false;
            main.post(() -> start.setEnabled(true));
          }
        });
  }

  /** Latency: the floor of several tiny round trips. */
  private long ping() throws Exception {
    // If running is already false before the first trip, this stays Long.MAX_VALUE and is returned
    // as it is.
    long best = Long.MAX_VALUE;
    for (int i = 0; i < 5 && running; i++) {
      final long t0 = System.nanoTime();
      HttpURLConnection c = open(base + "/__down?bytes=0", "GET");
      c.getResponseCode();
      drain(c.getInputStream(), Long.MAX_VALUE);
      c.disconnect();
      // Each trip is timed from opening the connection to disconnecting and truncated to whole
      // milliseconds, so trips of 48, 31 and 35 ms give 31.
      best = Math.min(best, (System.nanoTime() - t0) / 1_000_000L);
    }
    return best;
  }

  private double download() throws Exception {
    final long deadline = System.currentTimeMillis() + LEG_MS;
    long bytes = 0;
    final long start = System.nanoTime();
    while (running && System.currentTimeMillis() < deadline) {
      // Each request asks for 25,000,000 bytes, and if a response ends before the deadline a new
      // one starts, with bytes accumulating across requests.
      HttpURLConnection c = open(base + "/__down?bytes=25000000", "GET");
      InputStream in = c.getInputStream();
      byte[] buf = new byte[65536];
      int n;
      while (running
          && System.currentTimeMillis() < deadline
          && (n = in.read(buf)) > 0) {
        bytes += n;
        double secs = (System.nanoTime() - start) / 1e9d;
        // No live figure is shown for the first 0.3 s, when a tiny elapsed time would turn a
        // single chunk into a wild rate.
        if (secs > 0.3) {
          show("Testing download…", bytes * 8d / secs / 1e6d);
        }
      }
      c.disconnect();
    }
    double secs = (System.nanoTime() - start) / 1e9d;
    // For example, 45,000,000 bytes over 6.0 s gives 360,000,000 bits / 6 / 1e6 = 60 Mbps.
    return secs > 0 ? (bytes * 8d) / secs / 1e6d : 0d;
  }

  private double upload() throws Exception {
    final long deadline = System.currentTimeMillis() + LEG_MS;
    final byte[] payload = new byte[65536];
    long bytes = 0;
    final long start = System.nanoTime();
    // Each POST declares exactly 4,194,304 bytes, which is 64 writes of the 64 KiB payload.
    final int chunk = 4_194_304;
    while (running && System.currentTimeMillis() < deadline) {
      HttpURLConnection c = open(base + "/__up", "POST");
      c.setDoOutput(true);
      c.setFixedLengthStreamingMode(chunk);
      OutputStream out = c.getOutputStream();
      int sent = 0;
      while (sent < chunk) {
        out.write(payload);
        sent += payload.length;
        // Bytes are counted as they are handed to the stream, not when the server confirms them.
        bytes += payload.length;
        double secs = (System.nanoTime() - start) / 1e9d;
        if (secs > 0.3) {
          show("Testing upload…", bytes * 8d / secs / 1e6d);
        }
        // Stopping here leaves the fixed-length body short, so the block below skips close and the
        // response, and the connection is only disconnected.
        if (!running || System.currentTimeMillis() >= deadline) {
          break;
        }
      }
      if (sent >= chunk) {
        out.close();
        c.getResponseCode();
      }
      c.disconnect();
    }
    double secs = (System.nanoTime() - start) / 1e9d;
    return secs > 0 ? (bytes * 8d) / secs / 1e6d : 0d;
  }

  /**
   * Every request uses no cache, an 8 s connect timeout and a 10 s read timeout.
   */
  private static HttpURLConnection open(String url, String method) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(8000);
    c.setReadTimeout(10000);
    c.setUseCaches(false);
    return c;
  }

  /** Reads and discards the stream, up to a limit. */
  private static void drain(InputStream in, long limit) throws Exception {
    byte[] b = new byte[8192];
    long got = 0;
    int n;
    // Reading stops at end of stream or once limit is reached, and may overshoot the limit by up
    // to one 8 KiB buffer.
    while (got < limit && (n = in.read(b)) > 0) {
      got += n;
    }
  }
}
