/*
 * Sends the entered username and password to the login endpoint and, on success, stores the
 * returned token and account in the Session before opening the next screen. The request runs on
 * ApiClient's pool, and its callback returns on the main thread, where it updates the views. A
 * failed check or request shows its message through fail; a success replaces the whole task with
 * either the setup screen or the main shell.
 */
package com.zenrovio.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the customer in with their username and password.
 */
public class LoginActivity extends AppCompatActivity {

  private final ApiClient api = new ApiClient();
  /**
   * Created in onCreate rather than here, because Session is built from the activity as its
   * Context.
   */
  private Session session;

  private EditText username, password;
  private TextView error;
  private View progress;
  private View button;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Ui.edgeToEdge(this);
    setContentView(R.layout.activity_login);
    session = new Session(this);

    username = findViewById(R.id.username);
    password = findViewById(R.id.password);
    error = findViewById(R.id.error);
    progress = findViewById(R.id.progress);
    button = findViewById(R.id.btn_sign_in);

    Ui.padTop(findViewById(R.id.brand));
    Ui.padBottom(findViewById(R.id.login_card));
    ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.ic_wifi);

    Ui.onTap(button, v -> signIn());

    View card = findViewById(R.id.login_card);
    // The card starts 260dp below its place and slides up over 600ms, slowing as it arrives.
    card.setTranslationY(Ui.dp(this, 260f));
    card.animate().translationY(0f).setDuration(600)
      .setInterpolator(new DecelerateInterpolator(2.5f)).start();
  }

  private void signIn() {
    // The username is trimmed but the password is not, as on the setup screen.
    String user = username.getText().toString().trim();
    String pass = password.getText().toString();
    // Empty fields are rejected here, before any request, so the button and spinner are never
    // touched.
    if (user.isEmpty() || pass.isEmpty()) { fail("Enter your username and password."); return; }

    JSONObject body = new JSONObject();
    try {
      body.put("username", user);
      body.put("password", pass);
    } catch (JSONException ignored) { }

    // Disabling the button stops repeat taps from sending a second login while one is pending;
    // every response turns it back on.
    button.setEnabled(false);
    progress.setVisibility(View.VISIBLE);
    error.setVisibility(View.GONE);

    // No token yet: this is the call that gets one.
    api.post("/api/login", body, null, r -> {
      button.setEnabled(true);
      // INVISIBLE rather than GONE, so the spinner's space stays and the layout doesn't shift.
      progress.setVisibility(View.INVISIBLE);
      if (r.status == 0) { fail(getString(R.string.network_error)); return; }
      // A 2xx reply whose body is empty or not a JSON object also counts as a failure and shows
      // the fallback text.
      if (!r.ok() || r.body == null) {
        fail(r.message("Could not sign in."));
        return;
      }
      JSONObject account = r.body.optJSONObject("account");
      session.save(r.body.optString("token", null), account);
      // An account still on provider-issued credentials picks its own first.
      boolean needsSetup = account != null && account.optBoolean("needs_setup", false);
      Intent i = new Intent(this, needsSetup ? SetupActivity.class : MainShellActivity.class);
      // This clears the task, so Back cannot return to the sign-in screen.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
    });
  }

  private void fail(String msg) {
    error.setText(msg);
    error.setVisibility(View.VISIBLE);
    // The message starts 12dp to the right and overshoots back into place, giving a short shake on
    // each failure.
    error.setTranslationX(Ui.dp(this, 12));
    error.animate().translationX(0f).setDuration(300)
      .setInterpolator(new OvershootInterpolator(5)).start();
  }
}
