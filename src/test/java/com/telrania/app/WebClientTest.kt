/*
 * Checks how AppWebClient and WebCache treat the app's traffic: which requests are left to the
 * network, which paths count as routes or media, which links leave the WebView, and when a failed
 * load becomes the offline page. Files are served through SiteServer so that media caching really
 * downloads, and waitFor awaits that download.
 */
package com.telrania.app

import R.AppWebClient
import R.DownloadHandler
import R.WebCache
import android.content.Intent
import android.webkit.WebResourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    private val activity = startMain()
    private val client = AppWebClient(activity)

    @Test
    fun apiAndOtherHostsGoToTheNetworkAndMediaToTheMediaCache() {
        serveSite(mapOf("webapp.example/media/song.mp3" to "ID3 song", "webapp.example/uploads/a.mp3" to "ID3 upload"))
        assertNull(client.shouldInterceptRequest(activity.web, request("https://webapp.example/api/me", mainFrame = true)))
        // A media path on another host is not cached, as the count of one below confirms.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://cdn.example/uploads/a.mp3", headers = mapOf("Range" to "bytes=0-"))))
        // A ranged media request streams from the network while the whole file is cached behind it.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://webapp.example/media/song.mp3", headers = mapOf("range" to "bytes=0-"))))
        // The match is by content, so the test does not depend on the cached file's name.
        waitFor("the media download") { WebCache.mediaDir.listFiles()!!.any { it.readText() == "ID3 song" } }
        assertEquals(1, WebCache.mediaDir.listFiles()!!.size)
    }

    @Test
    fun routesAndMediaPathsFollowTheSiteLayout() {
        // By these cases, a profile path is a route, but a quiz path and a name with an extension
        // are not. Media lives under uploads or assets/music but not under other assets.
        assertTrue(WebCache.isNavigationRoute("/profil/ami"))
        assertFalse(WebCache.isNavigationRoute("/quiz/3"))
        assertFalse(WebCache.isNavigationRoute("/docs/guide.pdf"))
        assertTrue(WebCache.isMediaPath("/uploads/a.mp3"))
        assertTrue(WebCache.isMediaPath("/assets/music/a.mp3"))
        assertFalse(WebCache.isMediaPath("/assets/js/app.js"))
    }

    @Test
    fun ownPagesStayInTheWebViewAndFilesOtherHostsAndSchemesGoOut() {
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://webapp.example/quiz")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A file on the own host, another host and a mail scheme each go to an ACTION_VIEW intent
        // with the browsable category, and the call returns true.
        for (url in listOf("https://webapp.example/docs/guide.pdf", "https://other.example/", "mailto:a@b.example")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
            assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // A download opens its URL the same way, even with null headers and a zero length.
        DownloadHandler(activity).onDownloadStart("https://webapp.example/app.apk", null, null, null, 0)
        assertEquals("https://webapp.example/app.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun intentLinksFallBackToTheirBrowserUrlAndNothingToOpenShowsAToast() {
        // checkActivities makes startActivity throw when no activity matches, so nothing can open
        // these links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.openExternalUrl("intent://scan#Intent;scheme=zxing;end")
        assertNull(ShadowToast.getLatestToast())
        // Adding a browser_fallback_url is what brings the toast. The link without one fails
        // silently.
        activity.openExternalUrl("intent://scan#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fother.example%2F;end")
        assertEquals("Aucune application pour ouvrir ce lien.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedMainFrameLoadOfAFileShowsTheOfflinePage() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val web = activity.shadowWeb()
        // Neither a main-frame failure on a route nor a subresource failure moves the WebView off
        // the root. A main-frame failure on a quiz path, which is not a route, loads the offline
        // page.
        client.onReceivedError(activity.web, request("https://webapp.example/profil", mainFrame = true), error)
        client.onReceivedError(activity.web, request("https://webapp.example/quiz/3"), error)
        assertEquals("https://webapp.example/", web.lastLoadedUrl)
        client.onReceivedError(activity.web, request("https://webapp.example/quiz/3", mainFrame = true), error)
        assertEquals("https://webapp.example/hors-ligne", web.lastLoadedUrl)
    }
}
