/*
 * Paints an animated backdrop: a dark vertical gradient, ten soft radial glows that wander and
 * pulse (orange on the left, blue on the right), and 26 small twinkling specks that rise, sway and
 * restart below the bottom edge. Glow parameters are set once in the constructor as fractions of
 * the view size. Speck positions are pixels, seeded in onSizeChanged along with the sky shader.
 * Attach and visibility callbacks start or stop the loop through the running flag, and each onDraw
 * schedules the next frame about every 33 ms only while that flag is set.
 */
package org.evletra.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class ChakraBackground extends View {
    private static final int CLOUDS = 10;
    private static final int SPECKS = 26;
    private static final long FRAME_MS = 33;

    private static final int ORANGE = 0xfff28c28;
    private static final int BLUE = 0xff3d7bff;

    /**
     * A fixed seed gives the same value sequence on every construction, so the glow layout never
     * changes between runs.
     */
    private final Random random = new Random(11);

    private final float[] cx = new float[CLOUDS];
    private final float[] cy = new float[CLOUDS];
    private final float[] drift = new float[CLOUDS];
    private final float[] phase = new float[CLOUDS];
    private final float[] size = new float[CLOUDS];
    private final int[] side = new int[CLOUDS];

    private final float[] sx = new float[SPECKS];
    private final float[] sy = new float[SPECKS];
    private final float[] svy = new float[SPECKS];
    private final float[] sr = new float[SPECKS];
    private final float[] sphase = new float[SPECKS];
    private final int[] sside = new int[SPECKS];

    private final Paint sky = new Paint();
    private final Paint cloud = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint speck = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean running;
    private long last;

    public ChakraBackground(Context context) {
        this(context, null);
    }

    public ChakraBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Even indices get a centre x in 0.08–0.42 of the width (orange), odd ones 0.58–0.96
        // (blue). For all of them, y lies in 0.15–0.90 of the height, drift in 0.02–0.07 and size
        // in 0.22–0.44 of the height.
        for (int i = 0; i < CLOUDS; i++) {
            side[i] = i % 2;
            cx[i] = side[i] == 0
                    ? 0.08f + random.nextFloat() * 0.34f
                    : 0.58f + random.nextFloat() * 0.38f;
            cy[i] = 0.15f + random.nextFloat() * 0.75f;
            drift[i] = 0.02f + random.nextFloat() * 0.05f;
            phase[i] = random.nextFloat() * 6.28f;
            size[i] = 0.22f + random.nextFloat() * 0.22f;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sky.setShader(new LinearGradient(0f, 0f, 0f, h,
                0xFF0E1320, 0xFF07070B, Shader.TileMode.CLAMP));
        for (int i = 0; i < SPECKS; i++) {
            spawnSpeck(i, w, h, true);
        }
    }

    private void spawnSpeck(int i, int w, int h, boolean anywhere) {
        float d = getResources().getDisplayMetrics().density;
        sside[i] = random.nextInt(2);
        sx[i] = (sside[i] == 0
                ? random.nextFloat() * 0.5f : 0.5f + random.nextFloat() * 0.5f) * w;
        // On a size change specks fill the whole height. When recycled, they start up to 30 dp
        // below the bottom edge so they rise into view.
        sy[i] = anywhere ? random.nextFloat() * h : h + random.nextFloat() * 30f * d;
        svy[i] = (10f + random.nextFloat() * 22f) * d;
        sr[i] = (1f + random.nextFloat() * 1.8f) * d;
        sphase[i] = random.nextFloat() * 6.28f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag makes the next onDraw skip its repost, which ends the frame loop.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            start();
        } else {
            running = false;
        }
    }

    private void start() {
        // The guard keeps repeated attach and visibility callbacks from starting a second loop.
        // Resetting last keeps the first dt from spanning the paused time.
        if (running) {
            return;
        }
        running = true;
        last = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        canvas.drawRect(0f, 0f, w, h, sky);
        long now = SystemClock.uptimeMillis();
        // dt is capped at 0.1 s, so after a 2 s stall specks move as if only 0.1 s had passed
        // instead of jumping.
        float dt = Math.min(0.1f, (now - last) / 1000f);
        float t = now / 1000f;
        last = now;

        for (int i = 0; i < CLOUDS; i++) {
            float x = (cx[i] + drift[i] * (float) Math.sin(t * 0.21f + phase[i])) * w;
            float y = (cy[i] + drift[i] * (float) Math.cos(t * 0.17f + phase[i] * 1.3f)) * h;
            // breathe runs 0.5–1.0. That gives a radius of 1.0–1.1 times size×height and a centre
            // alpha of 35–70. The gradient falls to a third of that alpha halfway out and to
            // transparent at the edge.
            float breathe = 0.75f + 0.25f * (float) Math.sin(t * 0.6f + phase[i]);
            float radius = size[i] * h * (0.9f + 0.2f * breathe);
            int rgb = side[i] == 0 ? ORANGE : BLUE;
            int alpha = Math.round(70f * breathe);
            cloud.setShader(new RadialGradient(x, y, Math.max(1f, radius),
                    new int[]{
                            (alpha << 24) | (rgb & 0xffffff),
                            ((alpha / 3) << 24) | (rgb & 0xffffff),
                            0,
                    }, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, radius, cloud);
        }

        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < SPECKS; i++) {
            sy[i] -= svy[i] * dt;
            sx[i] += (float) Math.sin(t * 1.1f + sphase[i]) * 8f * d * dt;
            // A speck is recycled once it is 8 px above the top, and the fresh speck is still
            // drawn this frame at its new spot.
            if (sy[i] < -8f) {
                spawnSpeck(i, w, h, false);
            }
            float twinkle = 0.5f + 0.5f * (float) Math.sin(t * 2.4f + sphase[i]);
            // setColor resets alpha to opaque, so it must come before setAlpha. The halo gets
            // alpha 0–40 at 3.5× the radius; the core gets 110–255.
            speck.setColor(sside[i] == 0 ? 0xffffb25c : 0xff8fb6ff);
            speck.setAlpha(Math.round(40f * twinkle));
            canvas.drawCircle(sx[i], sy[i], sr[i] * 3.5f, speck);
            speck.setAlpha(Math.round(110f + 145f * twinkle));
            canvas.drawCircle(sx[i], sy[i], sr[i], speck);
        }

        if (running) {
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
