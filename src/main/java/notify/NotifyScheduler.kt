/*
 * Submits a periodic job that runs NotifyJob every 30 minutes and needs some network connection,
 * but only while NotificationHelper reports notifications as enabled. onPermissionGranted simply
 * hands off to NotificationHelper.enableNotifications.
 */
package notify

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import app.notify.NotificationHelper
import com.telrania.app.NotifyJob

/** Schedules the background notification job while the app's switch is on. */
object NotifyScheduler {

    fun schedule(context: Context) {
        // Returning here leaves any job that is already scheduled in place; nothing in this method
        // cancels a job.
        if (!NotificationHelper.isNotifyEnabled(context)) return
        // Id 77 is the one NativeBridge.notifyOff cancels; scheduling again replaces the job.
        val job = JobInfo.Builder(77, ComponentName(context, NotifyJob::class.java))
            .setPeriodic(30 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        // getSystemService may return null, and then scheduling is skipped without any error.
        context.getSystemService(JobScheduler::class.java)?.schedule(job)
    }

    /** The system granted the permission the page asked for: same as "notify" when already granted. */
    fun onPermissionGranted(context: Context) {
        NotificationHelper.enableNotifications(context)
    }
}
