/*
 * Handles a back press from the screen name the page returns as a JavaScript result. A game screen
 * asks for confirmation, and the home screen needs two presses within two seconds to close the
 * activity. Any other screen steps back in WebView history, or asks the page to open its root
 * route.
 */
package R;

import android.app.AlertDialog;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.telrania.app.MainActivity;

import kotlin.text.StringsKt;

public final class ExitCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public ExitCallback(MainActivity activity) {
        this.activity = activity;
    }

    // The page reports its current screen; unknown screens fall back to navigating back.
    @Override public final void onReceiveValue(String value) {
        // JavaScript results arrive JSON-encoded, so the surrounding quotes are trimmed; a null
        // value skips the switch and takes the fallback below.
        String here = value != null ? StringsKt.trim(value, '"') : null;
        if (here != null) {
            switch (here) {
                // The page reports it has handled the press itself, so nothing happens here.
                case "done":
                    return;
                case "game":
                    new AlertDialog.Builder(activity)
                            .setTitle("Quitter la partie ?")
                            .setMessage("Tu pourras en relancer une quand tu veux.")
                            .setNegativeButton("Continuer à jouer", null)
                            .setPositiveButton("Quitter", new GameQuitListener(activity))
                            .show();
                    return;
                case "home":
                    long now = System.currentTimeMillis();
                    // Example: the first press stores its time; a second press 1500 ms later
                    // finishes the activity, but one 2500 ms later stores the new time and shows
                    // the toast again.
                    if (now - activity.timestamp < 2000L) activity.finish();
                    else {
                        activity.timestamp = now;
                        Toast.makeText(activity, "Appuie encore pour quitter KIVO", Toast.LENGTH_SHORT).show();
                    }
                    return;
            }
        }
        // Reached for null values and for screen names the switch does not list.
        if (activity.getWeb().canGoBack()) activity.getWeb().goBack();
        else activity.runJavascript("window.__xooxNative && window.__xooxNative('open', '/')");
    }
}
