/*
 * Turns a picked image into a JPEG bounded by MAX_SIDE and posts it as the single "proof" part of
 * a multipart request to one deposit's proof endpoint. shrink reads the image through the content
 * resolver and returns the encoded bytes, or null on any failure. send needs non-null bytes, such
 * as a non-null result of shrink. It returns null for a 2xx reply, or a message to show otherwise.
 */
package com.zenrovio.customer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shared downscale-and-POST helper for deposit screenshots, building the
 * multipart body by hand because HttpURLConnection has no built-in multipart
 * support.
 *
 * Images are capped at 1600px on the longer side and re-encoded as JPEG before
 * upload.
 *
 * Both shrink() and send() block, so call them off the main thread.
 */
public final class ProofUpload {
    /**
     * The cap is used twice: first to choose the decode sample size, then as the target of the
     * final exact scale.
     */
    private static final int MAX_SIDE = 1600;

    private ProofUpload() { }

    /** Two-pass decode (bounds first, then a subsampled pixel pass) so a large
     *  photo never has to be fully decoded in memory. */
    public static byte[] shrink(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A bounds-only decode reports the size without loading pixels. When the stream is not
            // a readable image, the size is not positive, so null is returned.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            // The sample doubles while the longer side divided by twice the sample still reaches
            // 1600. For a 6000 px side, 6000/2 = 3000 gives sample 2, and 6000/4 = 1500 stops the
            // loop. The decoded image is then about 3000 px, never below the cap.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp;
            // The stream is opened again because the bounds pass consumed the first one.
            try (InputStream in2 = ctx.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in2, null, opts);
            }
            if (bmp == null) return null;

            // The scale never exceeds 1, so images already within the cap are not enlarged. The
            // 3000 px decode above gets 1600/3000 ≈ 0.533, which gives exactly 1600 px on the
            // longer side.
            float scale = Math.min(1f, MAX_SIDE / (float) Math.max(bmp.getWidth(), bmp.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
                // createScaledBitmap can return its input, so the original is recycled only when a
                // new bitmap was made.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, out);
            bmp.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            // Any exception, such as an unreadable URI, yields null, just as an undecodable image
            // does.
            return null;
        }
    }

    /** @return null on success, otherwise a human-readable failure message. */
    public static String send(String token, int depositId, byte[] bytes) {
        // The same boundary string goes into the Content-Type header, the preamble and the closing
        // line.
        String boundary = "----mtik" + System.nanoTime();
        HttpURLConnection conn = null;
        try {
            // Trailing slashes are stripped from the base, so it joins the path with exactly one
            // slash.
            URL url = new URL(ApiClient.base().replaceAll("/+$", "")
                    + "/api/wallet/deposits/" + depositId + "/proof");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            byte[] preamble = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"proof\"; "
                    + "filename=\"proof.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            byte[] epilogue = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming declares the total size up front. The three writes below must
            // add up to exactly this count.
            conn.setFixedLengthStreamingMode(preamble.length + bytes.length + epilogue.length);
            try (OutputStream o = conn.getOutputStream()) {
                o.write(preamble);
                o.write(bytes);
                o.write(epilogue);
            }

            int code = conn.getResponseCode();
            // Any non-2xx status becomes a message that includes the code. Exceptions produce the
            // connection message, and the finally block disconnects on every path.
            if (code < 200 || code >= 300) return "The screenshot couldn't be attached (" + code + ").";
            return null;
        } catch (Exception e) {
            return "The screenshot couldn't be uploaded. Check your connection.";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
