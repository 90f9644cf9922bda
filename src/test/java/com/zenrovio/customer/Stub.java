package com.zenrovio.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in servers from stubs/ with a fresh copy of the example seed for one test, and
 * points the app's server settings (api.base, speed.base) at them.
 */
public class Stub extends ExternalResource {

    private Process process;

    @Override
    protected void before() throws Exception {
        // Material keeps the snackbar queue in a static singleton that outlives a test, so a snackbar
        // left up by the last test would hold this test's first one back until its exit animation ends.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        process = new ProcessBuilder("python3", "stubs/server.py", "stubs/seed.json",
                "--api-port", "0", "--speed-port", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("api=")) fail("stub did not start: " + line);
        String[] parts = line.split(" ");
        System.setProperty("api.base", parts[0].substring(4));
        System.setProperty("speed.base", parts[1].substring(6));
    }

    @Override
    protected void after() {
        process.destroy();
        System.clearProperty("api.base");
        System.clearProperty("speed.base");
    }

    /** Signs in against the stand-in as the app does and stores the session; returns the account. */
    public JSONObject signIn(Context context, String username, String password) throws Exception {
        JSONObject body = new JSONObject().put("username", username).put("password", password);
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.base() + "/api/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            for (String l; (l = in.readLine()) != null; ) text.append(l);
        }
        JSONObject answer = new JSONObject(text.toString());
        new Session(context).save(answer.getString("token"), answer.getJSONObject("account"));
        return answer.getJSONObject("account");
    }

    /**
     * Runs the main looper until the condition holds, as the app's callbacks arrive from the server.
     * Its clock moves on as a device's would, so animations end and one snackbar can give way to the
     * next.
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("timed out waiting for the app");
    }
}
