/*
 * Runs scheduled notification work as a JobService: it starts HostTask on a new thread and reports
 * the job as still in progress.
 */
package com.telrania.app

import R.HostTask

import android.app.job.JobParameters
import android.app.job.JobService

class NotifyJob : JobService() {
    companion object {
        @JvmField
        val jobId: Int = 0
    }

    override fun onStartJob(params: JobParameters): Boolean {
        Thread(HostTask(this, params, 3)).start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
