/*
 * Tests what MainActivity does with the store's answers: the catalog and installed badges, the
 * messages shown when lists fail, announcement rotation, the look of a focused card, and
 * downloads. Each test serves tmp.root through store(), which writes apps.txt and messages.txt
 * only when given lists, and stop() closes the server. Cards come in catalog order, and their tag
 * holds the CardViews that the look checks read.
 */
package com.selvaza.adbstore

import android.content.pm.PackageInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StoreServer

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private var server: StoreServer? = null

    @After fun stop() { server?.close() }

    /**
     * Catalog order and titles that the cards must match.
     */
    private val apps = listOf("影音播放器" to "com.example.player", "天氣預報" to "com.example.weather", "檔案管理" to "com.example.files")

    @Test
    fun catalog() {
        server = store(tmp.root, apps, listOf("hi"))
        // Only the catalog's own packname counts as installed, not another package that starts with it.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.example.weather" })
        // A package that only starts with the player's name must not badge the player's card.
        pm.installPackage(PackageInfo().apply { packageName = "com.example.player.tv" })
        val a = start()
        // Loading ends with focus on the first card.
        waitFor { a.cards().size == 3 && a.cards()[0].hasFocus() }
        assertEquals(apps.map { it.first }, a.cards().map { it.findViewById<TextView>(R.id.app_title).text.toString() })
        assertEquals(listOf(false, true, false), a.cards().map { it.badged() })
        // Picasso loads the served icon; the loaded art adds the reflection and the glow.
        val cv = a.cards()[0].tag as CardViews
        waitFor { a.cards()[0].findViewById<ImageView>(R.id.app_icon).drawable is BitmapDrawable && cv.reflect.drawable != null }
        assertTrue(cv.hasGlow)
    }

    @Test
    fun errors() {
        server = store(tmp.root, null, null)  // no apps.txt, no messages.txt: the server answers 500
        var a = start()
        val marquee = a.findViewById<TextView>(R.id.marquee_text)
        waitFor { marquee.text.isNotEmpty() && toast() != null }
        assertEquals("無法取得應用程式列表", toast())
        assertEquals("無法取得公告資訊", marquee.text.toString())
        // With the server closed, the request itself fails, which gives other messages than the
        // 500 answer above.
        server!!.close()
        a = start()
        waitFor { toast() == "取得應用程式列表時發生錯誤" }
        waitFor { a.findViewById<TextView>(R.id.marquee_text).text.toString() == "取得公告時發生錯誤" }
    }

    @Test
    fun announcementsRotate() {
        server = store(tmp.root, null, listOf("第一則", "第二則"))
        // Announcements that arrive before the first onResume must not break it.
        val c = Robolectric.buildActivity(MainActivity::class.java).create()
        Thread.sleep(500)
        c.start().resume()
        val marquee = c.get().findViewById<TextView>(R.id.marquee_text)
        waitFor { marquee.text.toString() == "第一則" }
        // Ten seconds later the second message shows. While paused it stays for 30 s, and resume
        // starts again from the first.
        idleFor(10_000)
        assertEquals("第二則", marquee.text.toString())
        c.pause()
        idleFor(30_000)
        assertEquals("第二則", marquee.text.toString())
        c.resume()
        idleFor(0)
        assertEquals("第一則", marquee.text.toString())
    }

    @Test
    fun cardLook() {
        server = store(tmp.root, apps, listOf("hi"))
        val c = launch()
        val a = c.get()
        // A reflection drawable means the icon art has loaded.
        waitFor { a.cards().size == 3 && (a.cards()[1].tag as CardViews).reflect.drawable != null }
        a.cards()[1].requestFocus()
        val cards = a.cards().map { it.tag as CardViews }
        // The focused card's pulse animator, which pause must pause rather than leave running.
        val pulse = cards[1].breath!!
        assertTrue(pulse.isStarted)
        c.pause()
        assertTrue(pulse.isPaused)
        idleFor(1_000)
        // A second later the focused card is at full SCALE and lifted, while the other cards'
        // boxes stay at ALPHA.
        assertEquals(CardLook.SCALE, cards[1].card.scaleX)
        assertTrue(cards[1].wrap.translationY < 0)
        assertEquals(listOf(CardLook.ALPHA, 1f, CardLook.ALPHA), cards.map { it.box.alpha })
    }

    @Test
    fun download() {
        server = store(tmp.root, apps, listOf("hi"))
        // 200,000 extra bytes make the download take several progress steps.
        val served = File(tmp.root, "player.apk").apply { appendBytes(ByteArray(200_000)) }.readBytes()
        val a = start()
        waitFor { a.cards().size == 3 }
        val bar = a.cards()[0].findViewById<View>(R.id.download_progress)
        a.cards()[0].performClick()
        // Each progress step waits for the main thread: run its tasks one at a time to see the
        // first step before the next.
        val end = System.currentTimeMillis() + 10_000
        while (!a.downloadProgress.containsKey("1") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(5)
        }
        assertTrue(bar.isShown)
        a.cards()[2].performClick()  // ignored while the other download runs
        waitFor { !a.downloadProgress.containsKey("1") && panelTexts().contains("一般安裝") }
        assertFalse(bar.isShown)
        // The cached file must match the served bytes exactly.
        assertArrayEquals(served, File(a.cacheDir, "com.example.player.apk").readBytes())
        assertFalse(File(a.cacheDir, "com.example.files.apk").exists())
        assertTrue(panelTexts().containsAll(listOf("ADB 安裝", "更新安裝", "一般安裝")))
    }

    @Test
    fun downloadFails() {
        server = store(tmp.root, apps, listOf("hi"))
        // With the APK deleted, the download fails: a toast reports it and downloadingApp goes
        // back to null.
        File(tmp.root, "player.apk").delete()
        val a = start()
        waitFor { a.cards().size == 3 }
        a.cards()[0].performClick()
        waitFor { toast()?.startsWith("下載失敗") == true }
        assertEquals(null, a.downloadingApp)
    }
}
