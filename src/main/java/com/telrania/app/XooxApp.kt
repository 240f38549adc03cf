/*
 * Prepares shared WebCache state when the process starts: the app context, the web and media
 * directories, the bridge script, the packaged bundle version and the current version. It then
 * queues a cache cleanup on the download executor and, on API 26 and above, registers a
 * notification channel. isInForeground is updated by MainActivity's onPause and onResume.
 */
package com.telrania.app

import app.notify.NotificationHelper

import R.CacheCleaner
import R.WebCache

import android.app.Application
import android.app.NotificationManager
import android.os.Build

import java.io.File

class XooxApp : Application() {

    override fun onCreate() {
        super.onCreate()
        WebCache.app = applicationContext
        WebCache.webDir = File(WebCache.app.filesDir, "web").apply { mkdirs() }
        WebCache.mediaDir = File(WebCache.app.filesDir, "media").apply { mkdirs() }
        WebCache.bridgeJs = WebCache.app.assets.open("bridge.js")
            .use { String(it.readBytes(), Charsets.UTF_8) }
        val assetHtml = WebCache.readIndexHtml().orEmpty()
        // Falls back to "0" when no version is found in the packaged index.html.
        WebCache.bundleV = WebCache.extractVersion(assetHtml) ?: "0"
        // A recorded downloaded version is used only when it is newer than the packaged one
        // and its index.html is present.
        WebCache.currentVersion = File(WebCache.webDir, "index.v")
            .takeIf { it.isFile }
            ?.let { marker -> marker.readText().trim() }
            ?.takeIf { recorded ->
                WebCache.isNewerVersion(recorded, WebCache.bundleV) &&
                    File(WebCache.webDir, "index.html").isFile
            }
            ?: WebCache.bundleV
        // When the packaged bundle is the current version, the "v" directory under webDir is
        // deleted.
        if (WebCache.currentVersion == WebCache.bundleV) {
            File(WebCache.webDir, "v").deleteRecursively()
        }
        WebCache.downloadExecutor.execute(CacheCleaner(1))
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationHelper.createChallengeChannel()
            NotificationHelper.setChannelDescription(channel)
            NotificationHelper.enableChannelVibration(channel)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    companion object {
        @Volatile @JvmField var isInForeground = false
    }

}
