/*
 * Robolectric tests of the NativeBridge that a started main screen registers on its WebView, and
 * of WebChromeHandler's handling of permissions and file choosers. Asynchronous commands enter
 * through async with a name, a numeric id and a JSON argument. Their answer is the last script the
 * WebView evaluated, compared with resolved for the same id, success flag and text. Other checks
 * read the activity the bridge started, the vibrator shadow, the window flags and insets, and the
 * fields the screen call sets on the activity.
 */
package com.telrania.app

import R.InsetsListener
import R.NativeBridge
import R.WebCache
import R.WebChromeHandler
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Rect
import android.net.Uri
import android.os.VibratorManager
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import app.notify.NotificationHelper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and bridge.
     */
    private val activity = startMain()
    private val web = activity.shadowWeb()
    private val bridge = web.getJavascriptInterface("XooxBridge") as NativeBridge

    @Test
    fun commandsFromTheTrustedPageAreAnsweredThroughTheResolver() {
        bridge.async("share", 5, """{"title":"Défi","text":"Salut","url":"https://webapp.example/quiz"}""")
        idleMain()
        assertEquals(resolved(5, true, ""), web.lastEvaluatedJavascript)
        // The started intent is a wrapper that holds the real send intent in EXTRA_INTENT, so it
        // is unwrapped first.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Text and url are joined with a newline, and the title becomes the subject.
        assertEquals("Salut\nhttps://webapp.example/quiz", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Défi", shared.getStringExtra(Intent.EXTRA_SUBJECT))

        bridge.async("teleport", 6, "")
        idleMain()
        // An unknown command name is answered with failure and the unknown-command text.
        assertEquals(resolved(6, false, "inconnu"), web.lastEvaluatedJavascript)
    }

    @Test
    fun pagesOfOtherHostsAreRefused() {
        // Once appHost no longer names the loaded page's host, both calls are refused: async
        // answers with failure and openExternal starts nothing.
        activity.appHost = "evil.example"
        bridge.async("share", 7, "{}")
        bridge.openExternal("https://other.example/")
        idleMain()
        assertEquals(resolved(7, false, "refusé"), web.lastEvaluatedJavascript)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun clearMediaEmptiesTheCacheAndCacheInfoCountsIt() {
        File(WebCache.mediaDir, "a.mp3").writeBytes(ByteArray(10))
        File(WebCache.mediaDir, "b.mp3.part").writeBytes(ByteArray(7))
        File(WebCache.webDir, "v/1/app.js").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(5))
        val info = JSONObject(bridge.cacheInfo())
        // Worked: files is 1 because the .part file is left out, and bytes is 15, which is a.mp3's
        // 10 plus the 5 bytes under web/v, without the partial 7.
        assertEquals(1, info.getInt("files"))
        assertEquals(15L, info.getLong("bytes"))
        assertEquals("1.0.0", info.getString("bundle"))
        assertEquals(4, JSONObject(bridge.info()).getInt("code"))

        bridge.async("clearMedia", 8, "")
        // The answer is awaited by polling; once it arrives the media directory is empty, the
        // .part file included.
        waitFor("clearMedia's answer") { web.lastEvaluatedJavascript == resolved(8, true, "") }
        assertEquals(0, WebCache.mediaDir.listFiles()!!.size)
    }

    @Test
    fun vibrateTakesAPatternOrADurationClampedTo2sAndZeroCancels() {
        NotificationHelper.vibrator = null
        val vibrator = shadowOf(service<VibratorManager>().defaultVibrator)
        bridge.vibrate("[100, 5000, -3]")
        // Worked: a leading 0 delay is added, 100 stays, 5000 is clamped to 2000 and -3 becomes 0.
        assertArrayEquals(longArrayOf(0, 100, 2000, 0), vibrator.pattern)
        bridge.vibrate("5000")
        assertEquals(2000L, vibrator.milliseconds)
        bridge.vibrate("250.7")
        // A fractional duration is cut down to whole milliseconds, so 250.7 gives 250.
        assertEquals(250L, vibrator.milliseconds)
        bridge.vibrate("0")
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun screenSetsBarColoursIconToneOrientationAndDisplayMode() {
        bridge.screen(2, "rgb(250, 250, 250)", "rgba(10, 20, 30, 0.5)", "free")
        idleMain()
        assertEquals(Color.rgb(250, 250, 250), activity.topColor)
        // The rgba alpha is dropped, so the stored bottom colour is the opaque rgb(10, 20, 30).
        assertEquals(Color.rgb(10, 20, 30), activity.bottomColor)
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        // The near-white top sets the light-status-bar flag, while the dark bottom leaves the
        // light-navigation flag clear.
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, activity.window.insetsController!!.systemBarsAppearance and light)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
        // Mode 2 is stored on the activity and also turns keep-screen-on on.
        assertEquals(2, activity.gestureExclusionMode)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Insets follow the mode: mode 2 keeps only the cutout and the keyboard; the bands take the bars' height.
        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        fun margins(): List<Int> {
            InsetsListener(activity).onApplyWindowInsets(activity.root, insets)
            return (activity.web.layoutParams as FrameLayout.LayoutParams).run { listOf(topMargin, bottomMargin) }
        }
        // In mode 2 the bar insets of 24 and 48 are ignored: the top margin is 0 and the bottom
        // takes the keyboard's 300.
        assertEquals(listOf(0, 300), margins())

        activity.web.systemGestureExclusionRects = listOf(Rect(0, 0, 36, 200))
        bridge.screen(0, "nope", "nope", "")
        idleMain()
        // An unparseable colour keeps the previous one, and an empty orientation gives portrait.
        assertEquals(Color.rgb(250, 250, 250), activity.topColor)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertTrue(activity.web.systemGestureExclusionRects.isEmpty())
        // Mode 0 brings back the bar inset at the top, 24, while the bottom stays at the
        // keyboard's 300; the top band is sized to the same 24.
        assertEquals(listOf(24, 300), margins())
        assertEquals(24, activity.topBg.layoutParams.height)
    }

    @Test
    fun openExternalHandsTheUrlOut() {
        bridge.openExternal("https://other.example/page")
        assertEquals("https://other.example/page", shadowOf(activity).nextStartedActivity.dataString)
    }

    /**
     * A fake request that asks for both audio and video capture and records whether it was granted
     * or denied.
     */
    private class Request(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun microphoneIsGrantedOnlyToTheSiteAndAskedWhenMissing() {
        val chrome = WebChromeHandler(activity)
        val other = Request("https://other.example/")
        chrome.onPermissionRequest(other)
        val own = Request("https://webapp.example/")
        chrome.onPermissionRequest(own)
        idleMain()
        // A request from another origin is denied outright.
        assertTrue(other.denied)
        // The site's request waits: without RECORD_AUDIO the activity asks for it, with request
        // code 13.
        assertNull(own.granted)
        assertEquals(13, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(13, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant only audio capture is handed over, although video was asked for as well.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), own.granted)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val again = Request("https://webapp.example/")
        // With the permission already held, the site's request is granted without asking.
        chrome.onPermissionRequest(again)
        idleMain()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), again.granted)
    }

    private class Params(private val mode: Int) : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserAnswersEachCallbackOnceWithEveryPickedFile() {
        val chrome = WebChromeHandler(activity)
        // Starts non-null, so the check below proves that the handler actively answered with null.
        var first: Array<Uri>? = emptyArray()
        var second: Array<Uri>? = null
        chrome.onShowFileChooser(activity.web, { first = it }, Params(WebChromeClient.FileChooserParams.MODE_OPEN))
        chrome.onShowFileChooser(activity.web, { second = it }, Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE))
        // Opening a second chooser answers the still-pending first one with null, so no callback
        // is left unanswered.
        assertNull(first)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(11, started.requestCode)
        // The chooser is started with request code 11, and MODE_OPEN_MULTIPLE adds
        // EXTRA_ALLOW_MULTIPLE.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // Both picks travel in the result's ClipData rather than in its data URI.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked)
        assertArrayEquals(arrayOf(a, b), second)
        // The callback is dropped after delivery, so a later result cannot answer it again.
        assertNull(activity.filePathCallback)
    }
}
