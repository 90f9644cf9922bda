package com.zenrovio.customer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Gradient progress arc with a bright "knob" riding the leading edge.
 * Call {@link #setValue(float, String, String)} to animate from zero;
 * {@link #setLive} jumps to value with no entrance animation.
 */
public class RingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint big = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Matrix rotate = new Matrix();
    /**
     * value is the clamped target fraction; shown is the fraction actually drawn, which the
     * entrance raises from 0 toward value and setLive sets directly.
     */
    private float value, shown;
    private ValueAnimator entrance;
    private String center = "–";
    private String caption = "";

    public RingView(Context c, AttributeSet a) {
        super(c, a);
        float d = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(10 * d);
        track.setColor(0x33FFFFFF);
        track.setStrokeCap(Paint.Cap.ROUND);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(10 * d);
        arc.setStrokeCap(Paint.Cap.ROUND);
        knob.setColor(0xFFFFFFFF);
        big.setColor(0xFFFFFFFF);
        big.setTextAlign(Paint.Align.CENTER);
        big.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        small.setColor(0xCCFFFFFF);
        small.setTextAlign(Paint.Align.CENTER);
        small.setTextSize(11.5f * d);
        small.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public void setValue(float fraction, String mid, String under) {
        // Clamping keeps the fraction in 0..1, so 1.4 becomes 1 and the arc never sweeps past a
        // full turn.
        value = Math.max(0, Math.min(1, fraction));
        center = mid; caption = under;
        // A running entrance is cancelled first, so it can't keep overwriting shown.
        if (entrance != null) entrance.cancel();
        // The animation always starts from 0 rather than the current shown, so each call replays
        // the entrance; a value of 0 draws no arc.
        ValueAnimator a = entrance = ValueAnimator.ofFloat(0, value);
        a.setDuration(1100);
        a.setInterpolator(new DecelerateInterpolator(2.4f));
        // Each frame copies the animated fraction into shown and requests a redraw, since onDraw
        // reads only shown.
        a.addUpdateListener(x -> { shown = (float) x.getAnimatedValue(); invalidate(); });
        a.start();
    }

    public void setLive(float fraction, String mid, String under) {
        // Cancelling first stops an entrance listener from later overwriting the jumped-to shown.
        if (entrance != null) entrance.cancel();
        shown = value = Math.max(0, Math.min(1, fraction));
        center = mid; caption = under;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        SweepGradient sg = new SweepGradient(w / 2f, h / 2f,
            new int[]{0xFF7DE3FF, 0xFFFFFFFF, 0xFF7DE3FF}, null);
        // SweepGradient begins at 3 o'clock; rotating it by -90 degrees puts its seam at 12
        // o'clock where the arc starts, and the matching end colors hide that seam.
        rotate.setRotate(-90, w / 2f, h / 2f);
        sg.setLocalMatrix(rotate);
        arc.setShader(sg);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke plus 2 px keeps the stroke and its round caps inside the
        // view bounds.
        float pad = arc.getStrokeWidth() / 2f + 2;
        box.set(pad, pad, getWidth() - pad, getHeight() - pad);
        canvas.drawArc(box, 0, 360, false, track);
        if (shown > 0) {
            // The arc starts at 12 o'clock and sweeps clockwise, so shown 0.25 gives 90 degrees
            // ending at 3 o'clock.
            canvas.drawArc(box, -90, 360f * shown, false, arc);
            // The knob sits at the arc's end; for shown 0.25 the angle is 0 rad, placing it at the
            // box's right edge, vertically centered.
            double a = Math.toRadians(-90 + 360f * shown);
            float cx = box.centerX() + (float) (Math.cos(a) * box.width() / 2);
            float cy = box.centerY() + (float) (Math.sin(a) * box.height() / 2);
            canvas.drawCircle(cx, cy, arc.getStrokeWidth() * 0.42f, knob);
        }
        // Text size follows height, so a 200 px tall view gets 54 px center text.
        big.setTextSize(getHeight() * 0.27f);
        // drawText places the baseline, so shifting it down by 0.22 of the text size roughly
        // centers the glyphs.
        canvas.drawText(center, getWidth() / 2f, getHeight() / 2f + big.getTextSize() * 0.22f, big);
        canvas.drawText(caption, getWidth() / 2f,
            getHeight() / 2f + big.getTextSize() * 0.22f + small.getTextSize() * 1.5f, small);
    }
}
