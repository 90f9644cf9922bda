/*
 * Rebuilds a support ticket from the JSON string in the "ticket" extra and renders it as a
 * vertical thread of bubbles. The user's message goes on the end side, followed by either the
 * team's reply or a waiting placeholder on the start side. bubble inflates one item_bubble view
 * per entry and styles it by sender.
 */
package com.zenrovio.customer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** Shows a support ticket as a chat: your message, then the team's reply if there is one. */
public class TicketActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    final JSONObject t;
    try {
      // A missing or malformed extra throws here, and the activity finishes before any page is
      // set.
      t = new JSONObject(getIntent().getStringExtra("ticket"));
    } catch (Exception e) {
      finish();
      return;
    }
    setPage(R.layout.activity_ticket, t.optString("subject", "Support"));

    LinearLayout thread = findViewById(R.id.thread);
    bubble(
        thread,
        true,
        null,
        t.optString("message"),
        "You · " + Fmt.dateTime(t.optString("created_at")));

    // The reply counts only when the key is present, not JSON null, and not empty; otherwise the
    // placeholder bubble is shown.
    if (!t.isNull("reply") && !t.optString("reply").isEmpty()) {
      bubble(thread, false, "Support", t.optString("reply"), Fmt.dateTime(t.optString("replied_at")));
    } else {
      bubble(
          thread,
          false,
          null,
          "Thanks — we've got your message and will reply here soon.",
          "Waiting for a reply");
    }

    // This runs after every bubble has been added, so the stagger covers the whole thread.
    Ui.stagger(thread);
  }

  private void bubble(LinearLayout thread, boolean mine, String who, String text, String when) {
    // Inflating with attachToRoot false applies thread's layout params, and the view is added
    // explicitly at the end.
    View v = LayoutInflater.from(this).inflate(R.layout.item_bubble, thread, false);
    ((LinearLayout) v.findViewById(R.id.bubble_wrap))
        .setGravity(mine ? Gravity.END : Gravity.START);
    v.findViewById(R.id.bubble)
        .setBackgroundResource(mine ? R.drawable.bubble_me : R.drawable.bubble_them);

    TextView body = v.findViewById(R.id.bubble_text);
    body.setText(text);
    body.setTextColor(
        mine ? Color.WHITE : ContextCompat.getColor(this, R.color.label));

    // The title row appears only when who is given, and both the user's bubble and the placeholder
    // pass null.
    if (who != null) {
      TextView title = v.findViewById(R.id.bubble_title);
      title.setVisibility(View.VISIBLE);
      title.setText(who);
      title.setTextColor(
          ContextCompat.getColor(this, R.color.accent));
    }

    ((TextView) v.findViewById(R.id.bubble_meta)).setText(when);
    thread.addView(v);
  }
}
