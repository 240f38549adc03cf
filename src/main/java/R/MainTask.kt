/*
 * Picks an action by kind: 0 may start an update check, 1 signals the page, 2 refreshes gesture
 * exclusion, and any other shows a toast.
 */
package R

import android.content.Context
import android.widget.Toast
import com.telrania.app.MainActivity

class MainTask(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Vérification de mise à jour (1x/20h), hors thread UI.
                val p = activity.getSharedPreferences("updates", Context.MODE_PRIVATE)
                val now = System.currentTimeMillis()
                // A missing "at" reads as 0, so the first run always checks.
                if (now - p.getLong("at", 0) >= 72000000) {
                    Thread(UpdateChecker(p, now, false, activity)).start()
                }
            }
            // The && guard makes this a no-op when the page defines no __xooxNative.
            1 -> activity.runJavascript("window.__xooxNative && window.__xooxNative('stale')")
            2 -> activity.updateGestureExclusion()
            else -> Toast.makeText(activity, "Tu as la dernière version de MonAppli ✔", Toast.LENGTH_SHORT).show()
        }
    }
}
