package com.selvaza.adbstore

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

/**
 * CardLook keeps the focus styling of the app cards.
 *
 * Call [attach], [prepare], [art], [focus], [setupGlow] and [pause] from your
 * RecyclerView adapter so every card in the grid shares the same interpolators.
 *
 * Features
 *  - OvershootInterpolator pop on focus, DecelerateInterpolator settle on blur
 *  - Blurred glow behind the card on Android 12+ (RenderEffect)
 *  - Breathing glow pulse on the focused card
 *  - Dimming of unfocused cards while the list holds focus
 *  - Mirrored, faded reflection under each card
 */
class CardLook(private val ctx: Context) {

    /**
     * Pixels per dp; every size below is given in dp and scaled by this.
     */
    private val dp = ctx.resources.displayMetrics.density

    // Pop and settle timing for focus in and out.
    private val popIn = OvershootInterpolator(2.5f)
    /**
     * Lower tension than popIn, so the art's lift overshoots less than the card's scale.
     */
    private val liftIn = OvershootInterpolator(1.6f)
    private val settle = DecelerateInterpolator()
    private val linear = LinearInterpolator()

    /** Distance, in pixels, that the card art lifts on focus. */
    private val lift = 4f * dp

    /** Reflection bars already built, keyed by app id. */
    private val reflections = HashMap<String, Drawable>()
    /**
     * Null until attach; restyleAll and pause do nothing while it is null.
     */
    private var rv: RecyclerView? = null

    /** Set this once after your RecyclerView exists, so a focus change can restyle all cards. */
    fun attach(recycler: RecyclerView) { rv = recycler }

    /**
     * True while a restyleAll is queued, so several focus changes before it runs produce one pass.
     */
    private var posted = false
    private val restyleAll = Runnable {
        // Cleared first, so a focus change after this pass can queue the next one.
        posted = false
        val recycler = rv ?: return@Runnable
        var i = 0
        while (i < recycler.childCount) {
            (recycler.getChildAt(i).tag as? CardViews)?.let { restyle(it, true) }
            i++
        }
    }

    /** Reset the glow scale and, on Android 12+, give it a saturated, brightened blur. */
    fun setupGlow(glow: ImageView) {
        glow.scaleX = 1f
        glow.scaleY = 1f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val matrix = ColorMatrix()
            matrix.setSaturation(1.6f)
            // Applied after the saturation boost: each colour channel is scaled by 1.15 and raised
            // by 12, e.g. 200 becomes 242. Alpha is untouched.
            matrix.postConcat(ColorMatrix(floatArrayOf(
                1.15f, 0f, 0f, 0f, 12f,
                0f, 1.15f, 0f, 0f, 12f,
                0f, 0f, 1.15f, 0f, 12f,
                0f, 0f, 0f, 1f, 0f
            )))
            val effect = RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(matrix))
            // The blur is the inner effect and runs first, then the colour filter acts on its
            // result. A 6dp radius is 12px at density 2, and DECAL leaves the edges transparent.
            glow.setRenderEffect(RenderEffect.createChainEffect(effect,
                RenderEffect.createBlurEffect(6f * dp, 6f * dp, Shader.TileMode.DECAL)))
        }
    }

    /**
     * Used on every bind. Holders are reused, so every visual has to be reset
     * before new art begins animating.
     */
    fun prepare(cv: CardViews) {
        // Read from the view, because a rebind can land on the card that holds focus, and that
        // card must keep its focused pose.
        val focused = cv.card.hasFocus()

        // Backdrop, reflection, corners, border, dim, and glow start from neutral.
        cv.hasGlow = false
        cv.glow.setImageDrawable(null)
        cv.reflect.setImageDrawable(null)
        cv.fx.setRadius(16f * dp)
        cv.fx.setBorder(false)
        cv.fx.setActive(true)
        cv.fx.reset(focused)

        // Cards are reused, so stop the previous app's in-flight animations.
        cv.card.animate().cancel()
        cv.box.animate().cancel()
        cv.wrap.animate().cancel()
        cv.reflect.animate().cancel()
        cv.glow.animate().cancel()

        // Snap to resting pose with no overshoot (a recycled card would look broken
        // otherwise as its old focus state carries over).
        cv.card.scaleX = if (focused) SCALE else 1f
        cv.card.scaleY = if (focused) SCALE else 1f
        cv.card.z = if (focused) 10f else 0f
        // Same convention as focus(): the art moves up by lift and the reflection down by lift,
        // e.g. 8px each at density 2.
        cv.wrap.translationY = if (focused) -lift else 0f
        cv.reflect.translationY = if (focused) lift else 0f
        cv.name?.isSelected = focused

        // Stops any pulse left from the previous app; art() restarts it once the new bitmap is in.
        breathe(cv, false)
        cv.glow.alpha = 0f
        cv.glow.scaleX = 1f
        cv.glow.scaleY = 1f
        // Snaps without animation, so the rebound card shows its final alpha at once.
        restyle(cv, false)
    }

    /**
     * Add the glow and mirrored reflection after the artwork loads.
     */
    fun art(cv: CardViews, bm: Bitmap, key: String) {
        // The reflection is added on every version. The glow is added only on Android 12+, where
        // setupGlow gave it its blur.
        cv.reflect.setImageDrawable(reflection(key, bm))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cv.glow.setImageBitmap(bm)
            cv.hasGlow = true
            // A card focused before its art loaded got no pulse from focus(), so the pulse starts
            // here.
            if (cv.card.hasFocus()) breathe(cv, true)
        }
    }

    /** Apply the focus transform and trigger the dim restyle. */
    fun focus(cv: CardViews, has: Boolean) {
        cv.name?.isSelected = has
        // Raises the focused card above its neighbours so its enlarged scale is not overlapped.
        cv.card.z = if (has) 10f else 0f

        cv.fx.setFocused(has)

        // Focused cards get the breathing glow; others fade it out.
        if (has && cv.hasGlow) breathe(cv, true)
        else {
            breathe(cv, false)
            cv.glow.animate().alpha(0f).scaleX(1f).scaleY(1f).setDuration(120).start()
        }

        val dur = if (has) 300L else 150L
        // Shadows the property and is negative (upwards) when focused. The reflection moves by
        // -lift, which is downwards by the same amount.
        val lift = if (has) -this.lift else 0f
        // SCALE 1.12 grows a 100px card to 112px.
        val sx = if (has) SCALE else 1f
        val sy = if (has) SCALE else 1f

        // The card itself pops via the overshoot. Reflection eases separately.
        cv.card.animate().scaleX(sx).scaleY(sy).setInterpolator(if (has) popIn else settle).setDuration(dur).start()
        cv.wrap.animate().translationY(lift).setInterpolator(if (has) liftIn else settle).setDuration(dur).start()
        cv.reflect.animate().translationY(-lift).setInterpolator(settle).setDuration(dur).start()

        // Coalesce the dim restyles of all cards into a single pass.
        if (!posted) { posted = true; rv?.post(restyleAll) }
    }

    /**
     * Pauses or resumes the pulse of every attached card and skips cards with no running pulse.
     * Does nothing before attach.
     */
    fun pause(pauseIt: Boolean) {
        val recycler = rv ?: return
        var i = 0
        while (i < recycler.childCount) {
            (recycler.getChildAt(i).tag as? CardViews)?.breath?.let {
                if (pauseIt) it.pause() else it.resume()
            }
            i++
        }
    }

    // --- internals ---

    /** Restyle one card from the current focus state. */
    private fun restyle(cv: CardViews, animate: Boolean) {
        val focused = cv.card.hasFocus()
        // Unfocused cards are dimmed while the list holds focus.
        val dimmed = !focused && (rv?.hasFocus() == true)
        val alpha = if (focused) 1f else ALPHA
        // The reflection alpha is 0.375 on focused or dimmed cards and 0.75 otherwise.
        val refl = if (focused || dimmed) ALPHA * 0.5f else ALPHA

        cv.fx.setDimmed(dimmed, animate)

        if (animate) {
            cv.box.animate().alpha(alpha).setDuration(if (focused) 180L else 200L).start()
            cv.reflect.animate().alpha(refl).setDuration(200).start()
        } else {
            cv.box.alpha = alpha
            cv.reflect.alpha = refl
        }
    }

    /** Start or stop the breathing pulse on the glow. */
    private fun breathe(cv: CardViews, on: Boolean) {
        // Cancelled and cleared first, so at most one pulse runs per card and pause() sees no
        // stale animator.
        cv.breath?.cancel()
        cv.breath = null
        if (!on) return
        // A pending fade-out on the glow would fight this update listener over alpha and scale.
        cv.glow.animate().cancel()
        val t0 = SystemClock.uptimeMillis()
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = BREATH_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = linear
            addUpdateListener {
                // The phase comes from the clock since start rather than the animator fraction, so
                // rise can span past one cycle.
                val t = SystemClock.uptimeMillis() - t0
                // rise ramps 0 to 1 over 220ms. Over each 2400ms w swings 1, 0, 1, which gives
                // alpha 0.3 to 0.7 and scale 1.00 to 1.03 once risen; at t=0 the alpha is 0.
                val rise = minOf(1f, t / 220f)
                val w = (Math.cos(t * 2 * Math.PI / BREATH_MS) * 0.5 + 0.5).toFloat()
                cv.glow.alpha = rise * (0.3f + 0.4f * w)
                cv.glow.scaleX = 1f + 0.03f * w
                cv.glow.scaleY = 1f + 0.03f * w
            }
        }
        cv.breath = animator
        animator.start()
    }

    /**
     * Build the mirrored reflection under the card, drawn over the card image
     * mask and faded out downwards. Built once per key, then cached.
     */
    private fun reflection(key: String, bm: Bitmap): Drawable? {
        // Cached per key for the life of this object, so an app id reuses its first bar even if
        // later art differs.
        reflections[key]?.let { return it }
        try {
            // At density 2 these are: cover 180px, bar 36px, inset 132px.
            val cover = (90 * dp).roundToInt()
            val bar = (18 * dp).roundToInt()
            val inset = (66 * dp).roundToInt()
            val out = Bitmap.createBitmap(cover, cover, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)

            // Draw the card mask as the backdrop.
            val mask = ContextCompat.getDrawable(ctx, R.drawable.card_img_mask)
            if (mask != null) {
                mask.setBounds(0, 0, cover, cover)
                mask.draw(c)
            }

            // Fit the art inside the inset, centered.
            val s = minOf(inset / bm.width.toFloat(), inset / bm.height.toFloat())
            val w = bm.width * s
            val h = bm.height * s
            c.drawBitmap(bm, Rect(0, 0, bm.width, bm.height),
                RectF((cover - w) / 2f, (cover - h) / 2f, (cover + w) / 2f, (cover + h) / 2f), Paint(Paint.FILTER_BITMAP_FLAG))

            // Mirror the bottom band, then fade it out downwards.
            val flip = Matrix().apply { preScale(1f, -1f) }
            // Takes the bottom bar rows, flipped vertically, so the row nearest the card ends up
            // on top.
            val strip = Bitmap.createBitmap(out, 0, cover - bar, cover, bar, flip, false)
            out.recycle()
            val refl = Bitmap.createBitmap(cover, bar, Bitmap.Config.ARGB_8888)
            val rc = Canvas(refl)
            rc.drawBitmap(strip, 0f, 0f, null)
            strip.recycle()
            val fade = Paint().apply {
                // DST_IN keeps the mirrored pixels scaled by the gradient's alpha, from 0x59 of
                // 0xFF at the top to fully transparent at the bottom.
                shader = LinearGradient(0f, 0f, 0f, bar.toFloat(), 0x59FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
            rc.drawRect(0f, 0f, cover.toFloat(), bar.toFloat(), fade)
            return BitmapDrawable(ctx.resources, refl).also { reflections[key] = it }
        } catch (e: Throwable) {
            return null // reflection is cosmetic, never break the card
        }
    }

    companion object {
        const val BREATH_MS = 2400L
        const val SCALE = 1.12f
        const val GLOW_S = 1.0f
        // Alpha of unfocused cards.
        const val ALPHA = 0.75f
    }
}
