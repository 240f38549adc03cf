/*
 * Runs one of two background jobs, chosen by type. Type 0 starts an UpdateChecker thread for the
 * NativeBridge's activity, passing the "updates" preferences and the current time. Type 1 fetches
 * and shows notifications for a Context. In each branch, obj is cast to the type that branch
 * expects.
 */
package R

import android.content.Context
import app.notify.NotificationHelper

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
                try {
                    // Any exception from the fetch is caught and dropped, so the run ends without
                    // throwing.
                    NotificationHelper.fetchAndShowNotifications(
                        obj as Context, true
                                                                 )
                } catch (e: Exception) {

                }
            }
        }
    }
}
