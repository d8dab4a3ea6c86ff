package com.selvaza.adbstore

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StoreServer
import stubs.TvHost

/** Runs the main looper until done holds, for at most 10 s, as the start command does. */
fun waitFor(done: () -> Boolean) = TvHost.waitFor(done)

/** Moves the main looper's clock on, running what falls due. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** An APK that aapt builds, as the store and the USB drive hold them. */
fun apk(file: File, pkg: String, version: Int = 1): File {
    val dir = kotlin.io.path.createTempDirectory("apk").toFile()
    File(dir, "AndroidManifest.xml").writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
           android:versionCode="$version" android:versionName="$version.0"><application/></manifest>""")
    val p = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.path).inheritIO().start()
    check(p.waitFor() == 0) { "aapt failed" }
    return file
}

/**
 * A store folder served on this machine through the proxy setting; each app is title to package
 * with its APK (named after the package's last part) and icon, copied from the sample store.
 */
fun store(dir: File, apps: List<Pair<String, String>>?, messages: List<String>?, version: Int = 1): StoreServer {
    dir.mkdirs()
    apps?.let {
        File(dir, "apps.txt").writeText(it.joinToString("\n") { (title, pkg) ->
            val name = pkg.substringAfterLast('.')
            apk(File(dir, "$name.apk"), pkg, version)
            File("stubs/store/player.png").copyTo(File(dir, "$name.png"), true)
            "$title|$pkg|$name.apk|$name.png"
        })
    }
    messages?.let { File(dir, "messages.txt").writeText(it.joinToString("\n")) }
    return StoreServer(dir.toPath(), 0).useAsProxy()
}

fun launch(): ActivityController<MainActivity> {
    // Each test has its own data folder, but one sandbox runs them all: FileProvider's cached roots
    // would still name the folder of the test that first asked.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun start(): MainActivity = launch().get()

fun MainActivity.cards(): List<View> {
    val grid = findViewById<RecyclerView>(R.id.app_grid)
    return (0 until grid.childCount).map { grid.getChildAt(it) }
}

/** Whether the card shows the installed badge. */
fun View.badged() = findViewById<View>(R.id.installed_icon).isShown

/** The versionName that the app's PackageManager gives pkg; null while it isn't installed. */
fun installed(pkg: String): String? =
    runCatching { RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0).versionName }.getOrNull()

fun panel(): SettingsPanel = ShadowDialog.getLatestDialog() as SettingsPanel

fun View.texts(): List<String> = when (this) {
    is TextView -> if (isShown) listOf(text.toString()) else emptyList()
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun SettingsPanel.texts(): List<String> = window!!.decorView.texts()

/** What the panel on screen shows; nothing while none is. */
fun panelTexts(): List<String> = runCatching { panel().takeIf { it.isShowing }?.texts() }.getOrNull() ?: emptyList()

/** Clicks the row, button or cell that shows text (a title or note with it is not clickable). */
fun SettingsPanel.click(text: String) {
    fun clickable(v: View?): View? = if (v == null || v.isClickable) v else clickable(v.parent as? View)
    fun find(v: View): View? = when {
        v is TextView && v.isShown && v.text.toString() == text -> clickable(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    (find(window!!.decorView) ?: throw AssertionError("no \"$text\" to click in ${texts()}")).performClick()
}
