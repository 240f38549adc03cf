/*
 * Static wrappers for edge-to-edge window setup: content is drawn behind the system bars, hidden
 * bars reappear briefly on swipe, and status or navigation bar icons switch between light and
 * dark.
 */
package R;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class InsetsCompat {
    public static void disableDecorFit(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setSwipeBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * The mask limits the change to the one flag, so passing that flag turns light status bars on
     * and passing 0 turns them off.
     */
    public static void setLightStatusBars(WindowInsetsController controller, int value) {
        controller.setSystemBarsAppearance(value, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBars(WindowInsetsController controller, int value) {
        controller.setSystemBarsAppearance(value, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
