package com.zenrovio.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Simple bar chart: one rounded bar per value, scaled to the largest, with its label underneath.
 * Touching the chart selects the bar under the finger and reports it through {@link OnSelect}.
 */
public class BarChartView extends View {

    /** Told which bar the user picked. */
    public interface OnSelect {
        void onSelect(int index);
    }

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float density;
    private long[] values = new long[0];
    private String[] labels = new String[0];
    /** -1 means no bar is selected, and every bar is drawn in full colour. */
    private int selected = -1;
    private OnSelect listener;

    public BarChartView(Context c, AttributeSet a) {
        super(c, a);
        density = getResources().getDisplayMetrics().density;
        text.setColor(ContextCompat.getColor(c, R.color.label_secondary));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                getResources().getDisplayMetrics()));
    }

    /** Replaces the bars and drops the selection. Empty arrays clear the chart. */
    public void setData(long[] values, String[] labels) {
        this.values = values;
        this.labels = labels;
        selected = -1;
        invalidate();
    }

    public void setOnSelect(OnSelect l) { listener = l; }

    @Override protected void onDraw(Canvas canvas) {
        int n = values.length;
        if (n == 0) return;
        long max = 0;
        for (long v : values) max = Math.max(max, v);

        float slot = getWidth() / (float) n;
        // The bottom strip is kept for the labels.
        float bottom = getHeight() - text.getTextSize() * 1.8f;
        float top = 4 * density;
        float minH = 3 * density;
        // Bars take just over half their slot, but never grow wider than 28dp on short ranges.
        float w = Math.min(slot * 0.56f, 28 * density);
        float radius = Math.min(w / 2f, 6 * density);
        // Labels that would run into the previous one are skipped, so long ranges stay readable.
        float lastRight = -Float.MAX_VALUE;

        for (int i = 0; i < n; i++) {
            // All zero gives flat minimal bars rather than dividing by zero.
            float h = max > 0 ? Math.max(minH, (bottom - top) * values[i] / (float) max) : minH;
            float cx = slot * i + slot / 2f;
            box.set(cx - w / 2f, bottom - h, cx + w / 2f, bottom);
            int colour = selected < 0 || i == selected ? R.color.accent : R.color.accent_soft;
            bar.setColor(ContextCompat.getColor(getContext(), colour));
            canvas.drawRoundRect(box, radius, radius, bar);

            String label = i < labels.length && labels[i] != null ? labels[i] : "";
            float half = text.measureText(label) / 2f;
            // Centred under its bar, but moved in where it would run past either edge of the view.
            float x = Math.max(half, Math.min(getWidth() - half, cx));
            if (!label.isEmpty() && x - half > lastRight + 4 * density) {
                canvas.drawText(label, x, getHeight() - text.getTextSize() * 0.4f, text);
                lastRight = x + half;
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int n = values.length;
        if (n == 0) return super.onTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            // The bar whose slot contains x, clamped so a finger past either edge keeps the end bar.
            int index = (int) (e.getX() / (getWidth() / (float) n));
            index = Math.max(0, Math.min(n - 1, index));
            boolean changed = index != selected;
            selected = index;
            invalidate();
            if (listener != null && (changed || action == MotionEvent.ACTION_UP)) {
                listener.onSelect(index);
            }
        }
        return true;
    }
}
