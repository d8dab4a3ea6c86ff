/*
 * Blurs an Activity's content while one or more dialogs are open. attach counts open dialogs in
 * the static depth field: the first one turns the blur on, and the last dismissal turns it off. On
 * API 31 and later the content view gets a RenderEffect. Earlier versions draw a downscaled copy
 * of the content, blur it in software with repeated box passes, and add it as a tinted ImageView
 * on top. That view is held in the static overlay field so clearSnapshot can later remove it and
 * recycle its bitmap.
 */
package com.selvaza.adbstore;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// Blurs the Activity behind the app's dialogs.
public final class Blur {

    /**
     * Used only on the RenderEffect path, as the same radius on both axes.
     */
    private static final float RADIUS = 18f;
    private static final int PASSES = 3;
    /**
     * Each box pass averages 2*3+1 = 7 neighbours, which is why box divides by 7.
     */
    private static final int BLUR_R = 3;
    private static final int SHRINK = 6; // the pre-API-31 path blurs a scaled-down snapshot, not the screen
    private static final int TINT = 0x33000000;

    private static ImageView overlay;
    private static int depth;

    private Blur() {}

    // Blurs while the dialog is on screen. Reference-counted so stacked dialogs do not fight.
    public static void attach(Activity activity, Dialog dialog) {
        if (activity == null || dialog == null) return;
        depth++;
        if (depth == 1) apply(activity, true);
        // setOnDismissListener replaces any listener the dialog already had, so the count only
        // drops if nothing sets another listener afterwards.
        dialog.setOnDismissListener(d -> {
            // The value is clamped back to zero because reset may already have zeroed depth while
            // a dialog was still open. A later dismissal would otherwise leave it negative.
            if (--depth <= 0) {
                depth = 0;
                apply(activity, false);
            }
        });
    }

    // Drops any blur outright, for when the Activity itself is going away.
    public static void reset(Activity activity) {
        depth = 0;
        apply(activity, false);
    }

    private static void apply(Activity activity, boolean on) {
        try {
            View root = activity.findViewById(android.R.id.content);
            if (root == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Blurs the content view, and undoes it cleanly when cleared.
                root.setRenderEffect(on
                        ? RenderEffect.createBlurEffect(RADIUS, RADIUS, Shader.TileMode.CLAMP)
                        : null);
            } else if (on) {
                snapshot(activity, (ViewGroup) root);
            } else {
                clearSnapshot((ViewGroup) root);
            }
        } catch (Throwable ignored) {
            // A missing blur is cosmetic.
        }
    }

    private static void snapshot(Activity activity, ViewGroup root) {
        // The old overlay is removed first so it is not drawn into the new snapshot.
        clearSnapshot(root);
        int w = root.getWidth();
        int h = root.getHeight();
        if (w <= 0 || h <= 0) return;
        // For example, a 1920x1080 content view gives a 320x180 bitmap. The value never drops
        // below 1 for very small views.
        int sw = Math.max(1, w / SHRINK);
        int sh = Math.max(1, h / SHRINK);
        Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scales the canvas so drawing the full-size view fills the small bitmap: 320/1920
        // horizontally and 180/1080 vertically.
        canvas.scale((float) sw / w, (float) sh / h);
        root.draw(canvas);
        blur(bitmap);

        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setForeground(new ColorDrawable(TINT));
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last, inside content, so it paints on top of the app but under the dialogs.
        root.addView(view);
        overlay = view;
    }

    // Three box passes approximate a gaussian; on a 36x smaller image this stays cheap.
    private static void blur(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The horizontal pass writes from src into tmp and the vertical pass writes back into src,
        // so each pass pair ends with the result in src.
        int[] src = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        for (int i = 0; i < PASSES; i++) {
            box(src, tmp, w, h, true);
            box(tmp, src, w, h, false);
        }
        bitmap.setPixels(src, 0, w, 0, 0, w, h);
    }

    private static void box(int[] in, int[] out, int w, int h, boolean horizontal) {
        int len = horizontal ? w : h;
        int across = horizontal ? h : w;
        // A row is walked with step 1 from base a*w, and a column with step w from base a.
        int stride = horizontal ? 1 : w;
        int div = BLUR_R * 2 + 1;
        for (int a = 0; a < across; a++) {
            int base = horizontal ? a * w : a;
            int r = 0, g = 0, b = 0;
            // The window's starting sum uses clamped indices, so at i = 0 the edge pixel is
            // counted four times (offsets -3 to 0) alongside pixels 1 to 3.
            for (int i = -BLUR_R; i <= BLUR_R; i++) {
                int c = in[base + clamp(i, len) * stride];
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Alpha is always written as opaque, and the input's alpha is ignored.
                out[base + i * stride] = 0xff000000
                        | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window by one pixel, adding the pixel that enters at i+4 and removing
                // the one that leaves at i-3.
                int add = in[base + clamp(i + BLUR_R + 1, len) * stride];
                int sub = in[base + clamp(i - BLUR_R, len) * stride];
                r += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static void clearSnapshot(ViewGroup root) {
        if (overlay == null) return;
        try {
            root.removeView(overlay);
            Drawable d = overlay.getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null && !b.isRecycled()) b.recycle();
            }
        } catch (Throwable ignored) {
            // An already-destroyed Activity has no hierarchy left to remove it from.
        }
        // Cleared even if removal failed, so a later call never touches a stale view.
        overlay = null;
    }

    private static int clamp(int v, int len) {
        return v < 0 ? 0 : (v >= len ? len - 1 : v);
    }
}
