/*
 * Tests the per-app options panel and the system installer path. up() serves three apps and
 * registers two of them at version 2.0 in the shadow PackageManager: the player as a normal app
 * and the settings app with FLAG_SYSTEM. The weather app stays uninstalled. Card indexes 0, 1 and
 * 2 follow catalog order, because up() waits until all three cards show. options() clicks a card
 * and returns the newest panel, and started() waits for the next activity the MainActivity starts.
 */
package com.selvaza.adbstore

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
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
import stubs.AdbDaemon
import stubs.StoreServer

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var adbd: AdbDaemon
    private lateinit var server: StoreServer
    private lateinit var a: MainActivity
    /**
     * A getter, so each use reads the shadow of the current application's PackageManager.
     */
    private val pm get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    @Before fun up() {
        adbd = AdbDaemon(tmp.newFolder("adbd").toPath())
        Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ADB_ENABLED, 1)
        server = store(tmp.newFolder(), listOf("影音播放器" to "com.example.player", "天氣預報" to "com.example.weather",
            "系統設定" to "com.example.settings"), listOf("hi"))
        for ((name, flags) in listOf("com.example.player" to 0, "com.example.settings" to ApplicationInfo.FLAG_SYSTEM)) {
            pm.installPackage(PackageInfo().apply {
                // Version 2 is above the served APKs, which store() builds at version 1. A
                // reinstall or update therefore shows up as v1.0.
                packageName = name; versionName = "2.0"; longVersionCode = 2
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
            })
        }
        a = start()
        waitFor { a.cards().size == 3 }
    }

    @After fun down() {
        adbd.close()
        server.close()
    }

    private fun options(card: Int): SettingsPanel {
        a.cards()[card].performClick()
        return panel()
    }

    private fun started(): Intent {
        var i: Intent? = null
        waitFor { shadowOf(a).nextStartedActivity?.also { i = it } != null }
        return i!!
    }

    @Test
    fun installedAppOptions() {
        var p = options(0)
        assertTrue(p.texts().containsAll(listOf("影音播放器", "已安裝　·　v2.0", "啟動", "更新安裝", "重新安裝", "卸載", "應用程式資訊")))
        // With no activity to launch, the click closes the panel and only shows a toast.
        p.click("啟動")
        assertFalse(p.isShowing)
        assertEquals("無法啟動這個應用程式", toast())
        val tv = ComponentName("com.example.player", "com.example.player.Tv")
        // An activity with a LEANBACK_LAUNCHER filter is what Launch then starts.
        pm.addActivityIfNotPresent(tv)
        pm.addIntentFilterForActivity(tv, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        options(0).click("啟動")
        assertEquals(tv, started().component)
        // App info opens the system details page for the package through a package: URI.
        options(0).click("應用程式資訊")
        started().let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.example.player", it.data.toString())
        }
        // Reinstall uninstalls, downloads again and installs through ADB.
        options(0).click("重新安裝")
        waitFor { toast() == "影音播放器 安裝成功！" }
        waitFor { a.cards()[0].badged() }
        assertTrue("已安裝　·　v1.0" in options(0).texts())
        // Update install downloads again and replaces.
        panel().click("更新安裝")
        waitFor { toast() == "影音播放器 更新成功！" }
        assertEquals("1.0", installed("com.example.player"))
        // Uninstall asks first; cancel goes back one page.
        p = options(0)
        p.click("卸載")
        // The confirm page puts the breadcrumb first, then its title and the warning.
        assertEquals(listOf("ADB 商店  ›  影音播放器", "卸載", "確定要卸載「影音播放器」？它的資料會一起刪除。"), p.texts().take(3))
        // Cancel pops back to the app's page, whose second text is the app's title.
        p.click("取消")
        assertEquals("影音播放器", p.texts()[1])
        p.click("卸載")
        // This second click hits the confirm button on the confirm page, not the row.
        p.click("卸載")
        waitFor { toast() == "影音播放器 已卸載" }
        assertEquals(null, installed("com.example.player"))
        waitFor { !a.cards()[0].badged() }
        // A system app keeps launch and app info only.
        p = options(2)
        assertTrue("系統內建 App，無法更新、重裝或卸載" in p.texts())
        assertTrue(p.texts().none { it in listOf("更新安裝", "重新安裝", "卸載") })
    }

    @Test
    fun systemInstaller() {
        // Card 1 is not installed, so the click downloads first and then opens the options.
        a.cards()[1].performClick()
        waitFor { "一般安裝" in panelTexts() }
        panel().click("一般安裝")
        // The app cannot yet request package installs, so it first asks for the unknown-sources
        // permission for its own package with startActivityForResult.
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals("package:com.selvaza.adbstore", ask.intent.data.toString())
        pm.setCanRequestPackageInstalls(true)
        // Once installs are allowed and the result comes back OK, the app goes on to open the APK.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.selvaza.adbstore.fileprovider/apk/com.example.weather.apk", view.data.toString())
        assertEquals("application/vnd.android.package-archive", view.type)
        // The read grant lets the installer open the content URI.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(a.cacheDir, "com.example.weather.apk").exists())
    }
}
