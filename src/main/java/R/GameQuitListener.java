package R;

import android.content.DialogInterface;

import com.telrania.app.MainActivity;

public final class GameQuitListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public GameQuitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onClick(DialogInterface ignored2, int ignored) {
        int mode = MainActivity.defaultFlags;
        MainActivity main = activity;
        // Same fallback as ExitCallback: step back in history, or open "/" when there is no
        // history.
        if (main.getWeb().canGoBack()) {
            main.getWeb().goBack();
            return;
        }
        main.runJavascript("window.__xooxNative && window.__xooxNative('open', '/')");
    }
}
