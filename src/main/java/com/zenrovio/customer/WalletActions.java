/*
 * Runs the two wallet money actions: add money starts a separate activity, and send money builds a
 * sheet with recipient, amount and note fields that posts a transfer. On success it dismisses the
 * sheet, shows the server's message on the anchor view and runs the caller's done callback; on
 * failure the sheet stays open with an error.
 */
package com.zenrovio.customer;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Add money" and "Send money" wallet actions.
 */
public final class WalletActions {

    private WalletActions() {}

    /** Add money: opens the add-money screen. */
    public static void addMoney(Context ctx, Session session, View anchor, Runnable done) {
        ctx.startActivity(new Intent(ctx, AddMoneyActivity.class));
    }

    /**
     * Send money to another customer in a sheet. Errors from the server come
     * back as messages we simply show.
     */
    public static void sendMoney(Context ctx, Session session, View anchor, Runnable done) {
        final ApiClient api = new ApiClient();
        Sheets.Sheet s = Sheets.make(ctx, "Send money",
                "Transfer from your balance to another customer on your network. "
                + "It arrives instantly.",
                R.drawable.ic_send, R.color.tile_violet, R.color.tile_violet_bg, "Send");
        final EditText toField = s.field("Their app username", InputType.TYPE_CLASS_TEXT, null);
        final EditText amount = s.field("Amount", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL, null);
        final EditText note = s.field("Note (optional)", InputType.TYPE_CLASS_TEXT, null);

        s.go.setOnClickListener(v -> {
            String to = toField.getText().toString().trim();
            double amt = Fmt.parseAmount(amount.getText().toString());
            // The parsed amount only gates the request: an empty username or an amount of 0 or
            // below stops here with an inline error and no call.
            if (to.isEmpty() || amt <= 0) {
                s.fail("Enter who to send to and how much.");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("to_username", to);
                // The trimmed text is sent as typed rather than the parsed double, so "12.50"
                // reaches the server unchanged.
                body.put("amount", amount.getText().toString().trim());
                body.put("note", note.getText().toString().trim());
            } catch (JSONException ignored) {}
            // Marks the sheet busy before posting; each outcome then either dismisses the sheet or
            // calls fail on it.
            s.busy(true);
            api.post("/api/wallet/transfer", body, session.getToken(), r -> {
                if (r.ok()) {
                    s.dismiss();
                    Ui.snack(anchor, r.message("Sent."));
                    if (done != null) done.run();
                } else {
                    // Status 0 shows the network error string; otherwise the server's message is
                    // shown, with a fallback text when it gives none.
                    s.fail(r.status == 0 ? ctx.getString(R.string.network_error)
                            : r.message("Could not send."));
                }
            });
        });
        s.show();
    }
}
