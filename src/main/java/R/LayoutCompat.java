/*
 * Lets window content extend into display cutout areas along the screen's short edges.
 */
package R;

import android.view.WindowManager;

public abstract class LayoutCompat {
    public static void setShortEdgeCutout(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
