/*
 * Checks for an update in the background by fetching a version JSON and comparing its code with
 * this build's code, 4. A newer version goes to a UI-thread task, unless this is an automatic
 * check and the user skipped that exact version. A manual check that finds no newer version posts
 * a different UI task.
 */
package R;

import android.content.SharedPreferences;

import com.telrania.app.MainActivity;

import org.json.JSONObject;

public final class UpdateChecker implements Runnable {

    public final SharedPreferences prefs;
    public final long checkTime;
    public final boolean manual;
    public final MainActivity activity;

    public UpdateChecker(SharedPreferences prefs, long checkTime, boolean manual, MainActivity activity) {
        this.prefs = prefs;
        this.checkTime = checkTime;
        this.manual = manual;
        this.activity = activity;
    }

    @Override public final void run() {
        String raw = WebCache.INSTANCE.fetchText("https://app-host.example/app/version.json");
        // A failed fetch returns before the check time is stored.
        if (raw == null) return;
        // Stored as soon as the fetch succeeds, even if the JSON then fails to parse.
        prefs.edit().putLong("at", checkTime).apply();
        JSONObject json;
        try {
            json = new JSONObject(raw);
        } catch (Exception e) {
            return;
        }
        // optInt gives 0 when "code" is missing or not a number, which takes the not-newer branch.
        int remote = json.optInt("code");
        // Remote version is not newer than this build
        if (remote <= 4) {
            if (manual) activity.runOnUiThread(new MainTask(activity, 3));
            return;
        }
        // Example: with skip 7, remote 7 is ignored in automatic checks but still offered in
        // manual ones; remote 8 is offered in both.
        if (!manual && prefs.getInt("skip", 0) == remote) return;
        activity.runOnUiThread(new BridgeTask(activity, json, remote, prefs));
    }
}
