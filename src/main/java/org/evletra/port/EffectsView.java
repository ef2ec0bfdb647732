package org.evletra.port;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * Transparent overlay that draws two effects in its own coordinates: a smoke
 * explosion puff, and a volley of weapons that fly in and stick into a target view.
 *
 * All sprites are procedural Android Bitmaps built once and reused; each effect
 * is a tiny struct animated by simple timestamp math in onDraw. While nothing is
 * animating the view is fully inert (no per-frame invalidation).
 */
public class EffectsView extends View {

    // Number of ejecta clouds around the core cloud of each puff.
    private static final int CLOUDS = 18;

    // Thrown weapon timings (ms): flight, time stuck at full opacity, fade-out, impact sparks.
    private static final long FLIGHT_MS = 380;
    private static final long STAY_MS = 300;
    private static final long FADE_MS = 200;
    private static final long SPARK_MS = 160;

    private final ArrayList<Cloud> clouds = new ArrayList<>();
    private final ArrayList<Thrown> thrown = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint spark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Random random = new Random();

    private Bitmap cloudBitmap;
    private Bitmap kunaiBitmap;
    private Bitmap shurikenBitmap;
    private final float density;

    public EffectsView(Context context) {
        this(context, null);
    }

    public EffectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // Not clickable or focusable, and hidden from accessibility, so the overlay takes no input
        // and gets no announcements.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        spark.setStrokeCap(Paint.Cap.ROUND);
        spark.setStrokeWidth(2.2f * density);
    }

    // ---- explosion puff --------------------------------------------------
    //
    // Spawns a cartoon smoke bloom either around `target`'s centre
    // (puff(View)) or around an explicit coordinate (puff(float, float, float)).
    // The view overload sizes the bloom from the view, clamped to 30-72dp.

    void puff(View target) {
        float[] center = centerOf(target);
        // Example: a 100×40dp view gives a spread of 55dp, which is kept. A 200dp view gives
        // 110dp, which is clamped to 72dp.
        float spread = Math.max(target.getWidth(), target.getHeight()) * 0.55f;
        puff(center[0], center[1], Math.max(30f * density, Math.min(72f * density, spread)));
    }

    /**
     * Smoke puff at an explicit coordinate `(cx, cy)` with a given
     * `spread` — lazily builds the cloud sprite, then spawns one large,
     * slow-rising core cloud plus CLOUDS ejecta pieces flung out in a loose
     * ring, each with its own radius, fling direction, spin and stagger from
     * `uptimeMillis`.
     */
    void puff(float cx, float cy, float spread) {
        if (cloudBitmap == null) {
            cloudBitmap = makeCloud(Math.round(96f * density));
        }
        final long t = SystemClock.uptimeMillis();

        // Big slow-rising main cloud carries the bulk of the apparent size.
        addCloud(cx, cy, 0f, 0f, spread * 0.60f, spread * 1.50f, t, 420);

        for (int i = 0; i < CLOUDS; i++) {
            // Each cloud stays in its own 1/CLOUDS slice of the circle (20 degrees), jittered
            // forward by up to 70% of that slice, so the ring has no large gaps.
            double ang = (i + random.nextFloat() * 0.7) * 2.0 * Math.PI / CLOUDS;
            float dist = spread * (0.85f + random.nextFloat() * 0.80f);
            addCloud(cx, cy,
                    (float) Math.cos(ang) * dist * 1.25f,
                    (float) Math.sin(ang) * dist * 0.70f - spread * 0.20f, // flatten + lift
                    spread * (0.28f + random.nextFloat() * 0.18f),
                    spread * (0.62f + random.nextFloat() * 0.35f),
                    t + random.nextInt(45),
                    560 + random.nextInt(300));
        }
        postInvalidateOnAnimation();
    }

    private void addCloud(float cx, float cy, float dx, float dy,
                          float r0, float r1, long born, long life) {
        Cloud cloud = new Cloud();
        cloud.x = cx;
        cloud.y = cy;
        cloud.dx = dx;
        cloud.dy = dy;
        cloud.r0 = r0;
        cloud.r1 = r1;
        cloud.angle = random.nextFloat() * 360f;
        // Each cloud turns by at most ±60 degrees over its life.
        cloud.spin = (random.nextFloat() - 0.5f) * 120f;
        cloud.born = born;
        cloud.life = life;
        clouds.add(cloud);
    }

    // ---- weapon volley ----------------------------------------------------

    /**
     * Throws a staggered volley of five kunai and shuriken at fixed points of
     * `target`'s bounds, then shakes `target` once they land — lazily builds
     * the kunai/shuriken sprites on first use, fires each projectile from a
     * slightly randomised direction with a staggered start time, and queues
     * the landing shake.
     */
    void volley(View target) {
        // Both weapon sprites are built together, so checking only the kunai is enough.
        if (kunaiBitmap == null) {
            kunaiBitmap = makeKunai(Math.round(60f * density), Math.round(18f * density));
            shurikenBitmap = makeShuriken(Math.round(34f * density));
        }
        float[] c = centerOf(target);
        float w = target.getWidth();
        float h = target.getHeight();
        // Each weapon starts the same distance from its impact point (three
        // quarters of the overlay's larger dimension) and stops dead there.
        float canvasSpan = Math.max(getWidth(), getHeight()) * 0.75f;
        float left = c[0] - w / 2f;
        float top = c[1] - h / 2f;
        long now = SystemClock.uptimeMillis();
        // Targets are fractions of the view's size; angles point from the
        // target back to the launch point.
        float[][] weapons = {
                // kunai   tgt x  tgt y  ang   delay
                { 0f,    0.80f,  0.00f, -32f,   0f },
                { 1f,    1.00f,  0.42f,  -6f,  50f },
                { 0f,    0.20f,  0.00f,-145f, 110f },
                { 1f,    0.50f,  0.00f, -96f, 170f },
                { 0f,    0.62f,  1.00f,  28f, 240f },
        };
        for (float[] wp : weapons) {
            Thrown t = new Thrown();
            t.kunai = wp[0] == 1f;
            t.tx = left + wp[1] * w;
            t.ty = top + wp[2] * h;
            // Each launch angle gets up to ±5 degrees of jitter.
            double ang = Math.toRadians(wp[3] + (random.nextFloat() - 0.5f) * 10f);
            // The start point lies along `ang`, measured from the target outwards, so `heading`
            // below points the other way, from launch point to target.
            t.sx = t.tx + (float) Math.cos(ang) * canvasSpan;
            t.sy = t.ty + (float) Math.sin(ang) * canvasSpan;
            t.heading = (float) Math.toDegrees(Math.atan2(t.ty - t.sy, t.tx - t.sx));
            t.spin = 900f + random.nextFloat() * 400f;
            t.start = now + (long) wp[4];
            thrown.add(t);
        }
        // Once the last weapon has landed, shake the target side to side.
        postDelayed(() -> {
            ObjectAnimator.ofFloat(target, View.TRANSLATION_X,
                    0f, -6f * density, 5f * density, -3f * density, 2f * density, 0f)
                    .setDuration(260)
                    .start();
        }, 620);
        postInvalidateOnAnimation();
    }

    // ---- drawing ----------------------------------------------------------

    @Override protected void onDraw(Canvas canvas) {
        final long t = SystemClock.uptimeMillis();

        for (Iterator<Cloud> it = clouds.iterator(); it.hasNext(); ) {
            Cloud c = it.next();
            float p = (t - c.born) / (float) c.life;
            if (p >= 1f) {
                it.remove();
                continue;
            }
            if (p < 0f) {
                continue;
            }
            // Cubic ease-out: at p = 0.5 the expansion is already 0.875 of the way.
            float e = 1f - (1f - p) * (1f - p) * (1f - p); // ease-out expand
            float x = c.x + c.dx * e;
            float y = c.y + c.dy * e - c.r1 * 0.20f * p;    // gentle rise
            float r = c.r0 + (c.r1 - c.r0) * e;
            // Fade in (fast) then out (eased over the whole life), so the inner
            // core and outer ejecta dissipate together.
            float alpha;
            // The fade-in takes the first 6% of each life, about 25 ms for the 420 ms core cloud.
            if (p < 0.06f) {
                alpha = p / 0.06f;
            } else {
                float q = (p - 0.06f) / 0.94f;
                alpha = (float) Math.pow(1f - q, 1.3);
            }
            paint.setAlpha(Math.round(alpha * 255f));

            canvas.save();
            canvas.rotate(c.angle + c.spin * p, x, y);
            bounds.set(x - r, y - r, x + r, y + r);
            canvas.drawBitmap(cloudBitmap, null, bounds, paint);
            canvas.restore();
        }

        for (Iterator<Thrown> it = thrown.iterator(); it.hasNext(); ) {
            Thrown th = it.next();
            long local = t - th.start;
            // The total lifetime is 380 + 300 + 200 = 880 ms. The fade alpha reaches 0 just as the
            // weapon is removed.
            if (local >= FLIGHT_MS + STAY_MS + FADE_MS) {
                it.remove();
                continue;
            }
            if (local < 0) {
                continue;
            }
            if (local < FLIGHT_MS) {
                float fp = local / (float) FLIGHT_MS;
                // Motion trail: two fainter copies slightly behind the weapon.
                drawThrown(canvas, th, fp - 0.10f, 50);
                drawThrown(canvas, th, fp - 0.05f, 100);
                drawThrown(canvas, th, fp, 255);
            } else {
                long after = local - FLIGHT_MS;
                int alpha = after < STAY_MS
                        ? 255
                        : Math.round(255f * (1f - (local - FLIGHT_MS - STAY_MS) / (float) FADE_MS));
                drawThrown(canvas, th, 1f, alpha);
                // Sparks run during the first 160 ms of the 300 ms stay, so they finish before the
                // fade begins.
                if (after < SPARK_MS) {
                    drawSpark(canvas, th, after / (float) SPARK_MS);
                }
            }
        }

        // Frames are only requested while something is alive. Once both lists empty, the view
        // stops redrawing until the next puff or volley.
        if (!clouds.isEmpty() || !thrown.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    private void drawThrown(Canvas canvas, Thrown th, float fp, int alpha) {
        if (fp < 0f) {
            return;
        }
        // At fp = 1, e is exactly 1, so the weapon stops on the target. A shuriken's rotation
        // `spin * e` also freezes there after 900–1300 degrees of turning.
        float e = 1f - (float) Math.pow(1f - fp, 1.4); // fast approach, hard stop
        float x = th.sx + (th.tx - th.sx) * e;
        float y = th.sy + (th.ty - th.sy) * e;
        // The shared paint's alpha is reset before every bitmap draw because clouds and weapons
        // reuse it.
        paint.setAlpha(alpha);
        canvas.save();
        if (th.kunai) {
            // The kunai flies point-first along the throw line without spinning:
            // the blade tip (bitmap's right edge) ends 5dp past the mark while
            // the ring trails behind.
            canvas.rotate(th.heading, x, y);
            float bw = kunaiBitmap.getWidth();
            float bh = kunaiBitmap.getHeight() / 2f;
            float nudge = 5f * density;
            // After rotating by `heading`, the bitmap's +x axis lies along the throw direction.
            // Its right edge (the blade tip) sits 5dp past the impact point, and the bitmap stays
            // vertically centred on the throw line.
            bounds.set(x - bw + nudge, y - bh, x + nudge, y + bh);
        } else {
            canvas.rotate(th.spin * e, x, y);
            float half = shurikenBitmap.getWidth() / 2f;
            bounds.set(x - half, y - half, x + half, y + half);
        }
        canvas.drawBitmap(th.kunai ? kunaiBitmap : shurikenBitmap, null, bounds, paint);
        canvas.restore();
    }

    /** Impact sparks: a fan of small lines radiating out from the landing point. */
    private void drawSpark(Canvas canvas, Thrown th, float sp) {
        spark.setColor(0xFFFFE2A0);
        spark.setAlpha(Math.round(255f * (1f - sp)));
        float inner = (4f + 10f * sp) * density;
        float outer = inner + (8f * (1f - sp) + 2f) * density;
        for (int i = 0; i < 6; i++) {
            // Six lines at offsets of -85 to +85 degrees around the reverse heading fan back
            // toward the thrower. The lines move outward from 4dp to 14dp while shrinking from
            // 10dp to 2dp long.
            double ang = Math.toRadians(th.heading + 180f + (i - 2.5) * 34.0);
            float dx = (float) Math.cos(ang);
            float dy = (float) Math.sin(ang);
            canvas.drawLine(
                    th.tx + dx * inner, th.ty + dy * inner,
                    th.tx + dx * outer, th.ty + dy * outer, spark);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Pending effects are dropped, so a reattached view starts with nothing animating.
        clouds.clear();
        thrown.clear();
        super.onDetachedFromWindow();
    }

    // ---- helpers ----------------------------------------------------------

    private float[] centerOf(View v) {
        // This converts the target's window position into this overlay's own coordinates by
        // subtracting the overlay's window offset. Both views must be attached and laid out, or
        // the sizes are 0 and the centre is wrong.
        int[] o = new int[2];
        int[] loc = new int[2];
        getLocationInWindow(o);
        v.getLocationInWindow(loc);
        return new float[] {
                loc[0] - o[0] + v.getWidth() / 2f,
                loc[1] - o[1] + v.getHeight() / 2f
        };
    }

    /**
     * Procedural billowy smoke sprite: overlapping soft lobes (white centre
     * through warm light grey to a transparent rim) plus a diagonal dark shade
     * for depth, masked to the drawn lobes. No asset ships for this — built once.
     */
    private static Bitmap makeCloud(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint lobe = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] core  = { 0xFFFFFFFF, 0xFFF1EEE8, 0xFFBDB5A8, 0x00BDB5A8 }; // white -> warm grey, transparent rim
        // {nx, ny, nr} normalised to the bitmap size
        float[][] lobes = {
                { 0.30f, 0.40f, 0.20f }, { 0.62f, 0.30f, 0.21f }, { 0.74f, 0.58f, 0.20f },
                { 0.48f, 0.72f, 0.21f }, { 0.24f, 0.64f, 0.18f }, { 0.50f, 0.48f, 0.27f },
        };
        float[] stops = { 0f, 0.5f, 0.86f, 1f };
        for (float[] l : lobes) {
            float cx = l[0] * size;
            float cy = l[1] * size;
            float r = l[2] * size;
            lobe.setShader(new RadialGradient(cx, cy, r,
                    core, stops, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, lobe);
        }
        // Depth: a diagonal shade (clear top-left -> dark bottom-right) over the mass.
        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setShader(new LinearGradient(0, 0, size, size, 0x00000000, 0x6E453C30, Shader.TileMode.CLAMP));
        // SRC_ATOP keeps the shade only where the lobes already have alpha, so the transparent
        // corners stay transparent.
        band.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        c.drawRect(0, 0, size, size, band);
        return bmp;
    }

    /**
     * Procedural steel kunai: a ring, a dark grip with a cord wrap, and a
     * steel blade spike with a dark outline. No asset ships for this — built once.
     */
    private static Bitmap makeKunai(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float mid = h / 2f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Ring (drawn first so it reads behind the grip).
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(h * 0.17f);
        p.setColor(0xFF3A3D44);
        float rcx = h * 0.42f;
        float rr = h * 0.30f;
        c.drawCircle(rcx, mid, rr, p);
        // Dark grip.
        p.setStyle(Paint.Style.FILL);
        float barX = h * 0.68f;
        float tipX = w * 0.52f;   // where the grip ends and the blade begins
        float barHalf = h * 0.20f;
        p.setColor(0xFF2B1E16);
        c.drawRect(barX, mid - barHalf, tipX, mid + barHalf, p);
        // Cord wrap on the grip.
        p.setColor(0xFF7A5536);
        p.setStrokeWidth(h * 0.09f);
        for (float x = barX + h * 0.15f; x < tipX - h * 0.10f; x += h * 0.34f) {
            c.drawLine(x, mid + barHalf, x + h * 0.20f, mid - barHalf, p);
        }
        // Steel blade spike.
        Path blade = new Path();
        blade.moveTo(tipX - h * 0.04f, mid - h * 0.16f);
        blade.lineTo(w * 0.66f, h * 0.06f);
        // The point is inset 1px so the anti-aliased tip is not clipped at the bitmap edge.
        blade.lineTo(w - 1f, mid);
        blade.lineTo(w * 0.66f, h * 0.94f);
        blade.lineTo(tipX - h * 0.04f, mid + h * 0.16f);
        blade.close();
        p.setShader(new LinearGradient(0, 0, 0, h, 0xFFF1F4F8, 0xFF7E8691, Shader.TileMode.CLAMP));
        c.drawPath(blade, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        // Outlines are at least 1px thick so they stay visible on small sprites.
        p.setStrokeWidth(Math.max(1f, h * 0.07f));
        p.setColor(0xFF5A616B);
        c.drawLine(tipX, mid, w - rr, mid, p);
        // Dark blade outline.
        p.setColor(0xFF2A2E34);
        c.drawPath(blade, p);
        return bmp;
    }

    /** Procedural steel shuriken: a four-point star with a dark hub. */
    private static Bitmap makeShuriken(int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = size / 2f;
        float cy = size / 2f;
        float ro = size * 0.48f;
        float ri = size * 0.15f;
        Path star = new Path();
        // Eight vertices alternate between the outer and inner radius, starting at the top, giving
        // points at top, right, bottom and left.
        for (int i = 0; i < 8; i++) {
            double ang = Math.toRadians(-90 + i * 45);
            float r = (i % 2 == 0) ? ro : ri;
            float x = cx + (float) Math.cos(ang) * r;
            float y = cy + (float) Math.sin(ang) * r;
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient centre is offset up and to the left to place the highlight there.
        p.setShader(new RadialGradient(cx - size * 0.10f, cy - size * 0.10f, ro,
                0xFFE4E8EE, 0xFF6E7681, Shader.TileMode.CLAMP));
        c.drawPath(star, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, size * 0.05f));
        p.setColor(0xFF2A2E34);
        c.drawPath(star, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF1C1E22);
        c.drawCircle(cx, cy, size * 0.075f, p);
        return bmp;
    }

    // ---- plain structs ----------------------------------------------------

    private static final class Cloud {
        float x;
        float y;
        float dx;
        float dy;
        float r0;
        float r1;
        float angle;
        float spin;
        long born;
        long life;
    }

    private static final class Thrown {
        float sx;
        float sy;
        float tx;
        float ty;
        float heading;
        float spin;
        boolean kunai;
        long start;
    }
}
