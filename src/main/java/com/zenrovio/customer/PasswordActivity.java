/*
 * Collects the current password and a new one typed twice, checks on the device that the new one
 * is long enough and matches its confirmation, then sends the current and new values with a PUT to
 * /api/password using the session token. The form layout, busy state, error display and auth
 * handling all come from FormActivity, and submit overrides its hook.
 */
package com.zenrovio.customer;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/** Change password — current + new (confirmed). */
public class PasswordActivity extends FormActivity {
    private EditText curPw, newPw, confirm;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        form("Change password", "Use at least 6 characters.");
        curPw = field(getString(R.string.current_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null, R.drawable.ic_lock);
        newPw = field(getString(R.string.new_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null, R.drawable.ic_lock);
        confirm = field(getString(R.string.confirm_password), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null, R.drawable.ic_lock);
    }

    @Override protected void submit() {
        // Length counts raw characters, so spaces count toward the six. Failing here or on the
        // mismatch below returns before busy(true), so no request is sent.
        if (newPw.getText().length() < 6) { fail("Use at least 6 characters."); return; }
        if (!newPw.getText().toString().equals(confirm.getText().toString())) { fail("The new passwords do not match."); return; }
        JSONObject body = new JSONObject();
        try {
            body.put("current_password", curPw.getText().toString());
            // Both values are plain strings under fixed keys, so the ignored JSONException leaves
            // the body complete.
            body.put("password", newPw.getText().toString());
        } catch (JSONException ignore) { }
        busy(true);
        api.put("/api/password", body, session.getToken(), res -> {
            if (handledAuth(res)) return;
            if (res.ok()) {
                // The snackbar stays visible for 700 ms before the screen closes. A status of 0
                // maps to the network-error string, and other failures show the server's message
                // with a fallback.
                Ui.snack(save, "Password changed.");
                save.postDelayed(this::finish, 700);
            } else fail(res.status == 0 ? getString(R.string.network_error) : res.message("Could not change it."));
        });
    }
}
