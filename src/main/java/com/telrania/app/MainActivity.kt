/*
 * Hosts a full-screen WebView that shows the web app, laid out edge to edge under transparent
 * system bars. Two views are pinned to the top and bottom behind it. onCreate builds the view
 * tree, configures the WebView and attaches its clients. It then restores saved state or loads a
 * start page, and schedules notification work and a delayed task. Lifecycle callbacks pause and
 * resume the WebView and keep XooxApp.isInForeground in step. File chooser and permission results
 * come back through the pending callback fields and are handed to the WebView or to the page as
 * JavaScript.
 */
package com.telrania.app

import app.notify.NotificationHelper
import notify.NotifyScheduler

import R.AppWebClient
import R.CompatUtils
import R.DownloadHandler
import R.ExitCallback
import R.InsetsCompat
import R.InsetsListener
import R.JsResolver
import R.LayoutCompat
import R.LinkLongClickListener
import R.MainTask
import R.MainThreadExecutor
import R.NativeBridge
import R.StaleNotifier
import R.WebCache
import R.WebChromeHandler

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import org.json.JSONObject

class MainActivity : Activity() {

    lateinit var web: WebView
    lateinit var root: FrameLayout
    lateinit var topBg: View
    lateinit var bottomBg: View
    /**
     * A value of 0 hands the work to CompatUtils.setSystemGestureExclusion. Any other value makes
     * updateGestureExclusion compute its own two edge rectangles.
     */
    var gestureExclusionMode = 0

    /**
     * onActivityResult for request 11 delivers the chosen URIs to this callback once, then clears
     * it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Held while the request 13 dialog is open. onRequestPermissionsResult either grants audio
     * capture or denies, then drops it.
     */
    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Id echoed back to the page through dispatchPermissionResult when request 12 completes.
     */
    var pendingRequestId: Int = 0
    @JvmField var timestamp: Long = 0L
    /**
     * Main-looper handler that runs the delayed MainTask and the posted JsResolver results.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val permissionCallbackHandler = MainThreadExecutor(this)
    var topColor: Int = Color.parseColor("#0B1120")
    var bottomColor: Int = Color.parseColor("#0B1120")
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var appHost: String? = "webapp.example"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Transparent bars, together with the layout settings below, let content draw beneath the
        // system bars.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) CompatUtils.disableNavBarContrast(window)
        if (Build.VERSION.SDK_INT >= 28) LayoutCompat.setShortEdgeCutout(window.attributes)
        // API 30 and above use the decor-fit switch. Older versions get the same edge-to-edge
        // layout from the deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsCompat.disableDecorFit(window)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        root = FrameLayout(this)
        topBg = View(this)
        bottomBg = View(this)
        web = WebView(this)
        // The background views are full width (-1) but start with zero height. They are added
        // before the WebView, so the FrameLayout draws the WebView on top of them.
        root.addView(topBg, FrameLayout.LayoutParams(-1, 0, Gravity.TOP))
        root.addView(bottomBg, FrameLayout.LayoutParams(-1, 0, Gravity.BOTTOM))
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        root.setOnApplyWindowInsetsListener(InsetsListener(this))

        // Transparent, so the views behind it show wherever the page itself is transparent.
        web.setBackgroundColor(Color.TRANSPARENT)
        val s: WebSettings = web.settings
        s.setJavaScriptEnabled(true)
        s.setDomStorageEnabled(true)
        s.setDatabaseEnabled(true)
        s.setMediaPlaybackRequiresUserGesture(false)
        s.setSupportZoom(false)
        s.setBuiltInZoomControls(false)
        s.setDisplayZoomControls(false)
        // Fixed at 100 percent, so the system font size setting does not rescale the page.
        s.setTextZoom(100)
        s.setAllowFileAccess(false)
        s.setAllowContentAccess(true)
        s.setLoadsImagesAutomatically(true)
        s.setOffscreenPreRaster(true)
        s.setSupportMultipleWindows(false)
        s.setJavaScriptCanOpenWindowsAutomatically(false)
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        s.setUserAgentString(s.userAgentString + " XOOXApp/2.2.0")
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.disableSafeBrowsing(s)

        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.isHapticFeedbackEnabled = false
        web.setOnLongClickListener(LinkLongClickListener(this))
        web.isLongClickable = true
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        // Exposes NativeBridge to page scripts under the name XooxBridge.
        web.addJavascriptInterface(NativeBridge(this), "XooxBridge")
        web.setWebViewClient(AppWebClient(this))
        web.setWebChromeClient(WebChromeHandler(this))
        web.setDownloadListener(DownloadHandler(this))

        // Set here and cleared in onDestroy, so WebCache never keeps a listener for a destroyed
        // activity.
        WebCache.updateListener = StaleNotifier(this)

        // A restored WebView normally already has a URL, so a page is loaded only when it has
        // none. An incoming link is used only if its host equals the app's own host; any other
        // host falls back to the root page.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        if (web.url == null) {
            val incoming: Uri? = intent?.data
            val startUrl = if (incoming != null && incoming.host == "webapp.example") incoming.toString() else "https://webapp.example/"
            web.loadUrl(startUrl)
        }

        NotifyScheduler.schedule(this)
        // MainTask runs on the main thread 6 seconds after creation.
        mainHandler.postDelayed(MainTask(this, 0), 6_000L)
    }

    override fun onDestroy() {
        // The listener is detached before the WebView is destroyed.
        WebCache.updateListener = null
        web.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        XooxApp.isInForeground = false
        web.onPause()
        // Writes cookies to persistent storage while pausing.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        XooxApp.isInForeground = true
        web.onResume()
        // Every resume calls into WebCache's update check.
        WebCache.maybeCheckForUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    // Excludes a band on both screen edges from system back gestures.
    fun updateGestureExclusion() {
        // System gesture exclusion rectangles exist only from API 29.
        if (Build.VERSION.SDK_INT < 29) return
        if (gestureExclusionMode == 0) {
            CompatUtils.setSystemGestureExclusion(web)
            return
        }
        val h: Int = web.height
        val w: Int = web.width
        // Before layout the height is 0, so no rectangles are set yet.
        if (h <= 0) return
        // The band is 200dp tall and starts at 42% of the height, clamped so it ends at the bottom
        // at most. Example: h=2000 at density 2 gives topInset 400, boardHead 840, px 72, so each
        // rectangle spans y 840 to 1240. With h=600 at the same density, boardHead 252 is clamped
        // to 200.
        val topInset = (200 * resources.displayMetrics.density).toInt()
        var boardHead = (h * 0.42).toInt()
        if (boardHead > h - topInset) boardHead = h - topInset
        val px = (36 * resources.displayMetrics.density).toInt()
        web.systemGestureExclusionRects = listOf(
            Rect(0, boardHead, px, boardHead + topInset),
            Rect(w - px, boardHead, w, boardHead + topInset),
        )
    }

    fun dispatchPermissionResult(requestId: Int, granted: Boolean, status: String?) {
        // Runs JsResolver on the main thread, so callers on any thread can report a result.
        mainHandler.post(JsResolver(this, requestId, granted, status))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When parseResult yields null, the clip data items are read instead, which covers
        // multi-select results. The callback receives a value even when that value is null.
        if (requestCode == 11) {
            val cb = filePathCallback ?: return
            var decoded: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            if (decoded == null && data != null) {
                val clip = data.clipData
                if (clip != null) {
                    decoded = Array(clip.itemCount) { clip.getItemAt(it).uri }
                }
            }
            cb.onReceiveValue(decoded)
            // Cleared so that a later result with no chooser open returns early.
            filePathCallback = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grant array, as from a cancelled dialog, counts as denied.
        val granted = grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED
        if (requestCode == 13) {
            val req = pendingPermissionRequest
            pendingPermissionRequest = null
            if (granted) req?.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            else req?.deny()
            return
        }
        // For request 12, a grant goes to NotifyScheduler and a denial is stored as "denied" in
        // the notify preferences. The page learns the outcome either way.
        if (requestCode != 12) return
        if (granted) NotifyScheduler.onPermissionGranted(this)
        else getSharedPreferences("notify", MODE_PRIVATE).edit().putBoolean("denied", true).apply()
        dispatchPermissionResult(pendingRequestId, granted, if (granted) "granted" else "denied")
    }

    fun canPostNotifications(): Boolean {
        // Below API 33, posting notifications needs no runtime permission.
        return Build.VERSION.SDK_INT < 33 || checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun runJavascript(code: String) {
        // The script's result is discarded. Like any WebView call, this must run on the main
        // thread.
        web.evaluateJavascript(code, null)
    }

    fun openExternalUrl(url: String) {
        // intent: URLs are parsed into Intents, and other URLs become ACTION_VIEW intents. Adding
        // the browsable category and clearing the component and selector leave the choice of
        // target to links that browsable activities accept.
        try {
            val intent = if (url.startsWith("intent:")) Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                     else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // If nothing handles an intent: URL, its browser_fallback_url extra is opened by a
            // recursive call. For any other URL a short toast is shown.
            if (url.startsWith("intent:")) {
                val fallback = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
                if (fallback != null) openExternalUrl(fallback)
            } else {
                Toast.makeText(this, "Aucune application pour ouvrir ce lien.", Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {}
    }

    /**
     * super is never called, so whether back leaves the app depends entirely on ExitCallback.
     */
    override fun onBackPressed() {
        // The page may handle back itself; ExitCallback receives the script's result.
        web.evaluateJavascript(
            "window.__xooxBack ? window.__xooxBack() : 'back'",
            ExitCallback(this)
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data ?: return
        // Links for other hosts are ignored.
        if (uri.host != "webapp.example") return
        val path = uri.path ?: "/"
        val query = uri.encodedQuery
        // Example: path /a with query b=1 gives /a?b=1. JSONObject.quote turns the target into a
        // JavaScript string literal for the page's __xooxNative hook.
        val target = path + if (query == null) "" else "?" + query
        if (WebCache.isNavigationRoute(uri.path ?: "/")) {
            runJavascript("window.__xooxNative && window.__xooxNative('open', ${JSONObject.quote(target)})")
        } else {
            // Paths that are not navigation routes reload the WebView with the full URI.
            web.loadUrl(uri.toString())
        }
    }

    companion object {
        @JvmStatic
        fun isLightColor(color: Int): Boolean =
            (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) > 150

        @JvmStatic
        fun parseColor(input: String): Int? {
            val match: MatchResult = Regex("rgba?\\(\\s*(\\d+)[,\\s]+(\\d+)[,\\s]+(\\d+)")
                .find(input) ?: return null
            return Color.rgb(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toInt())
        }
    }
}
