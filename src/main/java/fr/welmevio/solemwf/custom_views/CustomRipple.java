/*
 * Draws concentric filled circles, in the app's green, behind the container's children. They grow
 * from the centre and fade out while a repeating animation runs. startRippleAnimation creates a
 * ValueAnimator whose value, stored in progress, triggers a redraw on each frame. onDraw turns
 * that value into three staggered circles. stopRippleAnimation cancels the animator and drops it,
 * and onDraw draws nothing while no animator exists.
 */
package fr.welmevio.solemwf.custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

/**
 * Container that draws circles growing from its centre and fading out behind its children while
 * the ripple animation runs.
 */
public class CustomRipple extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final long DURATION_MS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public CustomRipple(Context context) {
        super(context);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // A layout does not call onDraw unless told otherwise; without this line the circles would
        // never appear.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.welmevio_green));
    }

    public void startRippleAnimation() {
        // A second call while the animator runs keeps the current cycle instead of starting an
        // overlapping one.
        if (isRippleAnimationRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Redraws once more with the animator gone, so onDraw returns early and the last frame's
        // circles disappear.
        invalidate();
    }

    public boolean isRippleAnimationRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The largest circle reaches the shorter half-side, so the circles stay inside the view.
        float maxRadius = Math.min(cx, cy);
        int baseAlpha = paint.getAlpha();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Each circle runs the same cycle, started a fraction of a cycle after the previous one.
            float phase = (progress + (float) i / RIPPLE_COUNT) % 1f;
            // The circle grows and fades as its phase rises. For example, with progress 0.5 and i
            // = 2 the phase is (0.5 + 0.667) % 1 = 0.167, which gives 83% of the base alpha and a
            // radius of 0.167 × maxRadius.
            paint.setAlpha((int) (baseAlpha * (1f - phase)));
            canvas.drawCircle(cx, cy, maxRadius * phase, paint);
        }
        // Restores the alpha because the paint is reused each frame; without this the alpha would
        // shrink further on every draw.
        paint.setAlpha(baseAlpha);
    }
}
