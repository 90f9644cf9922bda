/*
 * Builds a BottomSheetDialog from sheet_base, with a title, an optional subtitle and an optional
 * icon tile. It wraps the dialog in a Sheet, to which callers add text fields, overline labels and
 * single-select choice cards before calling show. While async work runs, busy locks the action
 * button and blocks cancelling; fail undoes that and shows an animated error. chosen() stays -1
 * until a card has been selected.
 */
package com.zenrovio.customer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/** Builds the bottom sheets used across the app. */
public final class Sheets {

  /** A bottom sheet with its fields, choices and action buttons. */
  public static final class Sheet {
    /**
     * Exposed so callers can add their own views and listeners to the dialog, container and
     * buttons.
     */
    public final BottomSheetDialog dialog;
    public final LinearLayout fields;
    public final MaterialButton go;
    public final MaterialButton alt;
    private final TextView error;
    private final Context ctx;
    private final String goLabel;
    /**
     * Choice cards in the order they were added; a card's position here is the index that choice
     * returned.
     */
    private final List<View> choices = new ArrayList<>();
    /**
     * -1 means no choice has been made yet.
     */
    private int chosen = -1;

    Sheet(Context ctx, BottomSheetDialog dialog, View root, String goLabel) {
      this.ctx = ctx;
      this.dialog = dialog;
      this.fields = root.findViewById(R.id.sheet_fields);
      this.go = root.findViewById(R.id.sheet_go);
      this.alt = root.findViewById(R.id.sheet_alt);
      this.error = root.findViewById(R.id.sheet_error);
      this.goLabel = goLabel;
      go.setText(goLabel);
      Ui.pressable(go);
    }

    /**
     * Inflates against the container so the layout params apply, but attaches only after the field
     * is set up. A null value leaves the input empty.
     */
    public EditText field(String hint, int inputType, String value) {
      View row = LayoutInflater.from(ctx).inflate(R.layout.field_text, fields, false);
      TextInputLayout layout = (TextInputLayout) row;
      layout.setHint(hint);
      EditText input = row.findViewById(R.id.field_input);
      input.setInputType(inputType);
      // Password fields get a show/hide toggle.
      if (Ui.isPassword(inputType)) {
        layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
      }
      if (value != null) input.setText(value);
      fields.addView(row);
      return input;
    }

    /** Adds a selectable option card and returns its index. */
    public int choice(String title, String sub, int iconRes, int tint, int tintBg) {
      View row = LayoutInflater.from(ctx).inflate(R.layout.item_choice, fields, false);
      ((TextView) row.findViewById(R.id.choice_title)).setText(title);
      TextView s = row.findViewById(R.id.choice_sub);
      if (sub == null || sub.isEmpty()) s.setVisibility(View.GONE); else s.setText(sub);
      Ui.tile(row.findViewById(R.id.choice_icon), tint, tintBg, 12);
      ((ImageView) row.findViewById(R.id.choice_icon)).setImageResource(iconRes);
      // The size is read before the add, so the index equals the card's position and is captured
      // by its tap listener.
      final int index = choices.size();
      choices.add(row);
      Ui.onTap(row, v -> select(index));
      fields.addView(row);
      return index;
    }

    /**
     * Marks the card at the index as selected and shows its check mark, clearing every other card.
     * Hidden checks use INVISIBLE rather than GONE, so selecting a card does not shift the layout.
     */
    public void select(int index) {
      chosen = index;
      for (int i = 0; i < choices.size(); i++) {
        View c = choices.get(i);
        c.setSelected(i == index);
        c.findViewById(R.id.choice_check).setVisibility(
          i == index ? View.VISIBLE : View.INVISIBLE);
      }
    }

    public int chosen() { return chosen; }

    public void label(String text) {
      TextView t = new TextView(ctx);
      t.setText(text);
      t.setTextAppearance(R.style.T_Overline);
      t.setPadding(0, Ui.dp(ctx, 6), 0, Ui.dp(ctx, 8));
      fields.addView(t);
    }

    /**
     * While busy, the action button is disabled and shows "Please wait…", and the sheet cannot be
     * cancelled. Turning busy off restores the original label.
     */
    public void busy(boolean on) {
      go.setEnabled(!on);
      go.setText(on ? "Please wait…" : goLabel);
      dialog.setCancelable(!on);
    }

    public void fail(String message) {
      // Calls busy(false) first, so a failure always re-enables the button and lets the sheet be
      // cancelled.
      busy(false);
      error.setText(message);
      error.setVisibility(View.VISIBLE);
      error.setTranslationX(Ui.dp(ctx, 10));
      error.animate().translationX(0f).setDuration(260)
        .setInterpolator(new OvershootInterpolator(4)).start();
    }

    public void show() { dialog.show(); }

    public void dismiss() { dialog.dismiss(); }
  }

  private Sheets() { }

  public static Sheet make(Context ctx, String title, String subtitle,
      int iconRes, int tint, int tintBg, String actionLabel) {
    BottomSheetDialog dialog = new BottomSheetDialog(ctx);
    // Inflated with no parent; the dialog provides the container in setContentView.
    View root = LayoutInflater.from(ctx).inflate(R.layout.sheet_base, null, false);
    ((TextView) root.findViewById(R.id.sheet_title)).setText(title);
    TextView sub = root.findViewById(R.id.sheet_text);
    if (subtitle == null || subtitle.isEmpty()) sub.setVisibility(View.GONE);
    else sub.setText(subtitle);
    // An icon id of 0 means no icon, so the icon view is never made visible.
    if (iconRes != 0) {
      ImageView icon = root.findViewById(R.id.sheet_icon);
      icon.setVisibility(View.VISIBLE);
      icon.setImageResource(iconRes);
      Ui.tile(icon, tint, tintBg, 18);
    }
    dialog.setContentView(root);
    // Opening expanded and skipping the collapsed state means the sheet shows its full height and
    // a downward drag dismisses it outright instead of stopping half-way.
    dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    dialog.getBehavior().setSkipCollapsed(true);
    return new Sheet(ctx, dialog, root, actionLabel);
  }
}
