/*
 * Static wrappers that each make one newer-platform call on a window, a WebView or a context, so
 * callers reach these calls through a single method each.
 */
package R;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.webkit.WebView;

import java.util.concurrent.Executor;

public abstract class CompatUtils {
    public static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void setSystemGestureExclusion(WebView webView) {
        // Passing an empty list clears any exclusion areas set before.
        webView.setSystemGestureExclusionRects(java.util.Collections.emptyList());
    }

    /**
     * Uses the bindService overload that takes an executor, so connection callbacks run on that
     * executor; the flags value is passed through unchanged.
     */
    public static boolean bindServiceCompat(Context context, Intent intent, Executor executor, android.content.ServiceConnection conn) {
        return context.bindService(intent, 4225, executor, conn);
    }
}
