/*
 * Executor that posts each task to the activity's main handler, so tasks run later on that
 * handler's thread in post order.
 */
package R;

import com.telrania.app.MainActivity;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {

    public final MainActivity activity;

    public MainThreadExecutor(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void execute(Runnable runnable) {
        activity.mainHandler.post(runnable);
    }
}
