/*
 * Draws a translucent white highlight whose horizontal position is set through setPosition. The
 * band's center lies at that fraction of the width, it is drawn only while it can overlap the
 * bounds, and it is clipped to a rounded outline rebuilt on every bounds change. Each position
 * change invalidates the drawable, so stepping setPosition from an animator sweeps the shine
 * across.
 */
package org.evletra.port;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Diagonal light band swept across the bounds, clipped to a rounded pill shape.
final class ShineDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pill = new Path();
    /**
     * Starting at -1 keeps the shine hidden until a position is set.
     */
    private float pos = -1f;

    void setPosition(float p) {
        pos = p;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        pill.reset();
        // The corner radius is the smaller of half the height and 14dp, so short views become full
        // pills.
        float r = Math.min(bounds.height() / 2f,
                14f * Resources.getSystem().getDisplayMetrics().density);
        pill.addRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom,
                r, r, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // With height 40, band is 36, and the gradient runs 72px from the top-left to the
        // bottom-right of the center, which slants it.
        float band = b.height() * 0.9f;
        float cx = b.left + pos * b.width();
        // Once the band lies entirely beyond an edge, drawing is skipped.
        if (cx + band <= b.left || cx - band >= b.right || b.isEmpty()) return;
        paint.setShader(new LinearGradient(cx - band, b.top, cx + band, b.bottom,
                new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.clipPath(pill);
        canvas.drawRect(b, paint);
        canvas.restore();
    }

    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
