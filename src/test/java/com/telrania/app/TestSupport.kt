/*
 * Helpers that the Robolectric tests share to start MainActivity, drive its main looper and feed
 * its WebView client. App answers are checked by matching the WebView's last evaluated script
 * against resolved. Results from other threads are awaited with waitFor, which keeps idling the
 * looper so their posted work runs.
 */
package com.telrania.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.SiteServer
import java.io.File
import java.nio.file.Files

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.shadowWeb(): ShadowWebView = shadowOf(web)

/** The line JsResolver runs in the page for a bridge answer. */
fun resolved(id: Int, ok: Boolean, value: String) =
    "window.__xooxResolve && window.__xooxResolve($id, $ok, ${org.json.JSONObject.quote(value)})"

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until check holds, for work that other threads hand back to it. */
fun waitFor(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!check()) {
        // fail throws, so a check that never holds ends the test after about ten seconds instead
        // of hanging.
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
        idleMain()
    }
}

/** Serves a fresh folder through the stand-in server; files maps "host/path" to content. */
fun serveSite(files: Map<String, String>): File {
    val root = Files.createTempDirectory("site").toFile()
    // Parent folders are made first, so keys may nest, and the first segment of each key is the
    // host folder that SiteServer looks under.
    files.forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs() }.writeText(text) }
    // Later calls only move the root, so files written by earlier calls are no longer served.
    SiteServer.serve(root)
    return root
}

fun request(url: String, mainFrame: Boolean = false, method: String = "GET", headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

inline fun <reified T> service(): T = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(T::class.java)!!
