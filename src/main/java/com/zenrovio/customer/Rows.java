/*
 * Fills one shared row layout (icon tile, title, subtitle, an amount slot and a status chip) from
 * a JSON record, with one public method per record kind. Each of those methods works out the icon,
 * tint colours and texts from its record and passes them to base, which must run first because it
 * also hides the optional slots. amount and chip are then called only when the record has
 * something to show there. JSON nulls and missing keys are read through str, so they come back as
 * empty strings rather than null.
 */
package com.zenrovio.customer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** Builders for the various list-row types the app shows. */
public final class Rows {

  private Rows() {}

  /** Fills the common bits of an item_activity row. */
  private static void base(View row, int iconRes, int tint, int tintBg, String title, String sub) {
    // Tints the icon tile and sets the title, and shows the subtitle only when it has text.
    // Because the amount and chip slots are hidden here, a row filled earlier does not keep them
    // when the new record has no amount or status.
    ImageView icon = row.findViewById(R.id.row_icon);
    icon.setImageResource(iconRes);
    Ui.tile(icon, tint, tintBg, 14f);
    ((TextView) row.findViewById(R.id.row_title)).setText(title);
    TextView subtitle = row.findViewById(R.id.row_subtitle);
    subtitle.setText(sub);
    subtitle.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
    // Optional slots default to hidden.
    row.findViewById(R.id.row_amount).setVisibility(View.GONE);
    row.findViewById(R.id.row_chip).setVisibility(View.GONE);
  }

  /**
   * Reveals the amount slot and colours it, resolving the colour resource against the row's own
   * context.
   */
  private static void amount(View row, String text, int colorRes) {
    TextView a = row.findViewById(R.id.row_amount);
    a.setVisibility(View.VISIBLE);
    a.setText(text);
    a.setTextColor(ContextCompat.getColor(row.getContext(), colorRes));
  }

  /**
   * Reveals the chip and leaves its look for the given status string to Ui.chip.
   */
  private static void chip(View row, String status) {
    TextView c = row.findViewById(R.id.row_chip);
    c.setVisibility(View.VISIBLE);
    Ui.chip(c, status);
  }

  private static String str(JSONObject o, String key) {
    // The isNull check makes a JSON null read as an empty string, so the text "null" does not
    // reach the screen.
    return o.isNull(key) ? "" : o.optString(key, "");
  }

  /* ── concrete row kinds ── */

  public static void transaction(View row, JSONObject t) {
    // Only an exact "credit" type counts as money in, so a missing or unknown type is drawn as a
    // debit.
    boolean credit = "credit".equals(t.optString("type"));
    String desc = str(t, "description");
    // For example, a credit with no description gets a green down arrow and the title "Money
    // added", while a debit gets a red up arrow and "Payment".
    base(row,
      credit ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up,
      credit ? R.color.tile_green : R.color.tile_red,
      credit ? R.color.tile_green_bg : R.color.tile_red_bg,
      desc.isEmpty() ? (credit ? "Money added" : "Payment") : desc,
      Fmt.dateTime(str(t, "created_at")));
    String sym = str(t, "currency");
    // A credit is prefixed "+ " and shown in green; a debit is prefixed with a true minus sign
    // (U+2212) and shown in the label colour.
    amount(row, (credit ? "+ " : "\u2212 ") + Fmt.money(sym, str(t, "amount")),
      credit ? R.color.green : R.color.label);
  }

  public static void payment(View row, JSONObject p) {
    // A missing or zero day count gives the plain title "Renewal" instead of "Renewed · N days".
    int days = p.optInt("days", 0);
    String from = str(p, "from"), to = str(p, "to");
    String sub;
    // With both dates the subtitle reads "from → to". With only "to" it is just that date, and
    // with no "to" it falls back to the full "date" timestamp.
    if (!to.isEmpty()) {
      sub = (from.isEmpty() ? "" : Fmt.shortDate(from) + " \u2192 ") + Fmt.shortDate(to);
    } else {
      sub = Fmt.dateTime(str(p, "date"));
    }
    base(row, R.drawable.ic_receipt, R.color.tile_blue, R.color.tile_blue_bg,
      days > 0 ? "Renewed \u00b7 " + days + " days" : "Renewal", sub);
    String paid = str(p, "amount");
    // Both the amount and its money formatting are skipped when there is no amount, and an empty
    // currency symbol is passed.
    if (!paid.isEmpty()) amount(row, Fmt.money("", paid), R.color.label);
    // Payments always carry the "paid" chip.
    chip(row, "paid");
  }

  public static void renewal(View row, JSONObject r) {
    JSONObject plan = r.optJSONObject("plan");
    String planName = plan != null ? plan.optString("name", "Renewal request") : "Renewal request";
    String note = str(r, "decision_note");
    // A decision note takes priority over the user's own note.
    if (note.isEmpty()) note = str(r, "note");
    // Builds "timestamp  ·  note", or just the timestamp when there is no note.
    String sub = Fmt.dateTime(str(r, "created_at")) + (note.isEmpty() ? "" : "  \u00b7  " + note);
    base(row, R.drawable.ic_renew, R.color.tile_violet, R.color.tile_violet_bg, planName, sub);
    String paid = str(r, "amount");
    if (!paid.isEmpty()) amount(row, Fmt.money("", paid), R.color.label);
    // A missing status gives an empty string to the chip.
    chip(row, r.optString("status"));
  }

  public static void deposit(View row, JSONObject d) {
    // Builds the title as "Deposit · method" and the subtitle as "Ref X  ·  timestamp", leaving
    // out each part whose field is empty.
    String method = str(d, "method"), ref = str(d, "reference");
    base(row, R.drawable.ic_card, R.color.tile_amber, R.color.tile_amber_bg,
      method.isEmpty() ? "Deposit" : "Deposit \u00b7 " + method,
      (ref.isEmpty() ? "" : "Ref " + ref + "  \u00b7  ") + Fmt.dateTime(str(d, "created_at")));
    // Unlike payments and renewals, deposits show the amount slot even when the amount is empty.
    amount(row, Fmt.money(str(d, "currency"), str(d, "amount")), R.color.label);
    chip(row, d.optString("status"));
  }

  public static void ticket(View row, JSONObject t) {
    // Once a reply exists, the subtitle shows it in place of the original message.
    String reply = str(t, "reply");
    base(row, R.drawable.ic_chat, R.color.tile_cyan, R.color.tile_cyan_bg,
      str(t, "subject"),
      reply.isEmpty() ? str(t, "message") : "Reply: " + reply);
    chip(row, t.optString("status"));
  }

  /**
   * An announcement counts as new only when its id is above lastSeen. A missing id reads as 0, so
   * it is never new while lastSeen is 0 or more.
   */
  public static void announcement(View row, JSONObject a, int lastSeen) {
    base(row, R.drawable.ic_campaign, R.color.tile_pink, R.color.tile_pink_bg,
      str(a, "title"), str(a, "body"));
    // Reuses the amount slot for a relative time, in smaller tertiary text.
    TextView amt = row.findViewById(R.id.row_amount);
    amt.setVisibility(View.VISIBLE);
    amt.setText(Fmt.ago(str(a, "created_at")));
    amt.setTextSize(11.5f);
    amt.setTextColor(ContextCompat.getColor(row.getContext(), R.color.label_tertiary));
    if (a.optInt("id") > lastSeen) chip(row, "new"); // unread dot
  }

  public static void inbox(View row, JSONObject n) {
    String type = n.optString("type");
    // Any type not listed below keeps the blue bell.
    int icon = R.drawable.ic_bell, tint = R.color.tile_blue, bg = R.color.tile_blue_bg;
    switch (type) {
      case "expiry_reminder": case "expired":
        icon = R.drawable.ic_clock; tint = R.color.tile_amber; bg = R.color.tile_amber_bg; break;
      case "renewal_approved": case "wallet_renewed":
        icon = R.drawable.ic_check_circle; tint = R.color.tile_violet; bg = R.color.tile_violet_bg; break;
      case "renewal_rejected": case "deposit_rejected":
        icon = R.drawable.ic_cancel; tint = R.color.tile_red; bg = R.color.tile_red_bg; break;
      case "payment_added":
        icon = R.drawable.ic_arrow_down; tint = R.color.tile_green; bg = R.color.tile_green_bg; break;
      case "support_reply":
        icon = R.drawable.ic_chat; tint = R.color.tile_pink; bg = R.color.tile_pink_bg; break;
    }
    base(row, icon, tint, bg, str(n, "title"), str(n, "body"));
    ((TextView) row.findViewById(R.id.row_subtitle)).setMaxLines(6);
    TextView when = row.findViewById(R.id.row_amount);
    when.setVisibility(View.VISIBLE);
    when.setText(Fmt.ago(str(n, "created_at")));
    when.setTextSize(11.5f);
    when.setTextColor(ContextCompat.getColor(row.getContext(), R.color.label_tertiary));
    // A missing "read" flag counts as read, so only an explicit false shows the chip.
    if (!n.optBoolean("read", true)) chip(row, "new"); // unread
  }
}
