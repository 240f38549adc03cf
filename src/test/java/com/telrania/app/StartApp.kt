/*
 * Runs MainActivity against the files in stubs/site and prints what the WebView loaded, what the
 * bridge reports and whether the update check showed a dialog. It asserts nothing, so it passes
 * either way.
 */
package com.telrania.app

import R.NativeBridge
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SiteServer
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, with the stand-in servers of stubs/ up, and prints
 * what it did. Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        SiteServer.serve(File("stubs/site"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.web)
        println("Loaded: " + web.lastLoadedUrl)
        println("Bridge: " + (web.getJavascriptInterface("XooxBridge") as NativeBridge).info())
        // Past the 6 s update check, then long enough for its download to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        // Sleeping and idling in turn lets work that finishes off the main thread post back and
        // run, and ten seconds of wall time bounds the wait.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowAlertDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If the deadline passed with no dialog, this is null and "none" is printed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("Update dialog: " + (dialog?.let { shadowOf(it).title } ?: "none"))
    }
}
