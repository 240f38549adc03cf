/*
 * Keeps one process-wide ContextClient, created on the first request and reused by every later
 * call.
 */
package app.notify;

import android.content.Context;

import client.ContextClient;

public final class CacheHolder {
    public static final CacheHolder instance = new CacheHolder();
    public ContextClient cache = null;

    /** Lazily creates the shared instance, preferring the application context. */
    public static ContextClient getCache(Context context) {
        // Locking the singleton means the client is created only once even when threads race.
        synchronized (instance) {
            if (instance.cache == null) {
                // Falls back to the given context when getApplicationContext returns null.
                Context appContext = context.getApplicationContext();
                instance.cache = new ContextClient(1, appContext != null ? appContext : context);
            }
            return instance.cache;
        }
    }
}
