/*
 * Draws a filled circle, centered in the bounds, whose radius and alpha are driven by a
 * ValueAnimator. Each start call cancels any running animator and builds a new one. Its listener
 * scales the animated value by half the smaller bounds side, fades alpha from 255 toward 0 over
 * each cycle and requests a redraw. Until bounds are set, maxRadius stays at 1 pixel.
 */
package com.gartabex.android.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * A circle that pulses outwards, used behind the voice note record button. startAnimation(int)
 * makes the wave follow the recorded amplitude.
 */
public class WaveDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int duration;
    private Interpolator interpolator;
    private ValueAnimator animator;
    private float radius;
    private float maxRadius = 1f;

    public WaveDrawable(int color, int duration) {
        this.duration = duration;
        paint.setColor(color);
    }

    public void setWaveInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void startAnimation() {
        animate(0f, 1f, ValueAnimator.INFINITE);
    }

    /** One pulse whose size follows the amplitude (0..~3276, clamped to the drawable). */
    public void startAnimation(int amplitude) {
        // An amplitude of 1638 peaks at half the maximum radius, and 3276 or more reaches the full
        // radius; a repeat count of 0 plays a single pulse.
        animate(0f, Math.min(1f, amplitude / 3276f), 0);
    }

    private void animate(float from, float to, int repeatCount) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setRepeatCount(repeatCount);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(a -> {
            radius = (float) a.getAnimatedValue() * maxRadius;
            // Alpha follows the animated fraction rather than the value, so even a small amplitude
            // pulse fades fully to transparent by its end.
            paint.setAlpha((int) (255 * (1f - a.getAnimatedFraction())));
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        maxRadius = Math.min(bounds.width(), bounds.height()) / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
