/*
 * Builds bottom sheets with Sheets.make and wires their buttons to system intents. contact reads
 * the support block of the cached account, adds a call row and a chat row only for values that are
 * not blank, and keeps the in-app message button in every case. receipt turns one payment object
 * into label and value rows, plus a plain-text copy that the share button sends. Each row added by
 * choice is picked up by last straight away, so that call must follow choice before anything else
 * is added.
 */
package com.zenrovio.customer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Small actions that are not screens of their own: contacting the provider,
 * sharing the app, and showing a payment as a receipt.
 */
public final class Extras {

    /**
     * The class only holds static helpers and is never instantiated.
     */
    private Extras() { }

    /**
     * The provider's contact details as ways to get in touch. If the provider has
     * left the phone numbers blank, there is no call row, and the in-app message
     * button remains.
     */
    public static void contact(Context ctx, Session session, View anchor) {
        JSONObject account = session.getAccount();
        // A missing account or support block leaves this null, and support() then returns "" for
        // every key.
        JSONObject support = account != null ? account.optJSONObject("support") : null;
        String phone = support(support, "phone");
        String whatsapp = support(support, "whatsapp");
        String hours = support(support, "hours");

        // An hours value of "8am–6pm" gives the subtitle "Open 8am–6pm.".
        Sheets.Sheet s = Sheets.make(ctx, "Contact your provider",
                hours.isEmpty() ? "Choose how you'd like to reach us." : "Open " + hours + ".",
                R.drawable.ic_phone, R.color.tile_green, R.color.tile_green_bg,
                "Send a message in the app");

        if (!phone.isEmpty()) {
            s.choice("Call", phone, R.drawable.ic_phone, R.color.tile_blue, R.color.tile_blue_bg);
            View.OnClickListener call = v -> {
                s.dismiss();
                // Everything except digits and the plus sign is stripped, so "+254 700-123" dials
                // "tel:+254700123".
                open(ctx, anchor, new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + phone.replaceAll("[^0-9+]", ""))));
            };
            // last(s) reads the newest child of the fields container, so it must run right after
            // choice adds this row.
            last(s).setOnClickListener(call);
        }
        if (!whatsapp.isEmpty()) {
            s.choice("WhatsApp", whatsapp, R.drawable.ic_chat, R.color.tile_green, R.color.tile_green_bg);
            View.OnClickListener wa = v -> {
                s.dismiss();
                // wa.me wants the international digits with no separators or plus.
                open(ctx, anchor, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + whatsapp.replaceAll("[^0-9]", ""))));
            };
            last(s).setOnClickListener(wa);
        }
        // The notice appears only when neither a phone number nor a chat number is set.
        if (phone.isEmpty() && whatsapp.isEmpty()) {
            s.label("Your provider hasn't added a phone number yet.");
        }

        // The in-app message is always available.
        s.go.setOnClickListener(v -> {
            // The sheet is dismissed before the support screen starts.
            s.dismiss();
            ctx.startActivity(new Intent(ctx, SupportActivity.class));
        });
        s.show();
    }

    /**
     * Returns the last child of the sheet's fields container and relies on the caller having just
     * added a row there.
     */
    private static View last(Sheets.Sheet s) {
        return s.fields.getChildAt(s.fields.getChildCount() - 1);
    }

    /** Share a link to the app through the system share sheet. */
    public static void shareApp(Context ctx) {
        // Share the bare domain rather than the app. subdomain.
        String base = "https://app.customer-portal.example".replaceAll("/+$", "").replace("://app.", "://");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT,
                "I manage my internet with the " + ctx.getString(R.string.app_name) +
                        " app — check usage, renew and pay in seconds. Get it here: " + base);
        // The chooser lets the user pick a target app on each share instead of reusing a default.
        ctx.startActivity(Intent.createChooser(send, "Share the app"));
    }

    /** A payment as a receipt sheet that can be shared. */
    public static void receipt(Context ctx, JSONObject p) {
        String currency = currency(ctx);
        // A JSON null amount leaves paid empty, and the sheet title then falls back to "Renewal".
        String paid = p.isNull("amount") ? "" : Fmt.money(currency, p.optString("amount"));
        // The arrow is attached to the start date, so a payment with only a start date ends with a
        // bare arrow, and one with neither date gives an empty window.
        String window = (p.isNull("from") ? "" : Fmt.shortDate(p.optString("from")) + " → ")
                + (p.isNull("to") ? "" : Fmt.shortDate(p.optString("to")));
        String id = "R-" + p.optInt("id");

        Sheets.Sheet s = Sheets.make(ctx,
                paid.isEmpty() ? "Renewal" : paid,
                "Paid · " + Fmt.dateTime(p.optString("date")),
                R.drawable.ic_receipt, R.color.tile_blue, R.color.tile_blue_bg,
                "Share receipt");
        s.label("Receipt " + id);

        line(ctx, s, "Package", p.optInt("days") + " days");
        // The Period row is skipped only when both dates are missing, because then the window is
        // empty after trimming.
        if (!window.trim().isEmpty()) line(ctx, s, "Period", window);
        if (!p.isNull("note") && !p.optString("note").isEmpty()) line(ctx, s, "Note", p.optString("note"));
        // The network name comes from the router object of a freshly read account, and a dash is
        // shown when there is none.
        JSONObject acct = new Session(ctx).getAccount();
        JSONObject router = acct != null ? acct.optJSONObject("router") : null;
        line(ctx, s, "Network", router != null ? router.optString("name") : "—");

        // The shared text leaves out the Note and Network rows that the sheet shows.
        String printable = ctx.getString(R.string.app_name) + " receipt " + id + "\n"
                + (paid.isEmpty() ? "" : "Amount: " + paid + "\n")
                + "Package: " + p.optInt("days") + " days\n"
                + (window.trim().isEmpty() ? "" : "Period: " + window + "\n")
                + "Date: " + Fmt.dateTime(p.optString("date"));
        s.go.setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, printable);
            ctx.startActivity(Intent.createChooser(send, "Share receipt"));
        });
        s.show();
    }

    /**
     * The label has zero width and weight 1, so it takes all the spare space and pushes the value
     * to the right edge of the row.
     */
    private static void line(Context ctx, Sheets.Sheet s, String label, String value) {
        LinearLayout row = new LinearLayout(ctx);
        row.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6));
        TextView l = new TextView(ctx);
        l.setTextAppearance(R.style.T_Caption);
        l.setText(label);
        l.setLayoutParams(new LinearLayout.LayoutParams(0,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = new TextView(ctx);
        v.setTextAppearance(R.style.T_Body);
        v.setText(value);
        row.addView(l);
        row.addView(v);
        s.fields.addView(row);
    }

    /** The wallet currency from the cached home data. */
    private static String currency(Context ctx) {
        // With no cached home or wallet this returns "", and Fmt.money then prints the amount with
        // no currency prefix.
        JSONObject home = new Session(ctx).getHome();
        JSONObject wallet = home != null ? home.optJSONObject("wallet") : null;
        return wallet != null ? wallet.optString("currency", "") : "";
    }

    private static String support(JSONObject support, String key) {
        // A missing key and a JSON null both give "", and trimming makes a value of only spaces
        // count as blank.
        return support != null && !support.isNull(key) ? support.optString(key, "").trim() : "";
    }

    /**
     * When no app can handle the intent, the error is caught and shown as a snack on the anchor
     * view.
     */
    private static void open(Context ctx, View anchor, Intent intent) {
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Ui.snack(anchor, "No app on this phone can open that.");
        }
    }
}
