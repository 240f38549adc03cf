package R

import com.telrania.app.MainActivity

class StaleNotifier(private val h: MainActivity) : Function1<String, Unit> {
    override fun invoke(r: String): Unit {
        // The string argument is unused. Posting to mainHandler runs the stale callback on the UI
        // thread, where WebView calls must go.
        h.mainHandler.post(MainTask(h,1))
        return
    }
}
