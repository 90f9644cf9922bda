package com.zenrovio.customer;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny JSON client for the customer portal API. Requests run on a shared background pool and the
 * callback always comes back on the main thread.
 */
public class ApiClient {

    /** Shared by every client, so many short-lived instances don't each hold threads. */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Receives the outcome of one request, on the main thread. */
    public interface Callback {
        void onResponse(Response r);
    }

    /** One finished request: the HTTP status (0 when nothing came back) and the JSON body. */
    public static final class Response {
        public final int status;
        /** Null when the body was empty or not a JSON object. */
        public final JSONObject body;

        Response(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        public boolean ok() { return status >= 200 && status < 300; }

        /** The server's "message", or the fallback when it sent none. */
        public String message(String fallback) {
            // isNull is checked first because optString on a JSON null returns the text "null".
            if (body != null && !body.isNull("message") && !body.optString("message").isEmpty()) {
                return body.optString("message");
            }
            return fallback;
        }
    }

    /** The server address, without a trailing slash. The one place it is set. */
    static String base() {
        return System.getProperty("api.base", "https://app.customer-portal.example")
                .replaceAll("/+$", "");
    }

    public void get(String path, String token, Callback cb) {
        send("GET", path, null, token, cb);
    }

    public void post(String path, JSONObject body, String token, Callback cb) {
        send("POST", path, body, token, cb);
    }

    public void put(String path, JSONObject body, String token, Callback cb) {
        send("PUT", path, body, token, cb);
    }

    private void send(String method, String path, JSONObject body, String token, Callback cb) {
        POOL.execute(() -> {
            Response r = call(method, path, body, token);
            MAIN.post(() -> cb.onResponse(r));
        });
    }

    /** Blocking request; runs on the pool. */
    private static Response call(String method, String path, JSONObject body, String token) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base() + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            // Error statuses put their body on the error stream, which may be null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Response(status, parse(in));
        } catch (IOException e) {
            return new Response(0, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Reads the stream and parses it; null when empty or not a JSON object. */
    private static JSONObject parse(InputStream in) throws IOException {
        if (in == null) return null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream s = in) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = s.read(chunk)) > 0) buf.write(chunk, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return null;
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
