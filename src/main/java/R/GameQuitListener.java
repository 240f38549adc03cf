/*
 * Positive-button action of the quit-game dialog: it leaves the game by stepping back in WebView
 * history or, when there is no history, by asking the page to open its root route.
 */
package R;

import android.content.DialogInterface;

import com.telrania.app.MainActivity;

public final class GameQuitListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public GameQuitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface ignored2, int ignored) {
        if (activity.getWeb().canGoBack()) {
            activity.getWeb().goBack();
            return;
        }
        activity.runJavascript("window.__xooxNative && window.__xooxNative('open', '/')");
    }
}
