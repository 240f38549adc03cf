package R

import android.content.Context
import app.notify.NotificationHelper2

/**
 * type decides the cast applied to obj; an obj of the wrong type throws ClassCastException in run.
 */
class ActionTask(
    val type: Int,
    val obj: Any?
        ) : Runnable {

    override fun run() {
        when (type) {
            0 -> {
                (obj as NativeBridge).activity.run {
                    // Vérification des mises à jour en arrière-plan
                    Thread(
                        UpdateChecker(
                            getSharedPreferences(
                                "updates",
                                Context.MODE_PRIVATE
                            ),
                            System.currentTimeMillis(),
                            true,
                            this
                                            )
                    ).start()
                }
            }

            1 -> {
                // Failures are swallowed so the runnable never throws out of its executor.
                try {
                    NotificationHelper2.fetchAndShowNotifications(
                        obj as Context, true
                                                                 )
                } catch (e: Exception) {

                }
            }

            2 -> {
                (obj as androidx.fragment.app.s_2).i()
            }

            else -> {
                // Every type other than 0, 1 or 2 lands here.
                androidx.activity.h_2.a(obj as androidx.activity.h_2)
            }
        }
    }
}
