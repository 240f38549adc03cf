/*
 * Turns window insets into margins on the web view and sizes the top and bottom background strips
 * to the top and bottom insets, then posts MainTask kind 2 to refresh gesture exclusion
 * afterwards.
 */
package R

import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.telrania.app.MainActivity

class InsetsListener(private val activity: MainActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        var top: Int; var bottom: Int; var left: Int; var right: Int
        if (Build.VERSION.SDK_INT >= 30) {
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            val ime = insets.getInsets(WindowInsets.Type.ime())
            top = bars.top
            left = bars.left
            right = bars.right
            // Le clavier (IME) compte comme bord inférieur.
            bottom = maxOf(bars.bottom, ime.bottom)
            // In mode 2 only the display cutout and the keyboard are avoided, so the page draws
            // under the system bars.
            if (activity.gestureExclusionMode == 2) {
                val safe = insets.getInsets(WindowInsets.Type.displayCutout())
                top = safe.top
                left = safe.left
                right = safe.right
                bottom = maxOf(safe.bottom, ime.bottom)
            }
        } else {
            top = insets.systemWindowInsetTop
            bottom = insets.systemWindowInsetBottom
            left = insets.systemWindowInsetLeft
            right = insets.systemWindowInsetRight
        }
        val lp = activity.web.layoutParams as FrameLayout.LayoutParams
        // Layout params are reassigned only when a margin changed, since each assignment requests
        // a new layout.
        if (lp.topMargin != top || lp.bottomMargin != bottom || lp.leftMargin != left || lp.rightMargin != right) {
            lp.setMargins(left, top, right, bottom)
            activity.web.layoutParams = lp
        }
        // Bandes de safe-area haut/bas à la hauteur des insets
        activity.topBg.layoutParams = (activity.topBg.layoutParams as FrameLayout.LayoutParams).apply { height = top }
        activity.bottomBg.layoutParams = (activity.bottomBg.layoutParams as FrameLayout.LayoutParams).apply { height = bottom }
        activity.web.post(MainTask(activity, 2))
        return insets
    }
}
