package com.selvaza.adbstore

import android.graphics.Rect
import android.graphics.drawable.StateListDrawable
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Counts the app's registered receivers whose filter has the MEDIA_MOUNTED action.
     */
    private fun usbReceivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .count { it.intentFilter.hasAction("android.intent.action.MEDIA_MOUNTED") }

    @Test
    fun homeScreen() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "9")
        val c = launch()
        val a = c.get()
        for (id in intArrayOf(R.id.app_grid, R.id.placeholder_grid)) {
            val grid = a.findViewById<RecyclerView>(id)
            assertEquals(8, (grid.layoutManager as GridLayoutManager).spanCount)
            assertTrue(grid.getItemDecorationAt(0) is GridSpacingItemDecoration)
        }
        // 24 placeholders fill three rows of the 8 columns.
        assertEquals(24, a.findViewById<RecyclerView>(R.id.placeholder_grid).adapter!!.itemCount)
        assertEquals(SimpleDateFormat("yyyy年M月d日 EEEE", Locale.TRADITIONAL_CHINESE).format(Date()),
            a.findViewById<TextView>(R.id.date_text).text.toString())
        val usb = a.findViewById<android.view.View>(R.id.btn_usb_install)
        assertTrue(usb.background is StateListDrawable)
        // The USB button starts out focused. After 500 ms of animation it is at 1.18 scale, and on
        // losing focus it returns to scale 1 and 0.65 alpha.
        assertTrue(usb.hasFocus())
        idleFor(500)
        assertEquals(1.18f, usb.scaleX)
        usb.onFocusChangeListener.onFocusChange(usb, false)
        idleFor(500)
        assertEquals(0.65f, usb.alpha)
        assertEquals(1f, usb.scaleX)
        assertEquals(1, usbReceivers())
        c.pause().stop().destroy()
        assertEquals(0, usbReceivers())
    }

    /** Equal 16 px gaps between 8 columns and at the edges: the first row also gets a top gap. */
    @Test
    fun gridSpacing() {
        val a = start()
        val grid = a.findViewById<RecyclerView>(R.id.placeholder_grid)
        // More than 8 children ensures that position 8, the first cell of row two, is laid out.
        waitFor { grid.childCount > 8 }
        fun offsets(pos: Int) = Rect().also {
            grid.getItemDecorationAt(0).getItemOffsets(it, grid.layoutManager!!.findViewByPosition(pos)!!, grid, RecyclerView.State())
        }
        // Rects read left, top, right, bottom. With spacing 16 and 8 columns, left = 16 − col·16/8
        // and right = (col+1)·16/8: column 0 gives 16 and 2, column 3 gives 10 and 8, and column 7
        // gives 2 and 16. Position 8 is column 0 in row two, so its top is 0.
        assertEquals(Rect(16, 16, 2, 16), offsets(0))
        assertEquals(Rect(10, 16, 8, 16), offsets(3))
        assertEquals(Rect(2, 16, 16, 16), offsets(7))
        assertEquals(Rect(16, 0, 2, 16), offsets(8))
    }
}
