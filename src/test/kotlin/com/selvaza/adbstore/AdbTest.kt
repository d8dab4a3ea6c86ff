/*
 * Robolectric tests that drive MainActivity against a stub ADB daemon and a stub store server.
 * They cover shell commands, installs from the store and installs from a drive folder created
 * under /storage. Each test starts the daemon in up() with ADB_ENABLED set to 1, and down() closes
 * the daemon and any store and deletes the drive folder. Commands and installs finish off the main
 * thread, so every step waits with waitFor, which pumps the main looper until the condition holds.
 */
package com.selvaza.adbstore

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AdbDaemon
import stubs.StoreServer

@RunWith(RobolectricTestRunner::class)
class AdbTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var adbd: AdbDaemon
    /**
     * Null until a test builds its store, so down() closes it only when one was started.
     */
    private var server: StoreServer? = null
    /**
     * The process id in the name keeps two test processes running at once from sharing one drive
     * folder.
     */
    private val usb = File("/storage/adbstore-test-${ProcessHandle.current().pid()}")

    @Before fun up() {
        // The daemon keeps its state in this test's own temporary folder, so nothing carries over
        // between tests.
        adbd = AdbDaemon(tmp.newFolder("adbd").toPath())
        adb(true)
    }

    @After fun down() {
        adbd.close()
        server?.close()
        usb.deleteRecursively()
    }

    /**
     * With 0, the install actions stop at the USB debugging toast before anything runs, as
     * adbInstall and usbInstall check.
     */
    private fun adb(on: Boolean) = Settings.Global.putInt(
        RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ADB_ENABLED, if (on) 1 else 0)

    @Test
    fun adbLink() {
        server = store(tmp.newFolder(), emptyList(), listOf("hi"))
        val a = start()
        var result: Pair<Boolean, String>? = null
        var onMain = false
        // The callback must run on the main looper. The output comes back without echo's final
        // newline, and ok is true for this output.
        a.adbHelper.executeCommand("echo Success; echo done") { ok, out ->
            onMain = Looper.myLooper() == Looper.getMainLooper(); result = ok to out
        }
        waitFor { result != null }
        assertEquals(true to "Success\ndone", result)
        assertTrue(onMain)
        assertEquals("指令執行成功", toast())
        val key = File(a.filesDir, "private.key").readBytes()
        result = null
        ShadowToast.reset()
        a.adbHelper.executeCommand("echo other", true) { ok, out -> result = ok to out }
        waitFor { result != null }
        assertEquals(false to "other", result)
        assertEquals(null, toast())
        assertTrue(key.contentEquals(File(a.filesDir, "private.key").readBytes()))
        // With the daemon gone, the command fails, and both the result and the error toast carry
        // the socket's Connection refused message.
        adbd.close()
        result = null
        a.adbHelper.executeCommand("echo Success") { ok, out -> result = ok to out }
        waitFor { result != null }
        assertFalse(result!!.first)
        assertTrue(result!!.second, result!!.second.contains("Connection refused"))
        assertEquals("錯誤: ${result!!.second}", toast())
    }

    @Test
    fun adbInstall() {
        val dir = tmp.newFolder()
        // The served APK is version 2, so the first install gives versionName 2.0.
        server = store(dir, listOf("影音播放器" to "com.example.player"), listOf("hi"), 2)
        val a = start()
        waitFor { a.cards().size == 1 }
        a.cards()[0].performClick()
        waitFor { "一般安裝" in panelTexts() }
        val apk = File(a.cacheDir, "com.example.player.apk")
        adb(false)
        panel().click("ADB 安裝")
        assertEquals("請先至開發者選項中開啟「USB 偵錯」", toast())
        adb(true)
        // Nothing was downloaded for com.example.none, so the call stops at the missing-APK toast.
        // The sleep gives a wrongly started install time to show up.
        a.shellInstallApp(AppInfo("1", "com.example.none", "", "", "無"))
        assertEquals("APK 檔案不存在，請先下載", toast())
        Thread.sleep(500)
        assertEquals(null, installed("com.example.player"))
        a.showInstallOptionsDialog(a.appList[0])
        panel().click("ADB 安裝")
        waitFor { toast() == "影音播放器 安裝成功！" }
        assertFalse(apk.exists())
        assertEquals("2.0", installed("com.example.player"))
        waitFor { a.cards()[0].badged() }
        // An older version goes in only as an update install, which passes -d. The installed
        // app's card opens its options, so the download starts as a click on the card would.
        apk(File(dir, "player.apk"), "com.example.player", 1)
        a.downloadAndInstallApp(a.appList[0], null)
        waitFor { "一般安裝" in panelTexts() }
        panel().click("ADB 安裝")
        waitFor { toast()!!.startsWith("安裝失敗: Failure [INSTALL_FAILED_VERSION_DOWNGRADE") }
        a.showInstallOptionsDialog(a.appList[0])
        panel().click("更新安裝")
        waitFor { toast() == "影音播放器 更新成功！" }
        assertEquals("1.0", installed("com.example.player"))
    }

    @Test
    fun usbInstall() {
        for (d in listOf("Music", "Android", "LOST.DIR", ".hidden", "System Volume Information")) File(usb, d).mkdirs()
        File(usb, "notes.txt").writeText("x")
        // 1,572,864 bytes is 1.5 × 1,048,576, so the size shows as 1.5 MB.
        File(usb, "big.apk").writeBytes(ByteArray(1_572_864))
        apk(File(usb, "app.apk"), "com.example.usb", 2)
        server = store(tmp.newFolder(), emptyList(), listOf("hi"))
        val a = start()
        val button = a.findViewById<android.view.View>(R.id.btn_usb_install)
        fun open(until: String) {
            button.performClick()
            waitFor { until in panel().texts() }
        }
        adb(false)
        button.performClick()
        assertEquals("請先至開發者選項中開啟「USB 偵錯」", toast())
        adb(true)
        // /storage holds only the test drive, so the panel steps into it.
        open("app.apk")
        val p = panel()
        // The summary counts one visible folder and two APKs. notes.txt is counted only in the
        // line about one unlisted non-APK file.
        assertTrue(p.texts().containsAll(listOf(usb.path, "資料夾 1　·　APK 2", "Music", "資料夾", "app.apk", "big.apk", "1.5 MB", "另有 1 個非 APK 檔案未列出")))
        assertTrue(p.texts().none { it in listOf("Android", "LOST.DIR", ".hidden", "System Volume Information") })
        p.click("Music")
        waitFor { "這個資料夾是空的" in p.texts() }
        // A file added after the listing shows up only after the refresh row is clicked.
        File(usb, "Music/song.apk").writeText("x")
        p.click("重新整理")
        waitFor { "song.apk" in p.texts() }
        // Back leaves Music for the drive root, where app.apk is listed.
        p.onBackPressed()
        p.click("app.apk")
        p.click("ADB 安裝")
        waitFor { toast() == "app.apk 安裝成功！" }
        open("app.apk")
        panel().click("app.apk")
        panel().click("更新安裝（保留資料）")
        waitFor { toast() == "app.apk 更新成功！" }
        assertEquals("2.0", installed("com.example.usb"))
        open("app.apk")
        panel().click("app.apk")
        // The system installer path copies the APK into cacheDir as usb_app.apk and opens it
        // through the FileProvider content URI checked below.
        panel().click("一般安裝（系統安裝程式）")
        var started: Intent? = null
        waitFor { shadowOf(a).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("content://com.selvaza.adbstore.fileprovider/apk/usb_app.apk", started!!.data.toString())
        assertTrue(File(a.cacheDir, "usb_app.apk").readBytes().contentEquals(File(usb, "app.apk").readBytes()))
        // Once the folder is gone, the button opens a panel saying no USB device is found.
        usb.deleteRecursively()
        open("未偵測到 USB 裝置，請確認 USB 已插入")
    }
}
