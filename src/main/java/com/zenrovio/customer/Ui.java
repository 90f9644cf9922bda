package com.zenrovio.customer;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Locale;

/** Small stateless helpers: dp conversion, press animation, snackbars, chips. */
public final class Ui {

    private Ui() {}

    /**
     * Rounds to the nearest pixel, so at density 2.75 a 22dp offset is 60.5 and becomes 61px.
     */
    public static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Edge-to-edge: content draws behind the system bars; views that need to
     * clear them use {@link #padTop} and {@link #padBottom}.
     */
    public static void edgeToEdge(Activity a) {
        // With this off, nothing keeps content clear of the bars any more, so top and bottom views
        // must call padTop or padBottom or they sit under them.
        WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false);
        // light status bar icons
        WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
    }

    /** Push a view down under the status bar (top bars). */
    public static void padTop(View v) {
        // The starting padding is read once, outside the listener, so repeated inset passes add
        // the bar height to the original value instead of stacking on the last result.
        int base = v.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(view.getPaddingLeft(), base + bars.top,
                    view.getPaddingRight(), view.getPaddingBottom());
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Forces a pass now, so the listener runs even if insets were already sent before it was
        // attached.
        ViewCompat.requestApplyInsets(v);
    }

    /** Lift a view above the gesture bar / keyboard. */
    public static void padBottom(View v) {
        // Captured once for the same reason as in padTop: repeated passes must not keep adding to
        // the bottom padding.
        int base = v.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            // Asking for both types gives the larger bottom of the two, so the view clears the
            // keyboard when it is open and the gesture bar otherwise.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                    view.getPaddingRight(), base + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(v);
    }

    /** Tactile press + overshoot bounce, applied to any tappable surface. */
    public static void pressable(View v) {
        // Replaces any touch listener already on the view.
        v.setOnTouchListener((view, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(110)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    break;
                case MotionEvent.ACTION_UP:
                    tick(view);
                    // deliberate overshoot so the card rebounds a touch
                    view.animate().scaleX(1f).scaleY(1f).setDuration(260)
                            .setInterpolator(new OvershootInterpolator(2.2f)).start();
                    break;
                // A cancel, such as when a scroll takes over the gesture, restores the scale
                // without the haptic tick, so only a finished tap is felt.
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(260)
                            .setInterpolator(new OvershootInterpolator(2.2f)).start();
                    break;
            }
            return false; // let the click listener fire
        });
    }

    /** A light haptic tick on selection changes and confirmations. */
    public static void tick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Wire a tap with both the press feedback and a handler. */
    public static void onTap(View v, View.OnClickListener listener) {
        // A null view is ignored, so callers can pass a findViewById result that may be absent.
        if (v == null) return;
        pressable(v);
        v.setOnClickListener(listener);
    }

    /** Stagger-reveal a container's direct children: fade up in sequence. */
    public static void stagger(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Hidden children are skipped, but i still counts them, so the delay follows the
            // child's position among all children: the fourth child starts 135ms in.
            if (child.getVisibility() != View.VISIBLE) continue;
            child.setAlpha(0f);
            child.setTranslationY(dp(parent.getContext(), 22f));
            child.animate().alpha(1f).translationY(0f)
                    .setStartDelay(i * 45L).setDuration(420)
                    .setInterpolator(new DecelerateInterpolator(2.2f)).start();
        }
    }

    /** Fade a view in when it appears. */
    public static void fadeIn(View v) {
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1f).setDuration(260).start();
    }

    /** Counting-up money animation: ease from 0 to the real value. */
    public static void countMoney(TextView view, final String currency, final double value) {
        // The animator runs a 0..1 fraction and each frame scales the double, since a float
        // holding the amount would lose cents above about a million.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(900);
        a.setInterpolator(new DecelerateInterpolator(2f));
        // Every frame uses US formatting with grouping and two decimals, so 1234.5 shows as
        // "1,234.50". The currency is prefixed exactly as given, so the caller supplies any space.
        a.addUpdateListener(va -> view.setText(currency
                + String.format(Locale.US, "%,.2f", value * (float) va.getAnimatedValue())));
        a.start();
    }

    /** Counting-up integer animation. */
    public static void countInt(TextView view, final long value, final String suffix) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, value);
        a.setDuration(800);
        a.setInterpolator(new DecelerateInterpolator(2f));
        // Each frame is rounded to a whole number before the suffix is appended.
        a.addUpdateListener(va -> view.setText(
                String.format(Locale.US, "%d", Math.round((float) va.getAnimatedValue())) + suffix));
        a.start();
    }

    /** A snackbar in the app's label/background colours. */
    public static void snack(View anchor, String message) {
        if (anchor == null) return;
        Snackbar s = Snackbar.make(anchor, message, Snackbar.LENGTH_LONG);
        // The colours are swapped on purpose: the label colour fills the background and the
        // background colour is used for the text.
        s.setBackgroundTint(ContextCompat.getColor(anchor.getContext(), R.color.label));
        s.setTextColor(ContextCompat.getColor(anchor.getContext(), R.color.bg));
        s.show();
    }

    /** Turn an icon image into a coloured rounded tile (the soft icon badges). */
    public static void tile(ImageView icon, int tintRes, int bgRes, float radiusDp) {
        Context c = icon.getContext();
        GradientDrawable g = new GradientDrawable();
        g.setColor(ContextCompat.getColor(c, bgRes));
        g.setCornerRadius(dp(c, radiusDp));
        icon.setBackground(g);
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(c, tintRes)));
    }

    /**
     * Whether an input type is a password, which gets the show/hide toggle. The variation is a
     * value within its class, not a flag, so class and variation are compared whole.
     */
    public static boolean isPassword(int inputType) {
        int kind = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return kind == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || kind == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || kind == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /** Status chip: a coloured pill. */
    public static void chip(TextView tv, String status) {
        // Null is treated as empty. Matching is done in US lower case, so "PAID" and "paid" pick
        // the same colours.
        String s = status == null ? "" : status.toLowerCase(Locale.US);
        int textColor, bg;
        switch (s) {
            case "active": case "online": case "paid": case "credit": case "answered":
            case "approved": case "deposit": case "on":
                textColor = R.color.green; bg = R.color.green_soft; break;
            case "expiring": case "pending": case "open":
                textColor = R.color.amber; bg = R.color.amber_soft; break;
            case "expired": case "offline": case "rejected": case "cancelled":
            case "disabled": case "suspended":
                textColor = R.color.red; bg = R.color.red_soft; break;
            default:
                textColor = R.color.accent; bg = R.color.accent_soft;
        }
        String label = s.isEmpty() ? "—" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        // "open" keeps the amber colours but is shown as "Waiting".
        if ("open".equals(s)) label = "Waiting";
        Context c = tv.getContext();
        GradientDrawable g = new GradientDrawable();
        g.setColor(ContextCompat.getColor(c, bg));
        // The 100dp radius is more than half of any chip's height, so both ends become fully
        // round.
        g.setCornerRadius(dp(c, 100));
        tv.setBackground(g);
        tv.setTextColor(ContextCompat.getColor(c, textColor));
        tv.setText(label);
    }

    /** Two-letter initials for the avatar. */
    public static String initials(String name) {
        // Blank input gives "?". Otherwise the result is the first letter of the first and last
        // words: "mary ann lee" becomes "ML", and a single word gives one letter.
        if (name == null || name.trim().isEmpty()) return "?";
        String[] parts = name.trim().split("\\s+");
        String i = parts[0].substring(0, 1);
        if (parts.length > 1) i += parts[parts.length - 1].substring(0, 1);
        return i.toUpperCase(Locale.US);
    }

    /** Time-of-day greeting. */
    public static String greeting() {
        // Uses the device clock and time zone. Hours 0–11 give morning, 12–16 afternoon and 17–23
        // evening.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "Good morning";
        if (h < 17) return "Good afternoon";
        return "Good evening";
    }

    /** Capitalise a status or type for display. */
    public static String capitalise(String s) {
        if (s == null || s.isEmpty()) return "—";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
