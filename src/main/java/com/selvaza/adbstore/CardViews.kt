package com.selvaza.adbstore

import android.animation.ValueAnimator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Holds references to a card's views, looked up once when the view is created.
 */
class CardViews(
    val card: View,
    val wrap: View,
    val box: FrameLayout,
    val glow: ImageView,
    val reflect: ImageView,
    val name: TextView?
) {
    /**
     * Each card gets its own CardFx because it becomes this box's foreground, and a drawable
     * shared between views would only notify one of them to redraw.
     */
    val fx = CardFx(card.resources.displayMetrics.density)
    var hasGlow = false
    var breath: ValueAnimator? = null

    init {
        // The effect drawable is drawn as the icon box's foreground
        box.foreground = fx
        // Attach this holder to the card view so it can be retrieved from it
        card.tag = this
    }
}
