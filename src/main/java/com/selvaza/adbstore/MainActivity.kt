/*
 * Runs the store's main screen. It fetches a JSON app catalogue and a list of announcement strings
 * over HTTP on IO coroutines, shows the apps in an eight-column grid, and rotates the
 * announcements in a ticker. downloadAndInstallApp streams an APK into cacheDir as <packname>.apk,
 * tracks its percent in downloadProgress, then either installs it at once or offers ADB, update or
 * system-installer installs. Installed apps get a panel to launch, update, reinstall, uninstall or
 * open system details, with shell work passed to adbHelper. A USB flow lists /storage through
 * shell find commands and installs an APK by piping it into pm install.
 */
package com.selvaza.adbstore

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.net.CookieManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var placeholderRecyclerView: RecyclerView
    private lateinit var marqueeTextView: TextView
    private lateinit var dateTextView: TextView
    /**
     * Cleared and refilled by fetchAppList on an IO thread, with one AppInfo per catalogue key
     * except "allnum"; the grid is told to redraw only after the refill completes.
     */
    val appList = mutableListOf<AppInfo>()
    lateinit var adbHelper: AdbHelper

    /**
     * Maps appid to the last reported percent (0–100). An entry is written only while a download
     * with a known length is running, and it is removed when that download ends, whether it
     * succeeded or failed.
     */
    val downloadProgress = mutableMapOf<String, Int>()
    /**
     * Set to the appid when a download coroutine starts and reset to null when a download ends, on
     * either path.
     */
    var downloadingApp: String? = null

    /**
     * Matched in onActivityResult to recognise the return from the unknown-sources settings screen
     * that normalInstallApp opens.
     */
    private val INSTALL_PERMISSION_REQUEST_CODE = 1002
    /**
     * Holds the app whose system install waits on the unknown-sources permission; onActivityResult
     * retries it and then clears it, granted or not.
     */
    private var pendingInstallApp: AppInfo? = null

    /**
     * Only logs the action. It is registered in onCreate and unregistered in onDestroy, and those
     * two calls must stay paired.
     */
    private val usbMountReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("MainActivity", "USB media event: ${intent?.action}")
        }
    }

    // A single OkHttpClient instance to handle all requests
    private val cookieJar: JavaNetCookieJar = JavaNetCookieJar(CookieManager())
    /**
     * Built on first use. Every call through it shares cookieJar, so cookies stored from the
     * catalogue response are offered on later APK downloads to matching hosts. The interceptor
     * replaces the User-Agent header on each request with customUserAgent, which is read again
     * every time.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", customUserAgent)
                    .build()
            )
        })
        .build()
    }

    /**
     * Bound to the main looper, so marqueeRunnable always runs on the UI thread, where it may
     * touch marqueeTextView.
     */
    private val marqueeHandler = Handler(Looper.getMainLooper())
    /**
     * Created only by setupMarqueeUpdater, after a non-empty message list arrives; onPause and
     * onResume check isInitialized before using it.
     */
    private lateinit var marqueeRunnable: Runnable
    private val marqueeMessages = mutableListOf<String>()
    /**
     * Index of the next message to show. It wraps modulo marqueeMessages.size, so with 3 messages
     * it cycles 0, 1, 2, 0.
     */
    private var currentMarqueeIndex = 0

    // 根目錄下不列出的系統目錄
    private val usbSystemDirs = setOf("emulated", "self", "var")
    // 任何層級都不列出的目錄
    private val usbHiddenDirs = setOf("LOST.DIR", "Android", "System Volume Information")

    // Android 14+ needs this flag to install APKs with a low targetSdk
    private val bypassFlag: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) "--bypass-low-target-sdk-block " else ""

    // 自訂 User-Agent
    internal val customUserAgent: String
        get() {
            // Mimics the platform's default Dalvik agent format. An absent release, model or build
            // id becomes "Unknown".
            val androidVersion = Build.VERSION.RELEASE ?: "Unknown"
            // Semicolons are removed so model and build id cannot add fields to the parenthesised
            // list; a model "X;Y" becomes "XY".
            val model = Build.MODEL?.replace(";", "") ?: "Unknown"
            val buildId = Build.ID?.replace(";", "") ?: "Unknown"
            return "Dalvik/2.1.0 (Linux; U; Android $androidVersion; $model Build/$buildId)"
        }

    /**
     * Binds views and adapters before starting the two fetches. This order matters because the
     * fetch callbacks call recyclerView.adapter and marqueeTextView when they finish.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        recyclerView = findViewById(R.id.app_grid)
        placeholderRecyclerView = findViewById(R.id.placeholder_grid)
        marqueeTextView = findViewById(R.id.marquee_text)
        dateTextView = findViewById(R.id.date_text)
        // Created before any install path can run, since every shell install, uninstall and USB
        // listing goes through it.
        adbHelper = AdbHelper(this)
        // The real grid and the placeholder grid get the same eight-column layout and the same
        // decoration.
        recyclerView.layoutManager = GridLayoutManager(this, 8)
        recyclerView.adapter = AppAdapter(this)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(8, 16, true))

        // Setup placeholder grid
        placeholderRecyclerView.layoutManager = GridLayoutManager(this, 8)
        placeholderRecyclerView.adapter = PlaceholderAdapter()
        placeholderRecyclerView.addItemDecoration(GridSpacingItemDecoration(8, 16, true))

        // 設定頂部 USB 安裝按鈕
        val usbInstallBtn = findViewById<View>(R.id.btn_usb_install)
        // Gives the top USB button its focus visuals; the button is reached with focus navigation
        // rather than touch.
        topIconFocus(usbInstallBtn)
        usbInstallBtn.setOnClickListener { onUsbInstallClicked() }

        // 註冊 USB 掛載廣播
        val filter = IntentFilter().apply {
            addAction("android.intent.action.MEDIA_MOUNTED")
            addAction("android.intent.action.MEDIA_EJECT")
            addAction("android.intent.action.MEDIA_REMOVED")
            // Media broadcasts carry a file: data URI. A filter with no data scheme would not
            // match them, so the receiver would never fire.
            addDataScheme("file")
        }
        registerReceiver(usbMountReceiver, filter)

        // Both fetches return immediately and finish on IO coroutines; setupDate fills in the date
        // right away.
        fetchAppList()
        fetchMarqueeMessage()
        setupDate()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(usbMountReceiver)
    }

    /**
     * Restarts the ticker if messages are loaded. Removing the runnable before posting it keeps a
     * single ten-second chain even when setupMarqueeUpdater already posted one while paused. It
     * also redraws the grid so install-state changes made in another app show up, without fetching
     * the catalogue again.
     */
    override fun onResume() {
        super.onResume()
        // 公告可能已到、跑馬燈卻還沒建立（同 onPause）
        // 暫停中載入的公告已啟動輪播，先移除以免重複
        if (marqueeMessages.isNotEmpty() && ::marqueeRunnable.isInitialized) {
            marqueeHandler.removeCallbacks(marqueeRunnable)
            marqueeHandler.post(marqueeRunnable)
        }
        // 僅刷新畫面，不重新抓資料
        recyclerView.adapter?.notifyDataSetChanged()
        // USB 按鈕保持可見
        findViewById<View>(R.id.btn_usb_install).visibility = View.VISIBLE
    }

    /**
     * Stops the ticker's self-reposting chain so it does not run while the activity is hidden;
     * onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        // 跑馬燈可能尚未建立（公告還沒載入或載入失敗）
        if (::marqueeRunnable.isInitialized) {
            marqueeHandler.removeCallbacks(marqueeRunnable)
        }
        (recyclerView.adapter as? AppAdapter)?.look?.pause(true)
    }

    /**
     * Adds focus feedback to a view. A light oval background fades in over 120 ms, an ImageView's
     * tint switches from white to dark, and the view animates to full opacity and 1.18× scale over
     * 140 ms. Focused padding is round(6.5 × density) on all four sides; at density 2.0 that is 13
     * px. Unfocused padding is the view's left padding when this method runs, and it is also
     * applied to all four sides.
     */
    private fun topIconFocus(v: View) {
        val density = resources.displayMetrics.density
        val normalPadding = v.paddingLeft
        val focusedPadding = Math.round(6.5f * density)

        val focusedDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFFF0F3F7.toInt())
        }

        val selector = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focusedDrawable)
            addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
            setEnterFadeDuration(120)
            setExitFadeDuration(120)
        }
        v.background = selector

        // 焦點時圖示變深色
        (v as? ImageView)?.imageTintList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf()
            ),
            intArrayOf(
                0xFF12161C.toInt(),
                Color.WHITE
            )
        )

        // Starts at the same alpha the unfocused animation returns to, so the first focus change
        // animates from a consistent state.
        v.alpha = 0.65f
        v.setOnFocusChangeListener { view, hasFocus ->
            val p = if (hasFocus) focusedPadding else normalPadding
            view.setPadding(p, p, p, p)
            view.animate()
                .alpha(if (hasFocus) 1f else 0.65f)
                .scaleX(if (hasFocus) 1.18f else 1.0f)
                .scaleY(if (hasFocus) 1.18f else 1.0f)
                .setDuration(140)
                .start()
        }
    }

    /**
     * Formats the date once, at creation, with the Traditional Chinese locale, showing year,
     * month, day and weekday name.
     */
    private fun setupDate() {
        val sdf = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.TRADITIONAL_CHINESE)
        dateTextView.text = sdf.format(Date())
    }

    /**
     * Expects a JSON object with a "messages" array of strings. A non-2xx response and any thrown
     * error (network, non-JSON body, missing key) each put a different fixed text in the ticker. A
     * successful but empty array leaves the ticker untouched and creates no runnable.
     */
    private fun fetchMarqueeMessage() {
        val marqueeUrl = "http://appstore.example/storemsn.php"
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Uses a fresh client without the shared cookie jar
                val request = Request.Builder().url(marqueeUrl).build()
                // Because this separate client is used, the customUserAgent interceptor does not
                // apply to this request either.
                OkHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.string()?.let { responseBody ->
                            val jsonObject = JSONObject(responseBody)
                            val messagesJsonArray = jsonObject.getJSONArray("messages")
                            // The list is refilled on the IO thread, and the runnable that reads
                            // it is created afterwards on the main thread.
                            marqueeMessages.clear()
                            for (i in 0 until messagesJsonArray.length()) {
                                marqueeMessages.add(messagesJsonArray.getString(i))
                            }
                            if (marqueeMessages.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    setupMarqueeUpdater()
                                }
                            }
                        }
                    } else {
                        Log.e("MainActivity", "Failed to fetch marquee message: ${response.code}")
                        withContext(Dispatchers.Main) {
                            marqueeTextView.text = "無法取得公告資訊"
                            // Setting isSelected is what makes a TextView with marquee ellipsizing
                            // scroll, so the fallback text scrolls as well.
                            marqueeTextView.isSelected = true
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error fetching marquee message", e)
                withContext(Dispatchers.Main) {
                    marqueeTextView.text = "取得公告時發生錯誤"
                    marqueeTextView.isSelected = true
                }
            }
        }
    }

    /**
     * Resets to the first message and posts the runnable immediately, so text appears without a
     * ten-second wait. Each run shows the current message, advances the index modulo the list
     * size, and reposts itself.
     */
    internal fun setupMarqueeUpdater() {
        currentMarqueeIndex = 0
        marqueeRunnable = Runnable {
            if (marqueeMessages.isNotEmpty()) {
                marqueeTextView.text = marqueeMessages[currentMarqueeIndex]
                marqueeTextView.isSelected = true
                currentMarqueeIndex = (currentMarqueeIndex + 1) % marqueeMessages.size
            }
            // The repost happens even when the list is empty, so the chain keeps going until
            // onPause removes it.
            marqueeHandler.postDelayed(marqueeRunnable, 10000)
        }
        marqueeHandler.post(marqueeRunnable)
    }

    /**
     * Expects a JSON object in which every key except "allnum" maps to an app object. Each app
     * object must have appid, packname, appico, downurl and apptitle, passed to AppInfo in that
     * order. A missing field throws and goes to the catch, which only shows an error toast; a
     * non-2xx response shows a different toast.
     */
    private fun fetchAppList() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("http://appstore.example/sei.php")
                    .build()

                // 使用已攜帶 Cookie 的客戶端
                okHttpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.string()?.let { responseBody ->
                            val jsonObject = JSONObject(responseBody)
                            appList.clear()
                            jsonObject.keys().forEach { key ->
                                if (key == "allnum") return@forEach
                                val appObject = jsonObject.getJSONObject(key)
                                appList.add(
                                    AppInfo(
                                        appObject.getString("appid"),
                                        appObject.getString("packname"),
                                        appObject.getString("appico"),
                                        appObject.getString("downurl"),
                                        appObject.getString("apptitle")
                                    )
                                )
                            }
                            // After the redraw, the grid takes focus. Focusing item 0 is posted
                            // because its view holder exists only after the layout pass that
                            // notifyDataSetChanged schedules, so an immediate lookup would return
                            // null.
                            withContext(Dispatchers.Main) {
                                recyclerView.adapter?.notifyDataSetChanged()
                                recyclerView.requestFocus()
                                recyclerView.post {
                                    recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                                }
                            }
                        }
                    } else {
                        Log.e("MainActivity", "HTTP Error: ${response.code} ${response.message}")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "無法取得應用程式列表", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error fetching app list", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "取得應用程式列表時發生錯誤", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Scans the installed packages for an exact name match. It returns that same name, for example
     * "com.a.b" for "com.a.b", or null when the package is absent from the list.
     */
    fun getInstalledPackageName(expectedPackName: String): String? {
        val packages = packageManager.getInstalledPackages(0)
        for (pkg in packages) {
            if (pkg.packageName == expectedPackName) {
                return pkg.packageName
            }
        }
        return null
    }

    /**
     * Builds the panel for an installed app. isSystemApp has three states: false shows update,
     * reinstall and uninstall; true shows a note that these are unavailable; null, when the lookup
     * failed, shows neither. Launch and app info are always offered. The version lookup swallows
     * any error, and the hero subtitle includes the version only when it is non-empty.
     */
    fun showInstalledAppOptionsDialog(app: AppInfo, installedPackageName: String) {
        var isSystemApp: Boolean? = null
        var versionName: String? = null
        try {
            val flags = packageManager.getApplicationInfo(installedPackageName, 0).flags
            isSystemApp = (flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            // leave isSystemApp null -> action rows hidden
        }
        try {
            versionName = packageManager.getPackageInfo(installedPackageName, 0).versionName
        } catch (e: Exception) {
            // ignore
        }

        val panel = SettingsPanel(this, getString(R.string.app_name)).size(0.34f, 0.62f)
        panel.hint("上下 選擇　·　OK 確定　·　返回 關閉")
        panel.open(app.apptitle) { p ->
            p.hero(app.apptitle, if (versionName.isNullOrEmpty()) "已安裝" else "已安裝　·　v$versionName")

            // Launch — always available
            p.action(R.drawable.ic_set_play, getString(R.string.action_launch), null) {
                p.dismiss()
                // Tries the normal launcher intent first and falls back to the leanback launcher
                // intent, which is the only entry point of TV-only apps.
                var launchIntent: Intent? = packageManager.getLaunchIntentForPackage(installedPackageName)
                if (launchIntent == null) {
                    launchIntent = packageManager.getLeanbackLaunchIntentForPackage(installedPackageName)
                }
                if (launchIntent != null) {
                    try {
                        startActivity(launchIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, getString(R.string.action_cannot_launch), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, getString(R.string.action_cannot_launch), Toast.LENGTH_SHORT).show()
                }
            }

            // This is compared with false instead of using !isSystemApp, because null means
            // unknown and must hide these rows.
            if (isSystemApp == false) {
                p.action(R.drawable.ic_set_download, getString(R.string.action_update_install), { "保留資料，覆蓋成最新版" }) {
                    p.dismiss()
                    updateInstallAppSilently(app)
                }
                p.action(R.drawable.ic_set_refresh, getString(R.string.action_reinstall), { "先卸載再重新下載安裝" }) {
                    p.dismiss()
                    reinstallAppSilently(app, installedPackageName)
                }
                // Uninstall opens a confirmation sub-page instead of acting at once, because pm
                // uninstall also deletes the app's data; cancel returns with q.back(1).
                p.link(R.drawable.ic_set_delete, getString(R.string.action_uninstall_direct), null) { q ->
                    q.note("確定要卸載「${app.apptitle}」？它的資料會一起刪除。")
                    q.button("卸載", true, {
                        q.dismiss()
                        uninstallDirect(app, installedPackageName)
                    })
                    q.button(getString(R.string.action_cancel), false, {
                        q.back(1)
                    })
                }
            } else if (isSystemApp == true) {
                p.note("系統內建 App，無法更新、重裝或卸載")
            }

            p.action(R.drawable.ic_set_info, getString(R.string.action_apk_info), null) {
                p.dismiss()
                // Opens the system app-details screen, using a package: URI built from the
                // installed name.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", installedPackageName, null)
                intent.data = uri
                startActivity(intent)
            }
        }
    }

    /**
     * Runs pm uninstall through adbHelper, with no -k, so data is removed too. On success the grid
     * is redrawn so the item can show its uninstalled state; on failure the shell output is shown
     * and logged.
     */
    private fun uninstallDirect(app: AppInfo, installedPackageName: String) {
        Toast.makeText(this, "正在卸載 ${app.apptitle}...", Toast.LENGTH_SHORT).show()
        adbHelper.executeCommand("pm uninstall $installedPackageName") { success, output ->
            if (success) {
                Toast.makeText(this, "${app.apptitle} 已卸載", Toast.LENGTH_SHORT).show()
                recyclerView.adapter?.notifyDataSetChanged()
            } else {
                Toast.makeText(this, "卸載失敗: $output", Toast.LENGTH_LONG).show()
                Log.e("MainActivity", "pm uninstall failed: $output")
            }
        }
    }

    /**
     * The download starts only after the uninstall succeeds. autoShellInstall makes the finished
     * download go straight to shellInstallApp, with no choice panel. No ProgressBar is passed, so
     * progress is visible only through downloadProgress and grid redraws.
     */
    private fun reinstallAppSilently(app: AppInfo, installedPackageName: String) {
        Toast.makeText(this, "正在卸載 ${app.apptitle}...", Toast.LENGTH_SHORT).show()
        adbHelper.executeCommand("pm uninstall $installedPackageName") { success, output ->
            if (success) {
                Toast.makeText(this, "已卸載，正在重新下載 ${app.apptitle}...", Toast.LENGTH_SHORT).show()
                recyclerView.adapter?.notifyDataSetChanged()
                downloadAndInstallApp(app, null, autoShellInstall = true)
            } else {
                Toast.makeText(this, "卸載失敗: $output", Toast.LENGTH_LONG).show()
                Log.e("MainActivity", "reinstall uninstall failed: $output")
            }
        }
    }

    /**
     * The download ends in updateInstallApp, which keeps data and allows a downgrade; the old
     * version stays installed until that install replaces it.
     */
    private fun updateInstallAppSilently(app: AppInfo) {
        Toast.makeText(this, "正在重新下載 ${app.apptitle}...", Toast.LENGTH_SHORT).show()
        downloadAndInstallApp(app, null, autoUpdateInstall = true)
    }

    /**
     * Needs the file that downloadAndInstallApp writes, at cacheDir/<packname>.apk; if it is
     * missing, this only logs. On Android 8+ without the unknown-sources permission, it parks the
     * app in pendingInstallApp and opens that settings page for this package, and onActivityResult
     * calls back in.
     */
    fun normalInstallApp(app: AppInfo) {
        val apkFile = File(cacheDir, "${app.packname}.apk")
        if (apkFile.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!packageManager.canRequestPackageInstalls()) {
                    pendingInstallApp = app
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE)
                    return
                }
            }

            // The authority must match a FileProvider declared for this package. The
            // read-permission flag set below lets the system installer open the URI.
            val apkUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", apkFile)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            startActivity(intent)
        } else {
            Log.e("MainActivity", "APK file does not exist at: ${apkFile.absolutePath}")
        }
    }

    /**
     * Reads the global ADB_ENABLED setting, treating an absent value as 0 (off). Every ADB-based
     * path checks this first.
     */
    private fun isUsbDebuggingEnabled(): Boolean {
        return Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }

    /**
     * Copies the cached APK to /data/local/tmp and runs pm install -r on it. cat runs under run-as
     * with this app's identity so it can read the private cache file, while the > redirect is done
     * by the outer shell, which can write to /data/local/tmp. With &&, each step runs only if the
     * previous one succeeded, so a failed install leaves the temp copy. On API 34+, bypassFlag
     * carries its own trailing space, giving "-r --bypass-low-target-sdk-block
     * /data/local/tmp/<packname>.apk"; below that it is empty.
     */
    internal fun shellInstallApp(app: AppInfo) {
        if (!isUsbDebuggingEnabled()) {
            Toast.makeText(this, "請先至開發者選項中開啟「USB 偵錯」", Toast.LENGTH_LONG).show()
            return
        }

        val apkFile = File(cacheDir, "${app.packname}.apk")
        if (!apkFile.exists()) {
            Toast.makeText(this, "APK 檔案不存在，請先下載", Toast.LENGTH_SHORT).show()
            return
        }

        val remoteApkPath = AdbHelper.shPath("/data/local/tmp/${app.packname}.apk")
        val localApkPath = AdbHelper.shPath(apkFile.absolutePath)
        val command = "run-as $packageName cat $localApkPath > $remoteApkPath && pm install -r ${bypassFlag}$remoteApkPath && rm $remoteApkPath"

        Toast.makeText(this, "正在ADB安裝...", Toast.LENGTH_SHORT).show()
        Log.d("MainActivity", "Executing shell command: $command")

        // Success deletes the cached APK and redraws the grid. On failure the file is kept, so
        // normal install or a retry can still use it.
        adbHelper.executeCommand(command) { success, output ->
            if (success) {
                Toast.makeText(this, "${app.apptitle} 安裝成功！", Toast.LENGTH_SHORT).show()
                recyclerView.adapter?.notifyDataSetChanged()
                if (apkFile.exists()) {
                    apkFile.delete()
                }
            } else {
                Toast.makeText(this, "安裝失敗: $output", Toast.LENGTH_LONG).show()
                Log.e("MainActivity", "Shell command execution failed. Full output: $output")
            }
        }
    }

    // 更新安裝：加 -d 允許降版覆蓋，保留應用資料
    internal fun updateInstallApp(app: AppInfo) {
        if (!isUsbDebuggingEnabled()) {
            Toast.makeText(this, "請先至開發者選項中開啟「USB 偵錯」", Toast.LENGTH_LONG).show()
            return
        }

        val apkFile = File(cacheDir, "${app.packname}.apk")
        if (!apkFile.exists()) {
            Toast.makeText(this, "APK 檔案不存在，請先下載", Toast.LENGTH_SHORT).show()
            return
        }

        // Same pipeline as shellInstallApp except for -d and the messages. Both commands use the
        // same temp path for the cat target and the rm, so any change must be made in both places.
        val remoteApkPath = AdbHelper.shPath("/data/local/tmp/${app.packname}.apk")
        val localApkPath = AdbHelper.shPath(apkFile.absolutePath)
        // -r: replace, -d: allow version downgrade
        val command = "run-as $packageName cat $localApkPath > $remoteApkPath && pm install -r -d ${bypassFlag}$remoteApkPath && rm $remoteApkPath"

        Toast.makeText(this, "正在更新安裝...", Toast.LENGTH_SHORT).show()
        Log.d("MainActivity", "Executing update install command: $command")

        adbHelper.executeCommand(command) { success, output ->
            if (success) {
                Toast.makeText(this, "${app.apptitle} 更新成功！", Toast.LENGTH_SHORT).show()
                recyclerView.adapter?.notifyDataSetChanged()
                if (apkFile.exists()) {
                    apkFile.delete()
                }
            } else {
                Toast.makeText(this, "更新失敗: $output", Toast.LENGTH_LONG).show()
                Log.e("MainActivity", "Update install failed. Full output: $output")
            }
        }
    }

    // 安裝方式選擇面板
    internal fun showInstallOptionsDialog(app: AppInfo) {
        // Each option dismisses the panel first and then installs the same
        // cacheDir/<packname>.apk, through shellInstallApp, updateInstallApp or normalInstallApp.
        val panel = SettingsPanel(this, getString(R.string.app_name)).size(0.34f, 0.62f)
        panel.hint("上下 選擇　·　OK 確定　·　返回 關閉")
        panel.open(app.apptitle) { p ->
            p.hero(app.apptitle, "已下載完成，選擇安裝方式")
            p.action(R.drawable.ic_set_download, "ADB 安裝", { "背景靜默安裝，不跳系統畫面" }) {
                p.dismiss()
                shellInstallApp(app)
            }
            p.action(R.drawable.ic_set_refresh, "更新安裝", { "保留資料，允許同版或降版覆蓋" }) {
                p.dismiss()
                updateInstallApp(app)
            }
            p.action(R.drawable.ic_apps, "一般安裝", { "交給系統安裝程式" }) {
                p.dismiss()
                normalInstallApp(app)
            }
        }
    }

    /**
     * Overwrites cacheDir/<packname>.apk in 8 KB reads. The percent is computed with integer
     * division and sent to the main thread only when it rises, so there are at most 101 hops; for
     * 5,000,000 bytes, the first 8,192 give 819,200 / 5,000,000 = 0. When contentLength is -1
     * (unknown), no progress is reported. autoUpdateInstall wins over autoShellInstall, and with
     * neither set the choice panel opens.
     */
    fun downloadAndInstallApp(app: AppInfo, progressBar: ProgressBar?, autoShellInstall: Boolean = false, autoUpdateInstall: Boolean = false) {
        GlobalScope.launch(Dispatchers.IO) {
            downloadingApp = app.appid
            val outputFile = File(cacheDir, "${app.packname}.apk")
            // 使用已攜帶 Cookie 的客戶端
            val request = Request.Builder().url(app.downurl).build()
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx response is turned into an IOException so it shares the catch
                        // block's cleanup and toast.
                        throw IOException("下載失敗，伺服器回應: ${response.code}")
                    }
                    val body = response.body ?: throw IOException("下載失敗，沒有回應內容")
                    val totalBytes = body.contentLength()
                    var downloadedBytes = 0L
                    var lastReportedProgress = -1

                    body.source().use { source ->
                        outputFile.outputStream().use { sink ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            // read returns -1 at end of stream; also stores each count in
                            // bytesRead before it is compared.
                            while (source.read(buffer).also { bytesRead = it } != -1) {
                                sink.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead
                                if (totalBytes > 0) {
                                    // The multiplication is done in Long before toInt, so large
                                    // files do not overflow; 3 GB × 100 still fits.
                                    val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                    if (progress > lastReportedProgress) {
                                        lastReportedProgress = progress
                                        withContext(Dispatchers.Main) {
                                            downloadProgress[app.appid] = progress
                                            progressBar?.progress = progress
                                            progressBar?.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // State is cleared and the grid redrawn before the install starts, so the item
                // stops showing as downloading.
                withContext(Dispatchers.Main) {
                    progressBar?.visibility = View.GONE
                    downloadingApp = null
                    downloadProgress.remove(app.appid)
                    recyclerView.adapter?.notifyDataSetChanged()
                    when {
                        autoUpdateInstall -> updateInstallApp(app)
                        autoShellInstall -> shellInstallApp(app)
                        else -> showInstallOptionsDialog(app)
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "下載應用時出錯", e)
                withContext(Dispatchers.Main) {
                    progressBar?.visibility = View.GONE
                    downloadingApp = null
                    downloadProgress.remove(app.appid)
                    recyclerView.adapter?.notifyDataSetChanged()
                    Toast.makeText(this@MainActivity, "下載失敗: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The settings screen's resultCode is ignored; the permission is read again with
     * canRequestPackageInstalls instead. If it was granted, normalInstallApp runs again and
     * rechecks the file. pendingInstallApp is cleared in every case, so a denied request is
     * dropped.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (packageManager.canRequestPackageInstalls()) {
                    pendingInstallApp?.let { normalInstallApp(it) }
                } else {
                    Log.e("MainActivity", "Install permission denied")
                }
            }
            pendingInstallApp = null
        }
    }

    // ===== USB 安裝 =====

    private fun onUsbInstallClicked() {
        // Refuses to open the browser unless USB debugging is on, because the listing and the ADB
        // installs both run through adbHelper shell commands.
        if (!isUsbDebuggingEnabled()) {
            Toast.makeText(this, "請先至開發者選項中開啟「USB 偵錯」", Toast.LENGTH_LONG).show()
            return
        }
        showUsbFileBrowser()
    }

    /**
     * The root page lists /storage with root set to true, which turns on system-folder filtering
     * and the single-folder descent in listUsbDir.
     */
    private fun showUsbFileBrowser() {
        val panel = SettingsPanel(this, getString(R.string.app_name))
            .size(0.56f, 0.76f)
        panel.hint("方向鍵 選擇　·　OK 開啟／安裝　·　返回 上一層")
        panel.open("USB 安裝") { p -> buildUsbDir(p, "/storage", true) }
    }

    /**
     * Treats p.data() as this page's state. Nothing stored yet starts a listing and stores
     * UsbLoading; UsbLoading shows only the reading note, so a rebuild during loading does not
     * start a second listing; a UsbListing is rendered. The page from p.page() is captured before
     * the asynchronous call, so the result is stored with, and refreshes, the page that asked for
     * it.
     */
    private fun buildUsbDir(p: SettingsPanel, path: String, root: Boolean) {
        val listing = p.data() as? UsbListing
        if (listing == null) {
            if (p.data() != UsbLoading) {
                val page = p.page()
                p.data(page, UsbLoading)
                listUsbDir(path, root) { result ->
                    p.data(page, result)
                    p.refresh(page)
                }
            }
            p.note("讀取中…")
            return
        }

        val dirs = listing.entries.filter { it.isDir }
        val apks = listing.entries.filter { !it.isDir }

        // The "no USB device" text needs listing.path to still be /storage. If the root
        // auto-descended into, say, /storage/X and that folder is empty, the plain empty-folder
        // text shows instead.
        if (dirs.isEmpty() && apks.isEmpty()) {
            p.note(
                when {
                    root && listing.path == "/storage" -> "未偵測到 USB 裝置，請確認 USB 已插入"
                    listing.others > 0 -> "這個資料夾沒有 APK（另有 ${listing.others} 個其他檔案）"
                    else -> "這個資料夾是空的"
                }
            )
            p.action(R.drawable.ic_set_refresh, "重新整理", null) {
                // Clearing the stored data makes the next build start a new listing instead of
                // rendering the old one.
                p.data(p.page(), null); p.refresh()
            }
            return
        }

        p.note(listing.path)

        // Folders come before APKs, and each group keeps listUsbDir's name order. sizeLabels is
        // built from this same list, so grid index i refers to the same entry in both.
        val entries = dirs + apks
        val sizeLabels = entries.map { e ->
            if (e.isDir) "資料夾"
            else sizeText(listing.sizes[e.fullPath] ?: 0L)
        }

        p.section("資料夾 ${dirs.size}　·　APK ${apks.size}")
        p.grid(
            entries.map { if (it.isDir) R.drawable.ic_set_folder else R.drawable.ic_apps }.toIntArray(),
            entries.map { it.name }.toTypedArray(),
            sizeLabels.toTypedArray(),
            4
        ) { i ->
            val e = entries[i]
            // Folders push another buildUsbDir page with root false, so filtering and descent
            // stop. APKs push the install page with the size label already computed.
            if (e.isDir) {
                p.push(e.name) { q -> buildUsbDir(q, e.fullPath, false) }
            } else {
                p.push(e.name) { q -> buildUsbInstall(q, e.fullPath, sizeLabels[i]) }
            }
        }
        if (listing.others > 0) {
            p.note("另有 ${listing.others} 個非 APK 檔案未列出")
        }
    }

    /**
     * path is the folder actually listed, which can be deeper than requested after auto-descent.
     * sizes holds byte counts for APK entries only, keyed by full path. others counts files that
     * are not APKs.
     */
    private class UsbListing(
        val path: String,
        val entries: List<UsbEntry>,
        val sizes: Map<String, Long>,
        val others: Int
    )

    /**
     * Marker stored as page data while a listing is in flight.
     */
    private object UsbLoading

    /**
     * Runs one shell command that prints ---DIRS--- and then subfolder paths, followed by
     * ---FILES--- and one "size|path" line per file from stat. The success flag is ignored and the
     * output is parsed regardless, so a failed command gives an empty listing. If a /storage root
     * listing leaves exactly one entry and it is a folder, that folder is listed instead and its
     * listing goes to done.
     */
    private fun listUsbDir(path: String, root: Boolean, done: (UsbListing) -> Unit) {
        val esc = AdbHelper.shPath(path)
        val cmd = "echo ---DIRS---; find $esc -maxdepth 1 -mindepth 1 -type d 2>/dev/null; echo ---FILES---; find $esc -maxdepth 1 -mindepth 1 -type f -exec stat -c '%s|%n' {} + 2>/dev/null"

        adbHelper.executeCommand(cmd, true) { _, output ->
            // 根目錄過濾 emulated / self / var 等系統目錄
            val filterSystem = (path == "/storage")
            val entries = mutableListOf<UsbEntry>()
            val sizes = HashMap<String, Long>()
            var others = 0
            // 0 means before the first marker, and lines there are skipped. 1 means folder paths,
            // and 2 means stat lines for files.
            var section = 0
            for (raw in output.lines()) {
                val line = raw.trim()
                when {
                    line == "---DIRS---" -> { section = 1; continue }
                    line == "---FILES---" -> { section = 2; continue }
                    line.isEmpty() -> continue
                }
                when (section) {
                    1 -> {
                        // find prints full paths, so the last segment is the display name; a blank
                        // segment is skipped.
                        val name = line.substringAfterLast('/')
                        if (name.isEmpty()) continue
                        if (filterSystem && name in usbSystemDirs) continue
                        if (name in usbHiddenDirs) continue
                        if (name.startsWith(".")) continue
                        entries.add(UsbEntry(name, line, true))
                    }
                    2 -> {
                        // Requiring sep > 0 means the size part is non-empty. For
                        // "2048|/storage/X/a.apk", sep is 4, so full is "/storage/X/a.apk", size
                        // is 2048 and name is "a.apk". A line without '|' keeps the whole line as
                        // the path with size 0.
                        val sep = line.indexOf('|')
                        val full = if (sep > 0) line.substring(sep + 1) else line
                        val size = if (sep > 0) line.substring(0, sep).toLongOrNull() ?: 0L else 0L
                        val name = full.substringAfterLast('/')
                        if (name.isEmpty()) continue
                        // The extension check ignores case, so "A.APK" is listed. Every other file
                        // only increments others.
                        if (name.endsWith(".apk", ignoreCase = true)) {
                            entries.add(UsbEntry(name, full, false))
                            sizes[full] = size
                        } else {
                            others++
                        }
                    }
                }
            }
            // Sorting by lowercase name happens before the split in buildUsbDir, so both folders
            // and APKs come out case-insensitively ordered.
            entries.sortBy { it.name.lowercase() }

            // 根目錄只剩一個資料夾 → 直接往裡走一層
            if (root && filterSystem && entries.size == 1 && entries[0].isDir) {
                listUsbDir(entries[0].fullPath, false, done)
            } else {
                done(UsbListing(path, entries, sizes, others))
            }
        }
    }

    private fun buildUsbInstall(p: SettingsPanel, apkPath: String, size: String) {
        // Shows the size label and the APK's parent folder above the three install routes.
        p.note("$size　·　${apkPath.substringBeforeLast('/')}")
        p.section("安裝方式")
        p.button("ADB 安裝", true, {
            p.dismiss()
            shellInstallFromUsbPath(apkPath)
        })
        p.button("更新安裝（保留資料）", false, {
            p.dismiss()
            updateInstallFromUsbPath(apkPath)
        })
        p.button("一般安裝（系統安裝程式）", false, {
            p.dismiss()
            copyAndNormalInstallFromUsb(apkPath)
        })
        p.button(getString(R.string.action_cancel), false, {
            p.back(1)
        })
    }

    // 檔案大小人類化讀法
    private fun sizeText(bytes: Long): String {
        // A size of 0 or less, as produced by an unparsed stat line, shows as "APK". Otherwise the
        // value is divided by 1024 up to GB and shown whole when it is 10 or more or still in
        // bytes, and with one decimal otherwise. For example, 512 gives "512 B", 1,536 gives "1.5
        // KB" and 15,728,640 gives "15 MB". Locale.US fixes the decimal point.
        if (bytes <= 0) return "APK"
        val units = arrayOf("B", "KB", "MB", "GB")
        var v = bytes.toDouble()
        var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (v >= 10 || i == 0) String.format(Locale.US, "%.0f %s", v, units[i])
        else String.format(Locale.US, "%.1f %s", v, units[i])
    }

    // ADB 靜默安裝 USB 內的 APK（stdin 管線，免 cp 到內部儲存）
    private fun shellInstallFromUsbPath(apkPath: String) {
        val apkName = apkPath.substringAfterLast("/")
        Toast.makeText(this, "正在 ADB 安裝: $apkName...", Toast.LENGTH_SHORT).show()
        Log.d("MainActivity", "USB ADB install: $apkPath")

        // pm install -S reads exactly that many bytes from stdin. The count comes from stat on the
        // same path inside $(), and the escaped \$ keeps Kotlin from interpolating it, so the
        // shell performs the substitution. No copy is made in the cache, so there is nothing to
        // delete afterwards.
        val path = AdbHelper.shPath(apkPath)
        // stdin 管線避開 Scoped Storage；Android 14+ 繞過低 targetSdk 封鎖
        val command = "cat $path | pm install -r ${bypassFlag}-S \$(stat -c %s $path)"

        adbHelper.executeCommand(command) { success, output ->
            if (success) {
                Toast.makeText(this, "$apkName 安裝成功！", Toast.LENGTH_SHORT).show()
                recyclerView.adapter?.notifyDataSetChanged()
            } else {
                Toast.makeText(this, "安裝失敗: $output", Toast.LENGTH_LONG).show()
                Log.e("MainActivity", "USB ADB install failed: $output")
            }
        }
    }

    // 更新安裝：加 -d 允許降版覆蓋，保留應用資料
    private fun updateInstallFromUsbPath(apkPath: String) {
        val apkName = apkPath.substringAfterLast("/")
        Toast.makeText(this, "正在更新安裝: $apkName...", Toast.LENGTH_SHORT).show()
        Log.d("MainActivity", "USB update install: $apkPath")

        // Same stdin pipeline as shellInstallFromUsbPath, with -d added.
        val path = AdbHelper.shPath(apkPath)
        val command = "cat $path | pm install -r -d ${bypassFlag}-S \$(stat -c %s $path)"

        adbHelper.executeCommand(command) { success, output ->
            if (success) {
                Toast.makeText(this, "$apkName 更新成功！", Toast.LENGTH_SHORT).show()
                recyclerView.adapter?.notifyDataSetChanged()
            } else {
                Toast.makeText(this, "更新失敗: $output", Toast.LENGTH_LONG).show()
                Log.e("MainActivity", "USB update install failed: $output")
            }
        }
    }

    // 一般安裝回退：複製到 /data/local/tmp 再交給系統
    private fun copyAndNormalInstallFromUsb(apkPath: String) {
        val apkName = apkPath.substringAfterLast("/")
        val localFile = File(cacheDir, "usb_$apkName")
        Toast.makeText(this, "正在複製 $apkName...", Toast.LENGTH_SHORT).show()

        // The shell copies the file to a fixed temp name and makes it world-readable so this app's
        // process can then open it. COPY_OK is echoed only when both steps succeed.
        val copyCmd = "cp ${AdbHelper.shPath(apkPath)} /data/local/tmp/usb_install.apk && chmod 644 /data/local/tmp/usb_install.apk && echo COPY_OK"

        // Success is judged by the COPY_OK marker in the output, not by the callback's success
        // flag.
        adbHelper.executeCommand(copyCmd, true) { _, output ->
            if (!output.contains("COPY_OK")) {
                Toast.makeText(this, "複製失敗，請改用 ADB 指令安裝", Toast.LENGTH_LONG).show()
                return@executeCommand
            }
            // The file copy runs on an IO coroutine. The resulting cache file is then handed to
            // the system installer through the same FileProvider intent that normalInstallApp
            // builds.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // 從暫存位置複製到 App 快取，再交給系統安裝程式
                    File("/data/local/tmp/usb_install.apk").inputStream().use { input ->
                        localFile.outputStream().use { out -> input.copyTo(out) }
                    }
                    withContext(Dispatchers.Main) {
                        val apkUri = FileProvider.getUriForFile(this@MainActivity, "${packageName}.fileprovider", localFile)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "USB copy install failed", e)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, "複製失敗，請改用 ADB 指令安裝", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
