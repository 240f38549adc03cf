/*
 * Settles a pending request made by the page by calling window.__xooxResolve with its id, success
 * flag and value. The guard skips the call when the page has not defined that function.
 */
package R;

import com.telrania.app.MainActivity;

import org.json.JSONObject;

public final class JsResolver implements Runnable {
    public final MainActivity activity;

    public final int requestId;

    public final boolean success;
    public final String value;

    public JsResolver(MainActivity activity, int requestId, boolean success, String value) {
        this.activity = activity;
        this.requestId = requestId;
        this.success = success;
        this.value = value;
    }

    @Override public final void run() {
        // JSONObject.quote makes the value a JavaScript string literal, e.g. a"b becomes "a\"b"; a
        // null value is sent as an empty string.
        activity.runJavascript("window.__xooxResolve && window.__xooxResolve("
                + requestId + ", " + success + ", " + JSONObject.quote(value != null ? value : "") + ")");
    }
}
