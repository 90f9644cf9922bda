/*
 * Edits the phone and address held under the cached account's "service" object, prefilled from the
 * session. The values are saved with a PUT to /api/profile. On success, the "account" object in
 * the response replaces the cached account before the screen closes.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** Edit phone / address. */
public class ProfileActivity extends FormActivity {
    private EditText phone, address;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        form("Profile", "Keep these up to date so your provider can reach you.");
        JSONObject acct = session.getAccount();
        // The cached account or its "service" object may be absent. In that case both fields start
        // empty instead of failing.
        JSONObject svc = acct != null ? acct.optJSONObject("service") : null;
        phone = field("Phone", InputType.TYPE_CLASS_PHONE, svc != null ? svc.optString("phone", "") : "", R.drawable.ic_phone);
        address = field("Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, svc != null ? svc.optString("address", "") : "", R.drawable.ic_place);
    }

    @Override protected void submit() {
        JSONObject body = new JSONObject();
        try {
            // Values are trimmed, so input that is only whitespace is sent as an empty string.
            body.put("phone", phone.getText().toString().trim());
            body.put("address", address.getText().toString().trim());
        } catch (JSONException ignore) { }
        busy(true);
        api.put("/api/profile", body, session.getToken(), res -> {
            if (handledAuth(res)) return;
            if (res.ok() && res.body != null) {
                // The account is saved before finishing, so screens that later read
                // session.getAccount see the updated phone and address.
                session.saveAccount(res.body.optJSONObject("account"));
                Ui.snack(save, "Saved.");
                save.postDelayed(this::finish, 700);
            } else fail(res.status == 0 ? getString(R.string.network_error) : res.message("Could not save."));
        });
    }
}
