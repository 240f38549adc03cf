/*
 * Robolectric tests of notifications. They cover the notify and notifyOff bridge calls with the
 * POST_NOTIFICATIONS permission, and the periodic job 77. They also cover NotifyJob fetching the
 * feed and posting only the items it has not seen yet. items builds the feed as a JSON array of
 * entries with id, title, body and url. posted lists the titles of every notification the shadow
 * NotificationManager holds.
 */
package com.telrania.app

import R.NativeBridge
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import app.notify.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = startMain()
    private val web = activity.shadowWeb()
    private val bridge = web.getJavascriptInterface("XooxBridge") as NativeBridge

    private fun items(vararg ids: Int) = ids.joinToString(",", "[", "]") {
        """{"id": $it, "title": "Défi $it", "body": "Un ami te défie", "url": "/quiz/$it"}"""
    }

    private fun posted() = shadowOf(service<NotificationManager>()).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** Starts NotifyJob as the system would and waits until it reports itself finished. */
    private fun runJob() {
        val job = Robolectric.buildService(NotifyJob::class.java).create().get()
        // JobParameters has no public constructor; the job only hands it back to jobFinished.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
            .get(null) as sun.misc.Unsafe
        // allocateInstance runs no constructor; onStartJob must return true, meaning the work goes
        // on after it returns and ends with jobFinished.
        assertTrue(job.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters))
        waitFor("the job to finish") { shadowOf(job).isJobFinished }
    }

    @Test
    fun notifyWithPermissionEnablesAndSchedulesTheJobAndOffCancelsIt() {
        serveSite(mapOf("webapp.example/api/notifications" to items()))
        // The permission is granted up front, so notify answers granted without asking.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.async("notify", 3, "")
        idleMain()
        assertEquals(resolved(3, true, "granted"), web.lastEvaluatedJavascript)
        assertNotNull(service<JobScheduler>().getPendingJob(77))
        assertEquals("granted", bridge.notifyState())
        // Enabling starts a first fetch, which only marks what is there as seen.
        waitFor("the first fetch") { app.getSharedPreferences("notify", 0).contains("last") }
        // notifyOff cancels job 77, and the reported state goes back to default.
        bridge.notifyOff()
        assertNull(service<JobScheduler>().getPendingJob(77))
        assertEquals("default", bridge.notifyState())
    }

    @Test
    fun deniedPermissionReachesThePageAndIsReported() {
        bridge.async("notify", 4, "")
        // Without the permission, notify asks for it with request code 12 and waits for the
        // result.
        assertEquals(12, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(12, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        idleMain()
        assertEquals(resolved(4, false, "denied"), web.lastEvaluatedJavascript)
        assertEquals("denied", bridge.notifyState())
    }

    @Test
    fun jobPostsOnlyNewItemsAfterTheFirstFetchAndNoneInTheForeground() {
        val site = serveSite(mapOf("webapp.example/api/notifications" to items(1, 2)))
        val feed = File(site, "webapp.example/api/notifications")
        NotificationHelper.fetchAndShowNotifications(app, true)
        // The first fetch posts nothing, although the feed holds items 1 and 2.
        assertTrue(posted().isEmpty())

        XooxApp.isInForeground = false
        feed.writeText(items(1, 2, 3))
        runJob()
        // Only item 3 is new, so only its notification is posted.
        assertEquals(listOf("Défi 3"), posted())
        val tap = shadowOf(shadowOf(service<NotificationManager>()).allNotifications[0].contentIntent).savedIntent
        // Tapping the notification opens the item's relative url on the site's host.
        assertEquals("https://webapp.example/quiz/3", tap.dataString)
        // The notification is posted on the channel that start-up created.
        assertEquals("xoox", shadowOf(service<NotificationManager>()).allNotifications[0].channelId)

        // In the foreground the job posts nothing, so item 4 never appears.
        XooxApp.isInForeground = true
        feed.writeText(items(1, 2, 3, 4))
        runJob()
        // Reset before asserting, so that a failure cannot leave the shared flag set for later
        // tests.
        XooxApp.isInForeground = false
        assertEquals(listOf("Défi 3"), posted())
    }

    @Test
    fun failedFetchStillFinishesTheJob() {
        serveSite(emptyMap())
        // With nothing served the fetch fails, yet runJob returns, so the job still reported
        // itself finished.
        runJob()
        assertTrue(posted().isEmpty())
    }
}
