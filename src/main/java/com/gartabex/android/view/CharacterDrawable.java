/*
 * Draws a filled background, either a circle or the whole bounds rectangle, and centres the
 * upper-cased text in white over it. The text size is recomputed on every draw as half the shorter
 * side, so it follows setBounds. Alpha and colour filter are applied to both paints alike.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Avatar placeholder: one or two characters on a coloured square or circle.
 */
public class CharacterDrawable extends Drawable {

    private final String text;
    private final boolean circular;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CharacterDrawable(Context context, String text, int color, boolean circular) {
        // Null text becomes an empty string, so only the background is drawn. toUpperCase uses the
        // default locale.
        this.text = text == null ? "" : text.toUpperCase();
        this.circular = circular;
        backgroundPaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (circular) {
            // The radius is half the shorter side, so bounds of 100x60 give a circle of radius 30,
            // centred and leaving the corners clear.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, backgroundPaint);
        } else {
            canvas.drawRect(bounds, backgroundPaint);
        }
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down to centre the glyphs. With centre 50, ascent -40 and descent 10, the baseline is 50
        // + 15 = 65.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, because the circle's corners and the anti-aliased edges let what is below
        // show through.
        return PixelFormat.TRANSLUCENT;
    }
}
