/*
 * Robolectric tests of the app-update check, of media kept through keep, and of WebCache's
 * bundle-update hooks. serveSite gives each host-and-path key a body and returns the folder those
 * bodies sit in. The update check records its last run as at and a declined version code as skip
 * in the updates preferences. MainTask(activity, 0).run() starts the automatic check, whose
 * throttle the tests shift by rewriting at.
 */
package com.telrania.app

import R.CacheCleaner
import R.MainTask
import R.NativeBridge
import R.WebCache
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val activity = startMain()
    private val bridge = activity.shadowWeb().getJavascriptInterface("XooxBridge") as NativeBridge
    private val prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE)

    private fun serveVersion(code: Int) = serveSite(mapOf(
        "app-host.example/app/version.json" to """{"code": $code, "name": "2.3.0", "notes": "Nouveautés", "size": "9 Mo"}"""))

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun newerVersionShowsTheDialogLaterSkipsItAndUpdateOpensThePage() {
        serveVersion(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor("the update dialog") { dialog() != null }
        assertEquals("Nova 2.3.0 est disponible", shadowOf(dialog()).title)
        assertEquals("Nouveautés\n\nTaille : 9 Mo", shadowOf(dialog()).message)
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMain()
        // The negative button declines this version by storing its code, 5, as skip.
        assertEquals(5, prefs.getInt("skip", 0))

        // The automatic check stays quiet for the skipped version; a manual one shows it.
        ShadowAlertDialog.reset()
        // Setting at to 0 makes the last check look long past, so only skip can keep the dialog
        // away.
        prefs.edit().putLong("at", 0).apply()
        MainTask(activity, 0).run()
        waitFor("the automatic check") { prefs.getLong("at", 0) > 0 }
        idleMain()
        // The check stays silent because 5 is the skipped code; the manual check below ignores
        // skip.
        assertNull(dialog())
        bridge.checkUpdate()
        waitFor("the manual check") { dialog() != null }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        // Accepting opens the update page with the offered code in its query.
        assertEquals("https://app-host.example/app/?maj=5", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun manualCheckSaysLatestAndTheAutomaticOneWaits20Hours() {
        // 4 equals the code that info reports, so nothing is newer and the manual check answers
        // with a toast.
        serveVersion(4)
        bridge.checkUpdate()
        waitFor("the latest-version toast") { ShadowToast.getTextOfLatestToast() == "Tu as la dernière version de MonAppli ✔" }
        val hour = 3_600_000L
        val recent = System.currentTimeMillis() - 19 * hour
        prefs.edit().putLong("at", recent).apply()
        MainTask(activity, 0).run()
        // A pause long enough for a wrongly started check to have written at.
        Thread.sleep(300)
        assertEquals(recent, prefs.getLong("at", 0))
        // An at that is 21 h old is past the 20 h limit, so the check runs and rewrites at.
        prefs.edit().putLong("at", recent - 2 * hour).apply()
        MainTask(activity, 0).run()
        waitFor("the automatic check") { prefs.getLong("at", 0) > recent }
    }

    @Test
    fun keepDownloadsEachMediaPathOnceIntoTheMediaCache() {
        val site = serveSite(mapOf("webapp.example/media/clip.mp3" to "first"))
        // Only the relative media path is fetched; the empty entry and the script path yield no
        // file.
        bridge.keep("""["media/clip.mp3", "", "/assets/js/app.js"]""")
        waitFor("the media download") { WebCache.pendingDownloads.isEmpty() }
        File(site, "webapp.example/media/clip.mp3").writeText("second")
        // The leading slash names the same kept path, so the changed body is not fetched and the
        // directory still holds one file.
        bridge.keep("""["/media/clip.mp3"]""")
        assertEquals(listOf("first"), WebCache.mediaDir.listFiles()!!.map { it.readText() })
    }

    @Test
    fun bundleUpdateReleasesItsFlagAndThePageIsToldItIsStale() {
        WebCache.checkingUpdate = true
        CacheCleaner(0).run()
        assertFalse(WebCache.checkingUpdate)
        // Calling the listener with a new version makes the page receive the stale notice.
        WebCache.updateListener!!.invoke("2.0.0")
        idleMain()
        assertEquals("window.__xooxNative && window.__xooxNative('stale')", activity.shadowWeb().lastEvaluatedJavascript)
    }
}
