/*
 * Hosts a web app in a full-screen WebView and switches to a bundled offline asset page when a
 * main-frame load fails through a network error, an HTTP error status or a certificate error.
 * handleUrl decides every navigation: it keeps the WebView on the app's own path and the asset
 * pages, and treats a custom scheme as commands to exit or to self-update. The offlineShown flag
 * links page start, error handling, the back key and resume, so the offline page is never loaded
 * over itself and the app is retried once the network returns. Updates download an APK on a worker
 * thread, check its package name and version code, then post back to the main thread to open the
 * system installer.
 */
package com.dalmero.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Native shell that loads the web app in a full-screen WebView and shows a
 * bundled offline page when the app page cannot be loaded.
 */
class MainActivity : Activity() {
    /**
     * Created in onCreate before any other method touches it, so every later callback assumes it
     * exists.
     */
    private lateinit var web: WebView
    private val ui = Handler(Looper.getMainLooper())
    /**
     * True while the bundled offline page is loading or showing; only the main thread reads and
     * writes it.
     */
    private var offlineShown = false
    @Volatile
    private var updating = false
    /**
     * Also compared exactly against the failing URL on old API levels and passed to the offline
     * page as its u parameter.
     */
    private val appUrl = "https://app-host.example/app/tv/"

    /**
     * Exposed to page JavaScript under the name registered in onCreate, so the offline page can
     * ask for a retry.
     */
    inner class Bridge {
        @JavascriptInterface
        fun retry() {
            // Bridge methods are not called on the main thread, so the WebView work is posted to
            // ui; with no network the call does nothing.
            ui.post { if (isOnline()) load() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        web = WebView(this)
        setContentView(web)
        WebView.setWebContentsDebuggingEnabled(false)
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Media may autoplay without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = false
            setGeolocationEnabled(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Appends the shell's version name to the WebView's default user agent on every
            // request.
            userAgentString = "$userAgentString DalmeroTV/${versionName()}"
            // load() sets this again before each app load, so this first value only covers the
            // time before then.
            cacheMode = if (isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        CookieManager.getInstance().setAcceptCookie(true)
        web.addJavascriptInterface(Bridge(), "DalmeroTvNative")
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url.toString())

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleUrl(url)

            // The flag is set only while the bundled offline page is the one loading.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Any other page start clears the flag, so a later failure can show the offline
                // page again.
                offlineShown = url.startsWith("file:///android_asset/")
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource failures such as images or scripts are ignored; only a failed
                // top-level page triggers the offline page.
                if (!request.isForMainFrame) return
                // The error description is read only on API 23 and newer; older devices pass an
                // empty detail.
                val reason = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error.description?.toString().orEmpty()
                } else ""
                showOffline("net", reason)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                // For example, a 404 on the main page loads the offline page with k=http and
                // d=404; statuses below 400 are left alone.
                if (request.isForMainFrame && response.statusCode >= 400) showOffline("http", response.statusCode.toString())
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Never proceed past a certificate error; show the reason on the offline page.
                handler.cancel()
                // The primary error picks a fixed message that is shown to the user as the detail;
                // codes not listed get a general message.
                val why = when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> "الشهادة لم يبدأ سريانها بعد (غالبًا تاريخ التلفاز خاطئ)"
                    SslError.SSL_EXPIRED -> "الشهادة منتهية (أو تاريخ التلفاز متقدّم)"
                    SslError.SSL_IDMISMATCH -> "اسم الشهادة لا يطابق عنوان الموقع"
                    SslError.SSL_UNTRUSTED -> "جهة الشهادة غير موثوقة على هذا التلفاز (شهادات النظام قديمة، أو سلسلة الشهادة ناقصة على الاستضافة)"
                    SslError.SSL_DATE_INVALID -> "تاريخ الشهادة غير صالح (تحقق من تاريخ التلفاز)"
                    else -> "خطأ عام في الشهادة"
                }
                showOffline("ssl", why)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Reached only on API levels below 23, and only when the failure is for the exact
                // app URL, which keeps it from duplicating the request-based callback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && failingUrl == appUrl) {
                    showOffline("net", description.orEmpty())
                }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Returning true tells the WebView the crash is handled, so the app process
                // survives; recreate then rebuilds the activity with a fresh WebView.
                ui.post { recreate() }
                return true
            }
        }
        hideSystemBars()
        load()
    }

    private fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        // The custom scheme is a command channel: it is always consumed, and unknown hosts are
        // silently ignored.
        if (uri.scheme == "awaab-tv") {
            when (uri.host) {
                "exit" -> finishAndRemoveTask()
                "update" -> startUpdate(uri.getQueryParameter("version").orEmpty())
            }
            return true
        }
        // Returning false lets the WebView load the URL itself, which happens only for the app
        // path and asset pages; any other URL returns true and is not loaded anywhere.
        return !(url.startsWith("https://app-host.example/app/") ||
            url.startsWith("file:///android_asset/"))
    }

    fun load() {
        // Use the cache only when there is no network.
        web.settings.cacheMode = if (isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Cleared before loading so that a failure of this load can show the offline page.
        offlineShown = false
        web.loadUrl(appUrl)
    }

    private fun showOffline(kind: String = "net", detail: String = "") {
        // Avoid re-loading the offline page over itself (e.g. a failed Retry).
        if (offlineShown) return
        offlineShown = true
        // Every value is URL-encoded so spaces, ampersands or non-Latin text in the detail cannot
        // break the query, e.g. showOffline("http", "404") yields k=http&d=404&u=<encoded app
        // URL>.
        web.loadUrl(
            "file:///android_asset/offline.html?k=${Uri.encode(kind)}" +
                "&d=${Uri.encode(detail)}&u=${Uri.encode(appUrl)}"
        )
    }

    private fun isOnline(): Boolean = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetworkInfo
        // No active network gives false; any exception gives true, so the app still tries to load
        // instead of assuming it is offline.
        active != null && active.isConnected
    } catch (e: Exception) {
        true
    }

    private fun hideSystemBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            // Immersive sticky lets a swipe show the bars for a moment without the app losing
            // full-screen mode.
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags can be cleared when the window loses focus, for example behind a dialog, so
        // they are set again each time focus returns.
        if (hasFocus) hideSystemBars()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // On the offline page the back key always exits, without asking the page.
        if (offlineShown) {
            finishAndRemoveTask()
            return
        }
        // The result arrives JSON-encoded, so only the literal string true counts as handled;
        // false, null or a missing AwaabTV object closes the app.
        web.evaluateJavascript("Boolean(window.AwaabTV && AwaabTV.back && AwaabTV.back())") { result ->
            if (result != "true") finishAndRemoveTask()
        }
    }

    fun versionName(): String = try {
        // A fixed fallback string is used when the package info has no version name or cannot be
        // read.
        packageManager.getPackageInfo(packageName, 0).versionName ?: BuildConfig.VERSION_NAME
    } catch (e: Exception) { BuildConfig.VERSION_NAME }

    @Suppress("DEPRECATION")
    private fun versionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    /**
     * Posted to the main thread because the update worker thread calls this too.
     */
    private fun toast(res: Int) = ui.post { Toast.makeText(this, res, Toast.LENGTH_LONG).show() }

    /** Download the shell APK for `version` and hand it to the system installer. */
    private fun startUpdate(version: String) {
        if (updating || !Regex("""\d{1,3}(?:\.\d{1,3}){1,2}""").matches(version)) return
        // Without install permission it opens the unknown-sources settings and stops; the user
        // must trigger the update again after granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            toast(R.string.upd_allow)
            try {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {}
            return
        }
        // Set on the main thread before the worker starts, so a repeated command that arrives
        // meanwhile returns early.
        updating = true
        toast(R.string.upd_downloading)
        kotlin.concurrent.thread {
            var ok = false
            var invalid = false
            try {
                val dir = File(cacheDir, "updates").apply {
                    mkdirs()
                    // Removes files left from an earlier attempt so a stale APK is never
                    // installed.
                    listFiles()?.forEach { it.delete() }
                }
                val part = File(dir, "dalmero-tv.part")
                val apk = File(dir, "dalmero-tv.apk")
                val conn = URL("https://app-host.example/app/apps/dalmero-tv.apk?v=$version")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.instanceFollowRedirects = true
                // The labelled block lets each failed check leave early while still reaching
                // disconnect.
                run download@{
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) return@download
                    conn.inputStream.use { input -> part.outputStream().use { out -> input.copyTo(out) } }
                    // Sanity gates: a plausible size, our own package, and a newer version code.
                    if (part.length() <= 100000L || !part.renameTo(apk)) return@download
                    @Suppress("DEPRECATION")
                    val downloaded = packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
                    @Suppress("DEPRECATION")
                    val current = packageManager.getPackageInfo(packageName, 0)
                    if (downloaded == null || downloaded.packageName != packageName) {
                        invalid = true
                        return@download
                    }
                    // Only a strictly higher version code passes; the same or an older build
                    // counts as invalid, not as a failed download.
                    if (versionCodeOf(downloaded) <= versionCodeOf(current)) {
                        invalid = true
                        return@download
                    }
                    ok = true
                    ui.post { install(apk) }
                }
                conn.disconnect()
            } catch (e: Exception) {
            }
            // A rejected package reports the invalid message, while any other failure, including a
            // thrown exception, reports the general failure message.
            if (!ok) toast(if (invalid) R.string.upd_invalid else R.string.upd_failed)
            // Cleared on every path once the thread ends, even after an exception, so a later
            // update can start.
            updating = false
        }
    }

    private fun install(apk: File) {
        try {
            // The file is shared through a content URI under the package's updates authority, and
            // the read grant lets the installer open it.
            val uri = androidx.core.content.FileProvider
                .getUriForFile(this, "${packageName}.updates", apk)
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            toast(R.string.upd_failed)
        }
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // resumeTimers resumes JavaScript timers for all WebViews in the process.
        web.resumeTimers()
        // Came back to a dead page: retry automatically once the network is back.
        if (offlineShown && isOnline()) load()
    }
    override fun onPause() {
        // Keep JavaScript timers running while in the background.
        web.resumeTimers()
        super.onPause()
    }
    override fun onDestroy() {
        // The bridge is removed before destroy so no page script can reach the activity while it
        // is being torn down.
        web.removeJavascriptInterface("DalmeroTvNative")
        web.destroy()
        super.onDestroy()
    }
}
