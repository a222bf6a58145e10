/*
 * Robolectric tests that boot MainActivity, take the WebView it puts first in the content view,
 * and drive it by calling the WebViewClient the shadow recorded, then checking the URL the shadow
 * saw loaded last. A URL stream handler factory, installed once per JVM, replaces every https
 * connection with a fake that records the asked URL and answers with the shared served pair, so
 * the update tests control each download. Helpers build fake requests, errors and the expected
 * offline-asset URL. Tests run idle() before checking loads caused by failures and retries.
 */
package com.dalmero.tv

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * The URL the app is expected to load at launch, also used as the failing request's URL and as the
 * u= value of the offline page.
 */
const val APP = "https://app-host.example/app/tv/"

/** An APK that aapt built, padded past the size gate with one filler entry. */
fun padded(apk: String): ByteArray {
    val out = ByteArrayOutputStream()
    // Level 0 stores entries uncompressed, so the 100 000 zero bytes of filler add about that much
    // to the archive instead of compressing to almost nothing.
    ZipOutputStream(out).use { zip ->
        zip.setLevel(0)
        ZipFile(apk).use { src ->
            for (e in src.entries()) {
                // Only each entry's name and bytes are copied; other entry fields are not carried
                // over.
                zip.putNextEntry(ZipEntry(e.name))
                src.getInputStream(e).copyTo(zip)
            }
        }
        // The filler pushes the archive past the size gate while the copied entries stay readable
        // as before.
        zip.putNextEntry(ZipEntry("filler"))
        zip.write(ByteArray(100_000))
    }
    return out.toByteArray()
}

/** Starts MainActivity as Android does and drives its WebView through the shadow's records. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Kept in the companion so the factory is set only once per JVM, since
     * URL.setURLStreamHandlerFactory throws an Error on a second call.
     */
    companion object {
        /** app-host.example is not reachable here: every https request gets this answer instead. */
        @Volatile var served: Pair<Int, ByteArray> = 404 to ByteArray(0)
        /**
         * URL of the last fake connection that connected; the download test reads it to check the
         * requested address.
         */
        @Volatile var asked: URL? = null

        init {
            // Returning null for other protocols leaves them on the JVM's built-in handlers, so
            // only https is faked.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = object : HttpURLConnection(url) {
                        override fun connect() { asked = url }
                        override fun disconnect() {}
                        override fun usingProxy() = false
                        // Reading the status also counts as connecting, so asked is set even if
                        // the caller never calls connect().
                        override fun getResponseCode() = served.first.also { connect() }
                        // Each call opens a fresh stream over the bytes in served, whatever status
                        // is set.
                        override fun getInputStream() = served.second.inputStream()
                    }
                }
            }
        }
    }

    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var web: WebView
    lateinit var network: NetworkInfo
    /**
     * Getters, so each read sees what the shadow recorded most recently rather than a value
     * captured at setup.
     */
    val client get() = shadowOf(web).webViewClient
    val loaded get() = shadowOf(web).lastLoadedUrl
    val connectivity get() = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before
    fun start() {
        // setup() runs create, start, resume and visible, so the launch load has happened before
        // any test body runs.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Saved so online(true) can restore the same network after online(false) cleared it; the
        // !! expects an active network at startup.
        network = connectivity.activeNetworkInfo!!
        // Relies on the WebView being the first child of the content view.
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // From here on each load reports its page start, as a real WebView does.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null active network is how the tests make the activity see no connection.
     */
    fun online(up: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (up) network else null)

    /**
     * Minimal GET request in which only the URL and the main-frame flag vary.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun navigate(url: String) = client.shouldOverrideUrlLoading(web, request(url))

    /**
     * Simulates a DNS failure; its description becomes the d= detail of the offline page.
     */
    fun netError(mainFrame: Boolean = true) = client.onReceivedError(web, request(APP, mainFrame), object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    /**
     * Exact offline-page URL the activity must load: k is the failure kind, d the detail, u the
     * app URL, values URL-encoded. For example offline("http", "400") gives
     * ...?k=http&d=400&u=https%3A%2F%2Fapp-host.example%2Fapp%2Ftv%2F.
     */
    fun offline(kind: String, detail: String) =
        "file:///android_asset/offline.html?k=$kind&d=${Uri.encode(detail)}&u=${Uri.encode(APP)}"

    @Test
    fun launchLoadsAppFullScreen() {
        println("MainActivity loaded $loaded")
        assertEquals(APP, loaded)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.layoutParams.width)
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" DalmeroTV/3.0.3"))
        assertTrue(shadowOf(web).getJavascriptInterface("DalmeroTvNative") is MainActivity.Bridge)
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
        // Reloading while offline must switch the cache mode so a cached copy is preferred over
        // the network.
        online(false)
        activity.load()
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
    }

    @Test
    fun mainFrameFailuresShowOfflinePageOnce() {
        // Neither a sub-frame error nor an HTTP 204 answer may replace the app page.
        netError(mainFrame = false)
        client.onReceivedHttpError(web, request(APP), WebResourceResponse("text/html", "utf-8", 204, "No Content", null, null))
        assertEquals(APP, loaded)

        netError()
        idle()
        assertEquals(offline("net", "net::ERR_NAME_NOT_RESOLVED"), loaded)
        // The offline page is showing: a later failure does not load it over itself.
        client.onReceivedHttpError(web, request(APP), WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
        assertEquals(offline("net", "net::ERR_NAME_NOT_RESOLVED"), loaded)

        // load() returns to the app and ends the offline state, so the next HTTP 400 shows the
        // page again with kind http and the status as detail.
        activity.load()
        idle()
        client.onReceivedHttpError(web, request(APP), WebResourceResponse("text/html", "utf-8", 400, "Bad Request", null, null))
        assertEquals(offline("http", "400"), loaded)

        activity.load()
        idle()
        // The handler only records cancel(); the activity must cancel the SSL error and show the
        // offline page with kind ssl.
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        @Suppress("DEPRECATION")
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_EXPIRED, null as android.net.http.SslCertificate?, APP))
        assertTrue(cancelled)
        // The expected detail is the activity's text for SSL_EXPIRED, compared exactly.
        assertEquals(offline("ssl", "الشهادة منتهية (أو تاريخ التلفاز متقدّم)"), loaded)
    }

    @Test
    fun navigationStaysOnAppAndAssets() {
        // false lets the WebView load the URL: app URLs and bundled assets stay in the view, while
        // another host is consumed and nothing new is loaded.
        assertFalse(navigate("https://app-host.example/app/tv/#/home"))
        assertFalse(navigate("file:///android_asset/offline.html"))
        assertTrue(navigate("https://elsewhere.example/"))
        assertEquals(APP, loaded)
    }

    @Test
    fun exitCommandFinishesAndUnknownCommandIsConsumed() {
        // The custom scheme is consumed even for an unknown command; only exit finishes the
        // activity.
        assertTrue(navigate("awaab-tv://reboot"))
        assertFalse(activity.isFinishing)
        assertTrue(navigate("awaab-tv://exit"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backAsksThePageAndFinishesUnlessHandled() {
        activity.onBackPressed()
        // Back evaluates this script and its callback gets the JSON result: "true" keeps the
        // activity open, "null" finishes it.
        assertEquals("Boolean(window.AwaabTV && AwaabTV.back && AwaabTV.back())", shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnOfflinePageFinishesWithoutAskingThePage() {
        netError()
        idle()
        activity.onBackPressed()
        // No script is evaluated at all while the offline page shows.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rendererCrashRecreatesActivity() {
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells WebView the crash was handled; after the looper runs, the
        // controller holds a new activity and the old one is destroyed.
        assertTrue(client.onRenderProcessGone(web, gone))
        idle()
        assertNotSame(activity, controller.get())
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun resumeRetriesOnlyWithNetworkAndDestroyRemovesBridge() {
        netError()
        idle()
        online(false)
        // Resuming without a network keeps the offline page; with one, it loads the app again.
        controller.pause().resume()
        assertTrue(loaded.startsWith("file:///android_asset/offline.html"))
        online(true)
        controller.pause().resume()
        assertEquals(APP, loaded)
        // Full teardown must remove the bridge and destroy the WebView.
        controller.pause().stop().destroy()
        assertNull(shadowOf(web).getJavascriptInterface("DalmeroTvNative"))
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test
    fun offlinePageShipsWithTheApp() {
        netError()
        idle()
        val page = activity.assets.open(Uri.parse(loaded).path!!.removePrefix("/android_asset/"))
            .bufferedReader().readText()
        assertTrue(page.contains("DalmeroTvNative.retry()"))
    }

    @Test
    fun retryReloadsAppOnlyWithNetwork() {
        netError()
        idle()
        // Calls the bridge directly, as the offline page's script would.
        val bridge = shadowOf(web).getJavascriptInterface("DalmeroTvNative") as MainActivity.Bridge
        online(false)
        bridge.retry()
        idle()
        assertTrue(loaded.startsWith("file:///android_asset/offline.html"))
        online(true)
        bridge.retry()
        idle()
        assertEquals(APP, loaded)
    }

    /** Runs the main looper, where the update worker posts its results, until done() holds. */
    fun awaitUpdate(done: () -> Boolean) {
        // The update work runs on another thread, so the loop sleeps and idles for up to 10
        // seconds; the final assert fails the test if done() never held.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(done())
    }

    /**
     * The update command must be consumed like the other awaab-tv commands.
     */
    fun update(version: String) = assertTrue(navigate("awaab-tv://update?version=$version"))

    @Test
    fun updateIgnoresMalformedVersion() {
        // A version that is not plain numbers gives no toast and starts no activity.
        update("3.x")
        idle()
        assertNull(ShadowToast.getLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun updateWithoutInstallPermissionOpensItsSettings() {
        // With installs not allowed for the package, the activity must toast upd_allow and open
        // this package's unknown-sources setting.
        update("3.0.4")
        idle()
        assertEquals(activity.getString(R.string.upd_allow), ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.dalmero.tv", intent.dataString)
    }

    @Test
    fun updateDownloadsNewerApkAndOpensInstaller() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Reads the APK from target/, relative to the test's working directory.
        val apk = padded("target/update.apk")
        served = 200 to apk
        update("3.0.4")
        awaitUpdate { shadowOf(activity).peekNextStartedActivity() != null }
        // The download comes from the app host's apps path, with the requested version as v.
        assertEquals("https://app-host.example/app/apps/dalmero-tv.apk?v=3.0.4", asked.toString())
        assertEquals(activity.getString(R.string.upd_downloading), ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installer's content URI must yield exactly the bytes that were served.
        assertArrayEquals(apk, activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun updateRejectsSameVersionFailedAndTooSmallDownloads() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Cases: the padded archive from target/resources.ap_ gives upd_invalid, a 404 gives
        // upd_failed, and the unpadded APK, below the size gate, also gives upd_failed.
        for ((answer, message) in listOf(
            (200 to padded("target/resources.ap_")) to R.string.upd_invalid,
            (404 to padded("target/update.apk")) to R.string.upd_failed,
            (200 to File("target/update.apk").readBytes()) to R.string.upd_failed,
        )) {
            served = answer
            val toasts = ShadowToast.shownToastCount()
            update("3.0.4")
            // Each attempt shows two toasts, the downloading notice and then the result, so the
            // wait counts two new ones.
            awaitUpdate { ShadowToast.shownToastCount() == toasts + 2 }
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // No failed attempt may open the installer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
