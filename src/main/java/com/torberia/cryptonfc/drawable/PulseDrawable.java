/*
 * Draws a circle that grows from the centre towards half the smaller side of the bounds while
 * fading out, in endless cycles. The phase is computed from the uptime clock on every draw, not
 * kept as state, and each draw asks for the next one.
 */
package com.torberia.cryptonfc.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Animazione di pulsazione: un cerchio del colore dato che si allarga e svanisce, all'infinito
 */
public class PulseDrawable extends Drawable {

    private static final long PULSE_DURATION = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha;

    public PulseDrawable(int color) {
        paint.setColor(color);
        alpha = paint.getAlpha();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Phase in [0, 1): at uptime 2250 ms, 2250 % 1500 = 750 gives 0.5, so the radius is half
        // its largest value and the alpha is half the base alpha.
        float fraction = (SystemClock.uptimeMillis() % PULSE_DURATION) / (float) PULSE_DURATION;
        paint.setAlpha((int) (alpha * (1 - fraction)));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                fraction * Math.min(bounds.width(), bounds.height()) / 2f, paint);
        // Requests another draw right away, which keeps the animation running.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the base alpha is stored here; the next draw scales it down by the phase.
        this.alpha = alpha;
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
