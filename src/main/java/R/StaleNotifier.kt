/*
 * Ignores the version it receives and posts MainTask kind 1 to the main handler.
 */
package R

import com.telrania.app.MainActivity

class StaleNotifier(private val activity: MainActivity) : Function1<String, Unit> {
    override fun invoke(version: String) {
        activity.mainHandler.post(MainTask(activity, 1))
        return
    }
}
