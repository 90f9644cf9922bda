/*
 * Fetches a deposit's payment slip as a PDF on a background thread, sending the session token as a
 * bearer header, and writes it to a "slips" folder in the app cache. It then tries to copy the
 * file into the public Downloads collection and, back on the main thread, opens the cached copy in
 * a PDF viewer or falls back to a share chooser. download is the entry point: read buffers the
 * response body, and saveToDownloads does the MediaStore copy. Any failure inside the worker ends
 * in one retry snackbar.
 */
package com.zenrovio.customer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads a payment slip PDF (with the bearer token) and opens it. */
public final class Slips {

  private Slips() {}

  /**
   * depositId goes straight into both the URL path and the file name, so 42 gives
   * ".../api/wallet/deposits/42/slip" and "payment-slip-42.pdf", and downloading the same id again
   * overwrites the cached file.
   */
  public static void download(final Activity activity, final View anchor, final int depositId) {
    final Session session = new Session(activity);
    Ui.snack(anchor, "Downloading slip…");

    // The download runs on the worker, so snackbars and startActivity are posted back through this
    // main-looper handler.
    final Handler main = new Handler(Looper.getMainLooper());
    final String base = ApiClient.base().replaceAll("/+$", "");

    // Shut down once the download is queued, so its worker thread ends when the download does.
    ExecutorService worker = Executors.newSingleThreadExecutor();
    worker.execute(
            () -> {
              try {
                HttpURLConnection conn =
                    (HttpURLConnection)
                        new URL(base + "/api/wallet/deposits/" + depositId + "/slip")
                            .openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Authorization", "Bearer " + session.getToken());
                conn.setRequestProperty("Accept", "application/pdf");

                // Any status other than 200, redirects included, releases the connection and falls
                // to the catch below, which shows the retry message.
                int code = conn.getResponseCode();
                if (code != 200) {
                  conn.disconnect();
                  throw new IllegalStateException("HTTP " + code);
                }

                // The whole body is held in memory so the same bytes can be written to both the
                // cache file and Downloads.
                byte[] bytes = read(conn.getInputStream());
                conn.disconnect();

                String fileName = "payment-slip-" + depositId + ".pdf";
                File dir = new File(activity.getCacheDir(), "slips");
                // The folder is created only when it is missing, and a failed mkdirs aborts
                // through the catch with the retry message.
                if (!dir.exists() && !dir.mkdirs()) {
                  throw new IllegalStateException("cache");
                }
                File file = new File(dir, fileName);
                try (FileOutputStream out = new FileOutputStream(file)) {
                  out.write(bytes);
                }

                // This runs on the worker thread, and a false result changes only the snackbar
                // wording, because the viewer always opens the cache copy.
                boolean saved = saveToDownloads(activity, fileName, bytes);

                // The authority is the package name plus ".files" and must match a FileProvider
                // whose paths cover the cache "slips" folder. Otherwise getUriForFile throws,
                // which the catch turns into the retry message.
                final Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", file);
                main.post(
                    () -> {
                      Ui.snack(anchor, saved ? "Slip saved to Downloads." : "Slip ready.");
                      Intent open = new Intent(Intent.ACTION_VIEW)
                          .setDataAndType(uri, "application/pdf")
                          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      try {
                        activity.startActivity(open);
                      } catch (ActivityNotFoundException e) {
                        // When no app handles ACTION_VIEW for a PDF, the same URI and read grant
                        // are offered through a share sheet instead.
                        Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(send, "Payment slip"));
                      }
                    });
              } catch (Exception e) {
                main.post(() -> Ui.snack(anchor, "Couldn't download the slip. Try again."));
              }
            });
    worker.shutdown();
  }

  /** Best-effort copy to the public Downloads folder (API 29+). */
  private static boolean saveToDownloads(Activity activity, String name, byte[] bytes) {
    // Below API 29 the copy is skipped, since MediaStore.Downloads and RELATIVE_PATH are only
    // available from Q.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return false;
    }
    try {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, name);
      values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

      Uri uri = activity.getContentResolver()
          .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      // A null from insert means no entry was created, so nothing is written.
      if (uri == null) {
        return false;
      }
      try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
        if (out == null) {
          return false;
        }
        out.write(bytes);
      }
      return true;
    } catch (Exception e) {
      // Any exception during the copy only yields false, so the caller still opens the cached
      // file.
      return false;
    }
  }

  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int n;
    // The loop copies 8 KiB chunks until read returns a non-positive count, which is -1 at end of
    // stream.
    while ((n = in.read(chunk)) > 0) {
      buf.write(chunk, 0, n);
    }
    return buf.toByteArray();
  }
}
