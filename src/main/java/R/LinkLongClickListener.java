/*
 * Long-press handler for the activity's WebView, deciding from the WebView's latest hit test
 * result whether the press is consumed here.
 */
package R;

import android.view.View;
import android.webkit.WebView;

import com.telrania.app.MainActivity;

// Consumes long presses everywhere except on editable text (hit-test type 9).
public final class LinkLongClickListener implements View.OnLongClickListener {

    public final MainActivity activity;

    public LinkLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final boolean onLongClick(View v) {
        // Returning true consumes the event, so the WebView's default long-press handling runs
        // only on editable text.
        return activity.getWeb().getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
    }
}
