package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.telrania.app.MainActivity;
import com.telrania.app.XooxApp;

import R.ActionTask;

import notify.NotifyScheduler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Notification channels and the app's own notifications: the "on" switch and the last id seen
 * live in the "notify" preferences, and the items come from the site's /api/notifications.
 */
public abstract class NotificationHelper {

    public static Notification.Builder newBuilder(Context context) {
        // Channel id "xoox" must match createChallengeChannel, or posts go to a channel that was
        // never created.
        return new Notification.Builder(context, "xoox");
    }

    /** Creates the default-importance challenge/result channel. */
    public static NotificationChannel createChallengeChannel() {
        return new NotificationChannel("xoox", "Défis et résultats", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Gets existing availability channel if present. */
    public static NotificationChannel getAvailabilityChannel(NotificationManager manager) {
        // Returns null when this channel has not been created yet.
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    /** Creates the Google Play Services availability channel. */
    public static NotificationChannel createAvailabilityChannel(String name) {
        // Uses the same id as getAvailabilityChannel, so a channel created here is found there.
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static VibrationEffect oneShotVibration(long millis) {
        // millis must be positive or createOneShot throws; the device picks the strength.
        return VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /** Plays the waveform once (repeat index -1). */
    public static VibrationEffect waveformVibration(long[] value) {
        // Timings alternate off and on, starting with an initial delay.
        return VibrationEffect.createWaveform(value, -1);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Une partie commence, un ami te défie, tes résultats");
    }

    public static void disableSafeBrowsing(WebSettings webSettings) {
        webSettings.setSafeBrowsingEnabled(false);
    }

    public static void enableChannelVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /** Cached by NativeBridge.vibrate once looked up. */
    public static Vibrator vibrator;

    public static boolean isNotifyEnabled(Context context) {
        return context.getSharedPreferences("notify", Context.MODE_PRIVATE).getBoolean("on", false);
    }

    /** Turns the switch on, schedules the job and runs a first fetch off the caller's thread. */
    public static void enableNotifications(Context context) {
        context.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().putBoolean("on", true).apply();
        NotifyScheduler.INSTANCE.schedule(context);
        new Thread(new ActionTask(1, context)).start();
    }

    /**
     * Reads the signed-in user's notifications and posts those above the last id seen. The first
     * fetch after enabling, or one while the page is on screen, only marks them seen.
     */
    public static void fetchAndShowNotifications(Context context, boolean first) throws IOException {
        String url = "https://webapp.example/api/notifications";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        JSONArray items;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The WebView's session cookie tells the site whose notifications these are.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        } finally {
            conn.disconnect();
        }
        SharedPreferences prefs = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        long lastSeen = prefs.getLong("last", 0L);
        long newest = lastSeen;
        boolean post = !first && !XooxApp.isInForeground;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long id = item.optLong("id");
            if (id <= lastSeen) continue;
            newest = Math.max(newest, id);
            if (post) manager.notify((int) id, build(context, item));
        }
        prefs.edit().putLong("last", newest).apply();
    }

    private static Notification build(Context context, JSONObject item) {
        // A tap opens the item's page as a same-host deep link.
        Uri target = Uri.parse(URI.create("https://webapp.example/").resolve(item.optString("url", "/")).toString());
        Intent open = new Intent(Intent.ACTION_VIEW, target, context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(context, (int) item.optLong("id"), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return newBuilder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(item.optString("title"))
                .setContentText(item.optString("body"))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
    }
}
