package com.zenrovio.customer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The app lock: asks for the device's own PIN, pattern or password through the system
 * confirm-credential screen.
 */
public final class AppLock {

  /** Receives the outcome; ok is true when the owner confirmed (or nothing could be asked). */
  public interface Callback { void done(boolean ok); }

  private AppLock() { }

  public static void ask(ComponentActivity activity, String title, Callback cb) {
    KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    // Without a screen lock there is nothing to confirm against, so the lock lets the user in.
    if (km == null || !km.isDeviceSecure()) { cb.done(true); return; }
    Intent i = km.createConfirmDeviceCredentialIntent(title, null);
    if (i == null) { cb.done(true); return; }

    // A one-off launcher registered straight on the registry, so it can be created after
    // onCreate; it unregisters itself when the answer comes back.
    AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
    launcher.set(activity.getActivityResultRegistry().register("app_lock",
        new ActivityResultContracts.StartActivityForResult(), result -> {
          launcher.get().unregister();
          cb.done(result.getResultCode() == Activity.RESULT_OK);
        }));
    launcher.get().launch(i);
  }
}
