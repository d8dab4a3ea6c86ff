/*
 * Tests SettingsPanel on a bare Probe activity: the page stack with its breadcrumbs, per-page
 * data, restored focus and scroll, leave callbacks, the row builders, and blur that lasts while
 * any panel is open. Probe returns its own FrameLayout for android.R.id.content and records every
 * RenderEffect set on it. A non-null last effect means the background is blurred, and null means
 * the blur is lifted. Each test gets a fresh Probe, passed to Blur.reset as it is built. Key
 * presses are sent as a down and up pair, and idleFor runs the work the panel posts.
 */
package com.selvaza.adbstore

import android.app.Activity
import android.graphics.RenderEffect
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelTest {

    /** An activity whose content view records the blur that is set on it. */
    class Probe : Activity() {
        /**
         * Every value set, in order, so tests read the latest with last().
         */
        val effects = mutableListOf<RenderEffect?>()
        /**
         * Lazy, so every lookup of the content id returns the same recording view.
         */
        private val content by lazy {
            object : FrameLayout(this) {
                override fun setRenderEffect(e: RenderEffect?) { effects += e; super.setRenderEffect(e) }
            }
        }
        @Suppress("UNCHECKED_CAST")
        override fun <T : View?> findViewById(id: Int): T =
            if (id == android.R.id.content) content as T else super.findViewById(id)
    }

    /**
     * JUnit builds a new test instance per method, so each test has its own activity.
     */
    private val a = Robolectric.buildActivity(Probe::class.java).setup().get().also { Blur.reset(it) }

    private fun SettingsPanel.focused() = currentFocus!!.texts()
    /**
     * Depth-first search for the first ScrollView; the panel's page rows sit in its first child.
     */
    private fun SettingsPanel.scroll(): ScrollView {
        fun find(v: View): ScrollView? = v as? ScrollView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(window!!.decorView)!!
    }
    private fun SettingsPanel.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun pageStack() {
        val p = SettingsPanel(a, "App")
        val left = mutableListOf<String>()
        var rootBack = 0
        var builds = 0
        p.onRootBack { rootBack++ }
        // builds counts how often the root builder runs. Thirty rows make the page tall enough to
        // scroll.
        p.open("Root") { q ->
            builds++
            for (i in 0 until 30) q.action(0, "row $i", null) {}
            q.link(0, "Deeper", { "sub" }) { r ->
                r.onLeave { left += "Deeper" }
                r.button("inner", true) {}
                r.link(0, "Third", null) { s -> s.onLeave { left += "Third" }; s.note("end") }
            }
        }
        // Opening the first page shows the panel and sets a blur on the content view.
        assertNotNull(a.effects.last())
        val root = p.page()
        p.data(root, "kept")
        idleFor(100)
        // Row 20 of the scroll content, focused and scrolled to so that coming back can be checked
        // against it.
        val row = (p.scroll().getChildAt(0) as ViewGroup).getChildAt(20)
        row.requestFocus()
        p.scroll().scrollTo(0, 300)
        val scrollY = p.scroll().scrollY
        assertTrue(scrollY > 0)
        p.click("Deeper")
        // The breadcrumb joins the panel title and the parent pages with "  ›  ", followed by the
        // page title.
        assertEquals(listOf("App  ›  Root", "Deeper"), p.texts().take(2))
        assertNull(p.data())
        p.click("Third")
        assertEquals(listOf("App  ›  Root  ›  Deeper", "Third"), p.texts().take(2))
        // A late refresh of a page no longer on top changes nothing.
        p.refresh(root)
        // Still 1, because the refresh targeted the buried root page and did not rebuild it.
        assertEquals(1, builds)
        // Back pops only Third and runs only its leave callback.
        p.key(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf("Third"), left)
        // back(99) stops at the root instead of closing the panel, running Deeper's leave callback
        // on the way.
        p.back(99)
        assertEquals(listOf("Third", "Deeper"), left)
        assertEquals(listOf("App", "Root"), p.texts().take(2))
        assertEquals("kept", p.data())
        // Focus and scroll position come back to what they were before Deeper opened.
        assertEquals(listOf("row 20"), p.focused())
        assertEquals(scrollY, p.scroll().scrollY)
        // At the root, Back closes the panel, runs onRootBack and lifts the blur.
        p.key(KeyEvent.KEYCODE_BACK)
        // Closing finishes in posted work, so the looper must run before checking the blur.
        idleFor(0)
        assertFalse(p.isShowing)
        assertEquals(1, rootBack)
        assertNull(a.effects.last())
        // onStop runs the leave callback of every page still open, once.
        left.clear()
        p.open("Root") { q -> q.onLeave { left += "Root" }; q.link(0, "Deeper", null) { r -> r.onLeave { left += "Deeper" }; r.note("x") } }
        p.click("Deeper")
        // dismiss runs the leave callbacks from the top page down. The back(1) that follows adds
        // nothing, so each ran once.
        p.dismiss()
        p.back(1)
        assertEquals(listOf("Deeper", "Root"), left)
    }

    @Test
    fun rowBuilders() {
        val p = SettingsPanel(a, "App")
        var idx = 0
        var sets = 0
        var on = false
        var accept = true
        var bound = 0
        p.open("Rows") { q ->
            q.toggle(0, "Toggle", { on }) { if (accept) on = it }
            q.choice(0, "Choice", arrayOf("a", "b", "c"), { idx }) { idx = it; sets++ }
            q.link(0, "Chips", null) { r -> r.chips(arrayOf("x", "y", "z"), 2, 3) {} }
            q.link(0, "Tiles", null) { r -> r.tiles(arrayOf("t1", "t2", "t3"), 1, 2, 40, { _, _ -> bound++ }) {} }
            q.link(0, "Grid", null) { r -> r.grid(intArrayOf(R.drawable.ic_apps, R.drawable.ic_apps), arrayOf("g1", "g2"), null, 2, 1, {}, null) }
            q.link(0, "Input", null) { r -> r.input("hint", false, null); r.button("ok", true) {} }
        }
        idleFor(100)
        // The toggle writes the opposite and repaints from its getter.
        fun knobAtEnd(): Boolean {
            // The switch is the last child of the first row, and a knob with END gravity means on.
            val row = p.scroll().getChildAt(0).let { (it as ViewGroup).getChildAt(0) as ViewGroup }
            val sw = row.getChildAt(row.childCount - 1) as FrameLayout
            return (sw.getChildAt(0).layoutParams as FrameLayout.LayoutParams).gravity and Gravity.END == Gravity.END
        }
        p.click("Toggle")
        assertTrue(on && knobAtEnd())
        accept = false
        p.click("Toggle")
        assertTrue(on && knobAtEnd())
        // Choice: left and right stop at the ends, a click wraps around.
        val choice = p.scroll().getChildAt(0).let { (it as ViewGroup).getChildAt(1) }
        choice.requestFocus()
        // Left at index 0 stays put without calling the setter, so sets stays 0.
        p.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0 to 0, idx to sets)
        // Three presses go 0 → 1 → 2 and then stop at 2, so the setter runs twice.
        p.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        p.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        p.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(2 to 2, idx to sets)
        assertTrue("c" in p.texts())
        // A click at the last index wraps around to 0.
        p.click("Choice")
        assertEquals(0, idx)
        // Chips, tiles and grid focus their current item when first shown.
        for ((page, current) in listOf("Chips" to "z", "Tiles" to "t2", "Grid" to "g2")) {
            p.click(page)
            assertEquals(listOf(current), p.focused())
            p.back(1)
        }
        // The tiles' bind callback ran once for each of the three tiles.
        assertEquals(3, bound)
        // Refresh skips a page while its input field holds focus.
        p.click("Input")
        val page = p.page()
        // The input page gives its field focus when it opens.
        val field = p.currentFocus as EditText
        field.setText("typed")
        // The refresh is skipped while the field has focus, so the typed text and the same field
        // stay.
        p.refresh(page)
        assertSame(field, p.currentFocus)
        // With focus on the button, the refresh rebuilds the page and puts a new field in place.
        p.scroll().getChildAt(0).let { (it as ViewGroup).getChildAt(1) }.requestFocus()
        p.refresh(page)
        assertNotSame(field, (p.scroll().getChildAt(0) as ViewGroup).let { (it.getChildAt(0) as ViewGroup).getChildAt(0) })
    }

    @Test
    fun blurIsCounted() {
        val first = SettingsPanel(a, "App")
        first.open("One") { it.note("1") }
        // Two panels open on one activity: closing the second keeps the blur, and only the last
        // close lifts it.
        val second = SettingsPanel(a, "App")
        second.open("Two") { it.note("2") }
        second.dismiss()
        idleFor(0)
        assertNotNull(a.effects.last())
        first.dismiss()
        idleFor(0)
        assertNull(a.effects.last())
    }
}
