/*
 * Draws its children into an offscreen layer, then paints a horizontal gradient band over them
 * with SRC_ATOP, so the shine lands only on pixels the children drew. A repeating linear animator
 * moves progress from -0.6 to 1.4 every 1300ms and invalidates the view on each frame.
 * dispatchDraw turns progress into an x offset for the band. The animation starts when the view is
 * attached and stops when it is detached, and no band is drawn while it is stopped.
 */
package com.zenrovio.customer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * Overlays a travelling highlight band on its children. The children's own
 * pixels (masked by src-atop) decide where shine appears.
 */
public class ShimmerFrame extends FrameLayout {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Matrix matrix = new Matrix();
  private LinearGradient gradient;
  private ValueAnimator animator;
  private float progress;

  public ShimmerFrame(Context c, AttributeSet a) {
    super(c, a);
    // Clears the flag that lets the framework skip drawing for this layout, so the overlay is
    // drawn.
    setWillNotDraw(false);
    // SRC_ATOP keeps the destination alpha, so the band only tints pixels that are already opaque.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // Masking off the alpha gives the base colour full transparency, so the band's edges blend
    // into nothing.
    int base = ContextCompat.getColor(getContext(), R.color.shimmer_base) & 0x00FFFFFF;
    int high = ContextCompat.getColor(getContext(), R.color.shimmer_high);
    // The band spans half the width and fades to a transparent base colour at its edges.
    gradient = new LinearGradient(0, 0, w * 0.5f, 0,
      new int[]{base, high, base}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    paint.setShader(gradient);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    start();
  }

  @Override
  protected void onDetachedFromWindow() {
    stop();
    super.onDetachedFromWindow();
  }

  public void start() {
    // Repeat calls do nothing while an animator is running.
    if (animator != null) return;
    // From -0.6 to 1.4 the band's left edge moves from -0.6w to 1.4w. At w=400 that is -240 to
    // 560, so the 200px band enters fully from the left and leaves fully to the right.
    animator = ValueAnimator.ofFloat(-0.6f, 1.4f);
    animator.setDuration(1300);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(a -> {
      progress = (float) a.getAnimatedValue();
      invalidate();
    });
    animator.start();
  }

  public void stop() {
    // Clearing the field lets start create a fresh animator, and it makes dispatchDraw skip the
    // overlay.
    if (animator != null) { animator.cancel(); animator = null; }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The layer holds only the children's pixels, so SRC_ATOP composites against them rather than
    // against whatever is behind the view.
    int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
    super.dispatchDraw(canvas);
    if (gradient != null && animator != null) {
      // Shifts the band by progress times the width, e.g. progress 0.5 at w=400 puts its left edge
      // at 200px.
      matrix.setTranslate(progress * getWidth(), 0f);
      gradient.setLocalMatrix(matrix);
      canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
    canvas.restoreToCount(save);
  }
}
