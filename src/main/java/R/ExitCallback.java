package R;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
        String target = value;
        int mode = MainActivity.defaultFlags;
        // Surrounding double quotes are removed, so "\"home\"" matches "home".
        String here = target != null ? StringsKt.trim(target, '"') : null;
        String str = here;
        if (str != null) {
            // Each hash case still checks equals, so a colliding string falls through to back
            // navigation.
            switch (str.hashCode()) {
                case 3089282:
                    // On "done" the back press is ignored entirely.
                    if (str.equals("done")) return;
                    break;
                case 3165170:
                    if (str.equals("game")) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Quitter la partie ?")
                                .setMessage("Tu pourras en relancer une quand tu veux.")
                                .setNegativeButton("Continuer à jouer", (DialogInterface.OnClickListener) null)
                                .setPositiveButton("Quitter", new GameQuitListener(activity))
                                .show();
                        return;
                    }
                    break;
                case 3208415:
                    if (str.equals("home")) {
                        MainActivity main = activity;
                        long now = System.currentTimeMillis();
                        // Two presses within 2000 ms close the activity; a slower press resets the
                        // window and shows the toast again.
                        if (now - main.timestamp < 2000L) main.finish();
                        else {
                            main.timestamp = now;
                            Toast.makeText(main, "Appuie encore pour quitter KIVO", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    break;
            }
        }
        // Null and unknown values end here: step back in history, or ask the page to open "/".
        if (activity.getWeb().canGoBack()) activity.getWeb().goBack();
        else activity.runJavascript("window.__xooxNative && window.__xooxNative('open', '/')");
    }
}
