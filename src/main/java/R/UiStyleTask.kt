/*
 * Applies the page's requested look to the host activity: bar colours, matching light or dark
 * system bar icons, screen orientation and a display mode. Colours are parsed and stored on the
 * activity first. A string that parseColor rejects therefore keeps the previous colour, and every
 * later step reads the stored values. API 30 and above go through the window's insets controller;
 * older versions go through systemUiVisibility flags.
 */
package R

import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.telrania.app.MainActivity

class UiStyleTask(
    val host: NativeBridge,
    val displayMode: Int,
    val topColor: String,
    val bottomColor: String,
    val orientation: String
        ) : Runnable {

    @Suppress("DEPRECATION")
    override fun run() {
        val activity = host.activity
        MainActivity.parseColor(topColor)?.let { activity.topColor = it }
        MainActivity.parseColor(bottomColor)?.let { activity.bottomColor = it }

        // Fonds : bandeaux haut et bas, racine et vue web
        activity.topBg.setBackgroundColor(activity.topColor)
        activity.bottomBg.setBackgroundColor(activity.bottomColor)
        activity.root.setBackgroundColor(activity.topColor)
        activity.web.setBackgroundColor(activity.topColor)

        // Icônes/texte des barres système adaptés à la luminosité du
        // fond : sombres sur fond clair, clairs sur fond foncé
        val topLight = MainActivity.isLightColor(activity.topColor)
        val bottomLight =
            MainActivity.isLightColor(activity.bottomColor)
        val bk = Build.VERSION.SDK_INT >= 30
        if (bk) {
            activity.window.insetsController?.apply {
                InsetsCompat.setLightStatusBars(
                    this,
                    if (topLight) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0
                                               )
                InsetsCompat.setLightNavigationBars(
                    this,
                    if (bottomLight) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0
                                                   )
            }
        } else {
            // On older versions the current flags are read and only the light-bar bits are set or
            // cleared, so any other flags already present are kept.
            var flags =
                activity.window.decorView.systemUiVisibility
            flags = if (topLight) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View
                    .SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            // The light navigation bar flag exists only from API 26, so below that only the status
            // bar bit changes.
            if (Build.VERSION.SDK_INT >= 26) {
                flags = if (bottomLight) {
                    flags or
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    flags and View
                        .SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
            }
            activity.window.decorView.systemUiVisibility = flags
        }

        // Orientation demandée
        activity.requestedOrientation = if ("free" == orientation) {
            // "free" allows any orientation the user permits. Every other value, including an
            // empty one, locks the screen to portrait.
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Mode d'affichage : appliqué seulement si la valeur a changé
        if (displayMode != activity.gestureExclusionMode) {
            // The mode is stored first, so a repeat call with the same mode skips this block. Mode
            // 0 clears keep-screen-on and shows the bars. Mode 1 keeps the screen on with the bars
            // shown. Mode 2 or above keeps the screen on, and mode 2 alone hides the bars.
            activity.gestureExclusionMode = displayMode
            val window = activity.window
            if (displayMode >= 1) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            val fullscreen = displayMode == 2
            if (bk) {
                activity.window.insetsController?.apply {
                    if (fullscreen) {
                        InsetsCompat
                            .setSwipeBehavior(this)
                        hide(WindowInsets.Type.systemBars())
                    } else {
                        show(WindowInsets.Type.systemBars())
                    }
                }
            } else {
                val extra = if (Build.VERSION.SDK_INT >= 26) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
                // Only the light status and navigation bar bits survive from the current flags.
                // Earlier immersive or hide flags are dropped before the layout flags are added
                // back. In mode 2, the immersive-sticky, hide-navigation and fullscreen flags go
                // on top.
                var f = activity.window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or extra)
                f = f or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View
                    .SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
                activity.window.decorView.systemUiVisibility = if (fullscreen) {
                    f or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                } else { f }
            }
            // Insets are re-applied after the bar change. updateGestureExclusion then runs with
            // the new gestureExclusionMode already stored.
            activity.root.requestApplyInsets()
            activity.updateGestureExclusion()
        }
    }
}
