/*
 * Lists the user's support tickets from "/api/support" through a PagedList that reads the
 * "tickets" array. Tapping a ticket opens TicketActivity with that ticket's JSON as a string
 * extra. A floating button opens a compose sheet with topic choices and a message field; it posts
 * to the same endpoint and reloads the list once the post succeeds.
 */
package com.zenrovio.customer;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends BaseActivity {

  private PagedList list;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    setPage(R.layout.activity_list, "Support");

    ((TextView) findViewById(R.id.empty_title)).setText("No messages yet");
    ((TextView) findViewById(R.id.empty_text))
        .setText("Having trouble? Send us a message and we'll reply here.");

    // Each item's JSON object is bound to an item_row view by Rows.ticket.
    list =
        new PagedList(
                findViewById(R.id.page_content),
                findViewById(R.id.refresh),
                findViewById(R.id.empty),
                "/api/support",
                "tickets",
                R.layout.item_row,
                session,
                (row, o, p) -> Rows.ticket(row, o))
            .onTap(
                o -> {
                  Intent i = new Intent(this, TicketActivity.class);
                  // The whole ticket is serialised into the extra, and TicketActivity parses it
                  // back and finishes if it cannot.
                  i.putExtra("ticket", o.toString());
                  startActivity(i);
                });

    ExtendedFloatingActionButton fab = findViewById(R.id.fab);
    fab.setText("New message");
    fab.setVisibility(View.VISIBLE);
    Ui.onTap(fab, v -> compose());

    list.reload();
  }

  private void compose() {
    Sheets.Sheet s =
        Sheets.make(
            this,
            "New message",
            "Tell us what's wrong. We usually reply within the day.",
            R.drawable.ic_chat,
            R.color.tile_pink,
            R.color.tile_pink_bg,
            "Send");

    // subjects and icons are parallel arrays, and a choice's index selects its subject when
    // sending, so their lengths and order must stay aligned.
    final String[] subjects = {"No internet", "Slow speed", "Payment / renewal", "Other"};
    final int[] icons =
        {R.drawable.ic_wifi, R.drawable.ic_speed, R.drawable.ic_card, R.drawable.ic_info};
    s.label("Topic");
    for (int i = 0; i < subjects.length; i++) {
      s.choice(subjects[i], null, icons[i], R.color.tile_pink, R.color.tile_pink_bg);
    }
    // The first topic is preselected, so a plain send reports "No internet".
    s.select(0);

    EditText message =
        s.field(
            "Your message",
            InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            null);
    message.setMinLines(3);

    s.go.setOnClickListener(
        v -> {
          // Whitespace-only text is rejected in the sheet without any request.
          if (message.getText().toString().trim().isEmpty()) {
            s.fail("Write a short message.");
            return;
          }
          JSONObject body = new JSONObject();
          try {
            // A negative chosen() falls back to index 0, so the subject is always one of the
            // listed strings.
            body.put("subject", subjects[Math.max(0, s.chosen())]);
            body.put("message", message.getText().toString().trim());
          } catch (JSONException ignored) {
          }
          // The sheet is marked busy before the request is sent.
          s.busy(true);
          api.post(
              "/api/support",
              body,
              session.getToken(),
              r -> {
                if (r.ok()) {
                  s.dismiss();
                  Ui.snack(findViewById(R.id.page_content), "Message sent.");
                  // The list is reloaded so the new ticket appears.
                  list.reload();
                } else {
                  // Status 0 means no response arrived and shows the network error string;
                  // otherwise r.message is used, with "Could not send." as its default.
                  s.fail(r.status == 0 ? getString(R.string.network_error)
                      : r.message("Could not send."));
                }
              });
        });
    s.show();
  }
}
