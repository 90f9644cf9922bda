/*
 * Screen where a signed-in user chooses a username and password. It checks the input on the
 * device, posts it with the stored session token to /api/credentials, and disables the button
 * while the request is in flight. On success it saves the returned account and opens the main
 * shell as a fresh task. Every failure goes through fail, which shows the message with a short
 * shake.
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
 * Lets the signed-in user choose their own username and password.
 */
public class SetupActivity extends AppCompatActivity {

  /**
   * A single client for the activity's requests.
   */
  private final ApiClient api = new ApiClient();
  private Session session;

  private EditText username, password, confirm;
  private TextView error;
  private View progress;
  private View button;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Ui.edgeToEdge(this);
    setContentView(R.layout.activity_setup);
    // The session supplies the token sent with the request and receives the updated account.
    session = new Session(this);

    username = findViewById(R.id.username);
    password = findViewById(R.id.password);
    confirm = findViewById(R.id.confirm);
    error = findViewById(R.id.error);
    progress = findViewById(R.id.progress);
    button = findViewById(R.id.btn_sign_in);

    Ui.padTop(findViewById(R.id.brand));
    Ui.padBottom(findViewById(R.id.login_card));
    ((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.ic_shield);

    Ui.onTap(button, v -> save());

    View card = findViewById(R.id.login_card);
    // The card starts 260dp below its place and slides up over 600ms.
    card.setTranslationY(Ui.dp(this, 260f));
    card.animate().translationY(0f).setDuration(600)
      .setInterpolator(new DecelerateInterpolator(2.5f)).start();
  }

  private void save() {
    // The username is trimmed but the passwords are not, so spaces around a password count toward
    // its length and must match.
    String user = username.getText().toString().trim();
    String pass = password.getText().toString();
    String repeat = confirm.getText().toString();

    // The checks run in order and stop at the first failure: a username shorter than three
    // characters, then a password shorter than six, then a mismatch.
    if (user.length() < 3) { fail("Pick a username of at least 3 characters."); return; }
    if (pass.length() < 6) { fail("Use at least 6 characters for your password."); return; }
    if (!pass.equals(repeat)) { fail("The two passwords do not match."); return; }

    JSONObject body = new JSONObject();
    try {
      body.put("username", user);
      body.put("password", pass);
    } catch (JSONException ignored) { }

    // Disabling the button while the request is pending stops a second tap from sending the
    // credentials twice.
    button.setEnabled(false);
    progress.setVisibility(View.VISIBLE);
    error.setVisibility(View.GONE);

    // Sent with the current session token.
    api.post("/api/credentials", body, session.getToken(), r -> {
      button.setEnabled(true);
      progress.setVisibility(View.INVISIBLE);
      // A status of 0 is handled as no response at all and shows the generic network error.
      if (r.status == 0) { fail(getString(R.string.network_error)); return; }
      // A non-OK status or a missing body shows the server's message, falling back to the given
      // text.
      if (!r.ok() || r.body == null) {
        fail(r.message("Could not save. Try a different username."));
        return;
      }
      // A missing "account" object stores null, which removes the saved account.
      session.saveAccount(r.body.optJSONObject("account"));
      Intent i = new Intent(this, MainShellActivity.class);
      // Clearing the task means Back from the main shell cannot return to this screen.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
    });
  }

  private void fail(String msg) {
    error.setText(msg);
    error.setVisibility(View.VISIBLE);
    // Starts the error 12dp to the right and overshoots it back, which gives a brief shake.
    error.setTranslationX(Ui.dp(this, 12));
    error.animate().translationX(0f).setDuration(300)
      .setInterpolator(new OvershootInterpolator(5)).start();
  }
}
