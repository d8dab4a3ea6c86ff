package com.selvaza.adbstore;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

// Draws over an app card, never replacing its icon or title.
public final class CardFx extends Drawable {

    static final int PLAIN = 0;
    static final int LIFT = 1;
    static final int RAINBOW = 2;

    private static final long FADE_IN = 220;
    private static final long FADE_OUT = 140;
    private static final long SHINE_MS = 700;
    private static final long SHINE_DELAY = 90;
    private static final long SPIN_MS = 3000;
    private static final long DIM_MS = 200;
    private static final int DIM_MAX = 140; // 0-255 black over the card

    // Dim state, faded like the focus level.
    private boolean dark;         // target state
    private float darkFrom;
    private long darkSince;       // uptime at darkFrom

    // Symmetric, so the sweep closes without a seam.
    private static final int[] SPECTRUM = {
            0xFF22D3EE, 0xFF3B82F6, 0xFF8B5CF6, 0xFFEC4899,
            0xFFF97316, 0xFFFACC15,
            0xFF4ADE80,
            0xFFFACC15, 0xFFF97316,
            0xFFEC4899, 0xFF8B5CF6, 0xFF3B82F6, 0xFF22D3EE
    };
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF box = new RectF();
    private final Matrix spin = new Matrix();
    private final Interpolator ease = new AccelerateDecelerateInterpolator();

    private float radius;
    private boolean border;
    private boolean on;
    private float fromLevel;
    private long since;

    private SweepGradient sweep;
    private float bandW;

    // An inactive card paints nothing, so its ring does not keep spinning.
    private boolean active = true;

    CardFx(float density) {
        shade.setColor(Color.BLACK);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2f * density);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(5f * density);
        // Below API 28 the halo is a plain, unblurred 5 dp stroke.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The blur lives in the halo only.
            halo.setMaskFilter(new BlurMaskFilter(3f * density, BlurMaskFilter.Blur.NORMAL));
        }
    }

    void setRadius(float dp) {
        // Used as-is for the clip path and ring corners; an unchanged value skips the rebuild.
        if (dp == radius) return;
        radius = dp;
        rebuild();
    }

    void setBorder(boolean v) {
        border = v;
    }

    void setActive(boolean v) {
        active = v;
    }

    void reset(boolean focused) {
        on = focused;
        fromLevel = focused ? 1f : 0f;
        // Backdate so the first frame already sits in its final state, with no entrance motion.
        since = SystemClock.uptimeMillis() - (focused ? 60000L : 0L);
        invalidateSelf();
    }

    void setFocused(boolean focused) {
        if (focused == on) return;
        long now = SystemClock.uptimeMillis();
        // For example, a card unfocused 110 ms into the 220 ms fade-in is at 0.5 and fades out
        // over 70 ms instead of 140.
        fromLevel = level(now); // pick up mid-fade, never snap to a value
        on = focused;
        since = now;
        invalidateSelf();
    }

    // Backdated into the finished state when not animated, so there is no fade and no flash.
    void setDimmed(boolean panelOpen, boolean animate) {
        long now = SystemClock.uptimeMillis();
        if (!animate) {
            dark = panelOpen;
            darkFrom = panelOpen ? 1f : 0f;
            // Backdated by DIM_MS, so darkLevel already returns exactly 0 or 1.
            darkSince = now - DIM_MS;
            invalidateSelf();
            return;
        }
        // An animated call matching the current target neither restarts nor changes the fade.
        if (panelOpen == dark) return;
        darkFrom = darkLevel(now); // never jump mid-fade
        dark = panelOpen;
        darkSince = now;
        invalidateSelf();
    }

    private float darkLevel(long now) {
        float t = (now - darkSince) / (float) DIM_MS;
        return dark ? Math.min(1f, darkFrom + t) : Math.max(0f, darkFrom - t);
    }

    private float level(long now) {
        long dt = now - since;
        // A full fade takes 220 ms in and 140 ms out; partial levels take proportionally less.
        return on
                ? Math.min(1f, fromLevel + dt / (float) FADE_IN)
                : Math.max(0f, fromLevel - dt / (float) FADE_OUT);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rebuild();
    }

    private void rebuild() {
        Rect b = getBounds();
        // With empty bounds sweep stays null, and draw paints nothing until real bounds arrive.
        if (b.isEmpty()) return;

        // The dim and the shine are clipped to the rounded card.
        clip.reset();
        box.set(b);
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);

        // The shine band is 32% of the card width, e.g. 96 px on a 300 px card.
        bandW = b.width() * 0.32f;
        shine.setShader(new LinearGradient(0, 0, bandW, 0,
                new int[]{0x00FFFFFF, 0x26FFFFFF, 0x80FFFFFF, 0x26FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.3f, 0.5f, 0.7f, 1f},
                Shader.TileMode.CLAMP));

        // Centred on the card so it matches the rotation pivot in draw; ring and halo share this
        // one shader and turn together.
        sweep = new SweepGradient(b.exactCenterX(), b.exactCenterY(), SPECTRUM, null);
        ring.setShader(sweep);
        halo.setShader(sweep);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Returning here also skips invalidateSelf, which stops the redraw loop.
        if (!active || b.isEmpty() || sweep == null) return;

        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        // Dim first, so the spinning ring reads over it rather than being muted by it.
        float dimLevel = darkLevel(now);
        if (dimLevel > 0f) {
            // Alpha scales with the fade, e.g. 70 at half dim.
            shade.setAlpha((int) (DIM_MAX * dimLevel));
            canvas.drawPath(clip, shade);
        }
        // Keeps redrawing until the dim reaches its target.
        if (dark ? dimLevel < 1f : dimLevel > 0f) animating = true;
        float level = level(now);

        if (border && level > 0f) {
            // Modulo keeps the angle small; the rotation is time-based.
            float deg = (now % SPIN_MS) * 360f / SPIN_MS;
            spin.setRotate(deg, b.exactCenterX(), b.exactCenterY());
            sweep.setLocalMatrix(spin);

            // Inset by half the stroke so the ring stays inside the bounds, with the corner
            // radius reduced to match.
            float half = ring.getStrokeWidth() / 2f;
            box.set(b);
            box.inset(half, half);
            float inner = Math.max(0f, radius - half);

            // The halo peaks at alpha 150 under the fully opaque ring.
            halo.setAlpha((int) (150 * level));
            canvas.drawRoundRect(box, inner, inner, halo);
            ring.setAlpha((int) (255 * level));
            canvas.drawRoundRect(box, inner, inner, ring);
            // A visible border redraws every frame; only setActive(false) or a finished fade-out
            // stops it.
            animating = true;
        }

        if (on) {
            // The shine waits 90 ms after focus and then runs for 700 ms; the delay still counts
            // as animating.
            long sinceGlow = now - since - SHINE_DELAY;
            if (sinceGlow < SHINE_MS) {
                animating = true;
                if (sinceGlow > 0) {
                    float t = ease.getInterpolation(sinceGlow / (float) SHINE_MS);
                    drawShine(canvas, b, t);
                }
            }
        }
        if (animating) invalidateSelf();
    }

    private void drawShine(Canvas canvas, Rect b, float t) {
        float w = b.width();
        float h = b.height();
        // The band is slanted by half the card height, so the sweep travels that much further.
        float slant = h * 0.5f;
        // The band starts one band width left of the card and must also clear the slant, e.g. 300
        // + 96 + 100 = 496 px on a 300x200 card.
        float shift = w + bandW + slant;
        float start = b.left - bandW;
        int save = canvas.save();
        canvas.clipPath(clip); // stays inside the card
        canvas.translate(start + shift * t, b.top);
        // A skew of -0.5 shifts the band's bottom edge left by half the card height.
        canvas.skew(-slant / h, 0f);
        canvas.drawRect(0, 0, bandW, h, shine);
        canvas.restoreToCount(save);
    }

    /**
     * Ignored; every alpha comes from the focus and dim levels.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
