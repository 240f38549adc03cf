/*
 * Robolectric tests of how the main screen handles view intents and the back key. back() presses
 * back and checks that the page is asked for its state. It then passes the page's answer, a
 * JSON-quoted name or null, to the pending evaluation callback. That answer decides whether back
 * is ignored, needs a second press, asks first or steps back.
 */
package com.telrania.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * The controller is kept so that later intents reach this running activity through newIntent.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = activity.shadowWeb()
    private val openHome = "window.__xooxNative && window.__xooxNative('open', '/')"

    private fun back(page: String?) {
        activity.onBackPressed()
        assertEquals("window.__xooxBack ? window.__xooxBack() : 'back'", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue(page)
    }

    @Test
    fun deepLinksOpenRoutesInThePageLoadOtherPathsAndDropOtherHosts() {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/profil/ami?id=3")))
        // A path that the page routes itself goes in through open, JSON-quoted with escaped
        // slashes, without a reload.
        assertEquals("window.__xooxNative && window.__xooxNative('open', \"\\/profil\\/ami?id=3\")", web.lastEvaluatedJavascript)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/quiz/3")))
        // The quiz path is loaded as a full page instead.
        assertEquals("https://webapp.example/quiz/3", web.lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/profil")))
        // Another host changes nothing: the loaded page and the last script stay as they were
        // before.
        assertEquals("https://webapp.example/quiz/3", web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.contains("ami?id=3"))
    }

    @Test
    fun doneIgnoresBackAndHomeNeedsTwoPressesWithinTwoSeconds() {
        back("\"done\"")
        // done makes back do nothing, not even a history step.
        assertEquals(0, web.goBackInvocations)
        back("\"home\"")
        // The first home press only shows the toast asking for a second press.
        assertEquals("Appuie encore pour quitter KIVO", ShadowToast.getTextOfLatestToast())
        // A press more than 2 s after the last one starts again.
        activity.timestamp -= 3_000
        back("\"home\"")
        assertFalse(activity.isFinishing)
        back("\"home\"")
        // A second press within 2 s finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gameAsksBeforeQuitting() {
        back("\"game\"")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Quitter la partie ?", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        // Confirming opens the home route in the page.
        assertEquals(openHome, web.lastEvaluatedJavascript)
    }

    @Test
    fun otherStatesStepBackInHistoryOrOpenHome() {
        web.setCanGoBack(true)
        back("\"back\"")
        // With history available, back steps back once.
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        back(null)
        // A null answer with no history opens the home route.
        assertEquals(openHome, web.lastEvaluatedJavascript)
    }
}
