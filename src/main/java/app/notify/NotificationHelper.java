package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.VibrationEffect;
import android.webkit.WebSettings;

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
}
