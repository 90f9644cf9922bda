/*
 * Base class for screens that hold a single form. A subclass calls form first to inflate the
 * layout and bind the save button and error line, then calls field once for each input. A tap on
 * save calls submit, and the subclass uses busy and fail around its request. save and error stay
 * null until form has run, so field, busy and fail must come after it.
 */
package com.zenrovio.customer;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

/** Base for single-form screens: an intro, the fields, a save button and an error line. */
public abstract class FormActivity extends BaseActivity {

    protected View save;
    private TextView error;

    protected void form(String title, String intro) {
        setPage(R.layout.activity_form, title);
        ((TextView) findViewById(R.id.form_intro)).setText(intro);
        save = findViewById(R.id.form_save);
        error = findViewById(R.id.form_error);
        Ui.onTap(save, v -> submit());
    }

    /** Add a styled field and hand back the EditText to read later. */
    protected EditText field(String hint, int inputType, String value, int leadingIcon) {
        View inflated = LayoutInflater.from(this)
                .inflate(R.layout.field_text, findViewById(R.id.form_fields), false);
        TextInputLayout layout = (TextInputLayout) inflated;
        layout.setHint(hint);
        if (leadingIcon != 0) layout.setStartIconDrawable(leadingIcon);

        EditText input = inflated.findViewById(R.id.field_input);
        input.setInputType(inputType);
        // Password input types get the show/hide toggle at the end of the field.
        if (Ui.isPassword(inputType)) layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // The literal "null", which optString returns for a JSON null, is skipped so that it never
        // appears as text.
        if (value != null && !"null".equals(value)) input.setText(value);

        ((LinearLayout) findViewById(R.id.form_fields)).addView(layout);
        return input;
    }

    protected void busy(boolean b) {
        save.setEnabled(!b);
        // The error is hidden only when work starts, and busy(false) leaves it alone, so fail can
        // show it again.
        if (b) error.setVisibility(View.GONE);
    }

    protected void fail(String message) {
        busy(false);
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /** Called when the save button is tapped. */
    protected abstract void submit();
}
