/*
 * Exposes methods to the page's JavaScript through the WebView; they run on a WebView background
 * thread, so view work is posted with runOnUiThread. Most calls first check isTrustedOrigin, and
 * the info calls answer with JSON strings built from WebCache fields and fixed version literals.
 */
package R

import android.Manifest
import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import com.telrania.app.MainActivity
import java.io.File
import app.notify.NotificationHelper
import org.json.JSONArray
import org.json.JSONObject

class NativeBridge(val activity: MainActivity) {
    /**
     * Exact string match, so a subdomain or a different letter case fails.
     */
    fun isTrustedOrigin(): Boolean {
        // Pont natif réservé à la page servie depuis l'hôte attendu
        return activity.appHost == "webapp.example"
    }

    // Appel asynchrone depuis le JS du site, exécuté sur le thread UI (refusé hors de l'hôte attendu).
    @JavascriptInterface
    fun async(name: String, id: Int, arg: String) {
        if (!isTrustedOrigin()) {
            // A rejected call still answers with the same id and false, so the page gets a reply.
            activity.dispatchPermissionResult(id, false, "refusé")
            return
        }
        activity.runOnUiThread(BridgeTask(name, this, id, arg))
    }

    /** Taille du cache média (hors fichiers .part) et du dossier web « v ». */
    @JavascriptInterface
    fun cacheInfo(): String {
        val f = WebCache.mediaDir.listFiles()
        var files = 0
        var bytes = 0L
        // .part files count toward neither files nor bytes.
        f?.forEach { if (!it.name.endsWith(".part")) { files++; bytes += it.length() } }
        // Web files under "v" add to bytes but not to files; the filter drops directories.
        File(WebCache.webDir, "v").walkTopDown().filter(FilePredicate()).forEach { bytes += it.length() }
        return JSONObject()
            .put("files", files)
            .put("bytes", bytes)
            .put("site", WebCache.currentVersion)
            .put("bundle", WebCache.bundleV)
            .put("app", "2.2.0")
            .put("code", 4)
            .toString()
    }

    /**
     * The app and code literals repeat those in cacheInfo, so both must change together.
     */
    @JavascriptInterface
    fun info(): String =
        JSONObject()
            .put("app", "2.2.0")
            .put("code", 4)
            .put("site", WebCache.currentVersion)
            .put("bundle", WebCache.bundleV)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
            .toString()

    /** Vérification de mise à jour de l'appli à la demande. */
    @JavascriptInterface
    fun checkUpdate() {
        // Unlike async, a call from another host gets no reply.
        if (isTrustedOrigin()) activity.runOnUiThread(ActionTask(0, this))
    }

    /** Transmet une liste JSON de chemins (ou d'URL) du site à WebCache, 400 au plus. */
    @JavascriptInterface
    fun keep(json: String) {
        if (!isTrustedOrigin()) return
        try {
            val arr = JSONArray(json)
            // Only the first 400 entries are read; invalid JSON is ignored by the catch.
            for (i in 0 until minOf(arr.length(), 400)) {
                val p = arr.optString(i); if (p.isBlank()) continue
                // Example: "img/a.png" and "//img/a.png" both become "/img/a.png"; text starting
                // with http is passed unchanged.
                WebCache.prefetchAsset(if (p.startsWith("http")) p else "/" + p.trimStart('/'))
            }
        } catch (_: Exception) { }
    }

    @JavascriptInterface
    fun notifyState(): String =
        when {
            NotificationHelper.isNotifyEnabled(activity) && activity.canPostNotifications() -> "granted"
            // "denied" needs API 33+, the stored denied flag, no rationale to show and no
            // permission; anything else not granted is "default".
            Build.VERSION.SDK_INT >= 33 && activity.getSharedPreferences("notify", Context.MODE_PRIVATE).getBoolean("denied", false) &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
                !activity.canPostNotifications() -> "denied"
            else -> "default"
        }

    /** Désactive les notifications et annule le job planifié. */
    @JavascriptInterface
    fun notifyOff() {
        activity.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putBoolean("on", false).apply()
        // apply writes the flag asynchronously; the job registered under id 77 is cancelled when
        // JobScheduler is available.
        activity.getSystemService(JobScheduler::class.java)?.cancel(77)
    }

    @JavascriptInterface
    fun vibrate(json: String) {
        if (!isTrustedOrigin()) return
        // The vibrator is looked up once and cached in NotificationHelper.vibrator. On API 31+ it
        // comes from VibratorManager.
        val v = NotificationHelper.vibrator ?: (if (Build.VERSION.SDK_INT >= 31)
            activity.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else
            @Suppress("DEPRECATION") activity.getSystemService(Vibrator::class.java)).also { NotificationHelper.vibrator = it }
        // A null lookup is also stored, so the next call looks up again.
        if (v == null || !v.hasVibrator()) return
        val s = json.trim()
        try {
            if (s.startsWith("[")) {
                val arr = JSONArray(s)
                // An empty array stops any current vibration.
                if (arr.length() == 0) { v.cancel(); return }
                // Example: [100,50,200] becomes [0,100,50,200]: no delay, buzz 100 ms, pause 50,
                // buzz 200; values are clamped to 0..2000, and -1 plays the pattern once.
                val pattern = LongArray(arr.length() + 1)
                for (i in pattern.indices) {
                    pattern[i] = if (i == 0) 0L else arr.optLong(i - 1).coerceIn(0L, 2000L)
                }
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, -1)) else @Suppress("DEPRECATION") v.vibrate(pattern, -1)
            } else {
                // A plain number such as "150.7" buzzes 150 ms; non-numbers are ignored, zero or
                // less cancels, and 5000 is capped to 2000.
                val ms = s.toDoubleOrNull()?.toLong() ?: return
                if (ms <= 0) { v.cancel(); return }
                val dur = ms.coerceAtMost(2000)
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE)) else @Suppress("DEPRECATION") v.vibrate(dur)
            }
        } catch (_: Exception) { }
    }

    /** Applique le style d'écran (haut, bas, orientation) sur le thread UI. */
    @JavascriptInterface
    fun screen(fs: Int, top: String, bottom: String, orient: String) {
        if (!isTrustedOrigin()) return
        activity.runOnUiThread(UiStyleTask(this, fs, top, bottom, orient))
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        if (isTrustedOrigin()) activity.runOnUiThread(HostTask(this, url, 0))
    }
}
