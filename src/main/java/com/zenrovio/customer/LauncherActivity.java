package com.zenrovio.customer;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import org.json.JSONObject;

/**
 * Decides where to send the customer — without rendering anything of its own;
 * only the system splash is shown.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Installed before super.onCreate().
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        Session session = new Session(this);
        JSONObject account = session.getAccount();
        // needs_setup is read only from a stored account. With none stored, a logged-in user goes
        // straight to the main shell.
        boolean needsSetup = account != null && account.optBoolean("needs_setup", false);

        Class<?> next;
        if (!session.isLoggedIn()) next = LoginActivity.class;
        else if (needsSetup) next = SetupActivity.class;
        else next = MainShellActivity.class;

        Intent intent = new Intent(this, next);

        // finish() runs whatever the outcome. A failed check closes the launcher without opening
        // the next screen.
        if (session.isLoggedIn() && session.isAppLocked()) {
            // Verify the owner before showing anything underneath.
            AppLock.ask(this, getString(R.string.app_name), ok -> {
                if (ok) startActivity(intent);
                finish();
            });
        } else {
            startActivity(intent);
            finish();
        }
    }
}
