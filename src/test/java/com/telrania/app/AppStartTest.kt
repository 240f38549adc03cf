/*
 * Robolectric tests of application start-up and of the main screen's first load. Robolectric has
 * already run the application's onCreate before each test. The tests therefore stage files under
 * the web directory and call onCreate again to rerun the choice of version. They then read
 * WebCache, the WebView shadow, the main looper's schedule and the JobScheduler.
 */
package com.telrania.app

import R.AppWebClient
import R.NativeBridge
import R.WebCache
import R.WebChromeHandler
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as XooxApp
    /**
     * A getter, so each use recomputes the path from filesDir.
     */
    private val webDir get() = File(app.filesDir, "web")

    @Test
    fun startReadsTheBundleAndCreatesTheChannel() {
        assertTrue(File(app.filesDir, "media").isDirectory)
        assertEquals("1.0.0", WebCache.bundleV)
        assertEquals("1.0.0", WebCache.currentVersion)
        assertTrue(WebCache.bridgeJs.contains("__xooxResolve"))
        assertNotNull(service<NotificationManager>().getNotificationChannel("xoox"))
    }

    @Test
    fun downloadedVersionIsTakenOnlyWhenNewerAndItsPageIsThere() {
        // A version marker with staged files but no index.html is rejected: the bundle stays
        // current and the v directory is deleted.
        File(webDir, "index.v").writeText("2.0.0\n")
        File(webDir, "v/a.js").apply { parentFile!!.mkdirs() }.writeText("a")
        app.onCreate()
        assertEquals("1.0.0", WebCache.currentVersion)
        assertFalse(File(webDir, "v").exists())

        // With index.html present, 2.0.0 beats the bundled 1.0.0 and the staged files survive.
        File(webDir, "index.html").writeText("<html>")
        File(webDir, "v/b.js").apply { parentFile!!.mkdirs() }.writeText("b")
        app.onCreate()
        assertEquals("2.0.0", WebCache.currentVersion)
        assertTrue(File(webDir, "v/b.js").exists())

        // A marker older than the bundle, 0.9.9 against 1.0.0, falls back to the bundle even
        // though index.html is still there.
        File(webDir, "index.v").writeText("0.9.9")
        app.onCreate()
        assertEquals("1.0.0", WebCache.currentVersion)
    }

    @Test
    fun mainScreenRegistersTheBridgeAndLoadsTheStartPage() {
        // Taken before the activity starts, so the scheduled time is measured from this point.
        val startedAt = SystemClock.uptimeMillis()
        val web = startMain().shadowWeb()
        assertEquals("https://webapp.example/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("XooxBridge") is NativeBridge)
        assertTrue(web.webViewClient is AppWebClient)
        assertTrue(web.webChromeClient is WebChromeHandler)
        // The update check waits 6 s after start.
        val at = shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis()
        // The 100 ms margin covers the start-up work done between reading the clock and posting
        // the check.
        assertTrue(at - startedAt in 6_000L..6_100L)
    }

    @Test
    fun deepLinkOfTheOwnHostIsLoadedAndOthersGiveTheStartPage() {
        fun loaded(url: String): String {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            return activity.shadowWeb().lastLoadedUrl
        }
        assertEquals("https://webapp.example/quiz/7", loaded("https://webapp.example/quiz/7"))
        // A link to another host is not loaded; the start page is loaded instead.
        assertEquals("https://webapp.example/", loaded("https://other.example/quiz/7"))
    }

    @Test
    fun notificationJobIsScheduledAtStartOnlyWhenEnabled() {
        val scheduler = service<JobScheduler>()
        startMain()
        assertTrue(scheduler.allPendingJobs.isEmpty())
        // apply updates the in-memory preferences at once, so the second start sees the switch on
        // and schedules job 77.
        app.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putBoolean("on", true).apply()
        startMain()
        assertNotNull(scheduler.getPendingJob(77))
    }
}
