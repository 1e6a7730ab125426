/*
 * Sends one heartbeat each time JobScheduler runs the job. onStartJob starts an IO coroutine that
 * calls HeartbeatManager sendHeartbeat and then reports back through jobFinished. A reschedule is
 * requested only when an exception is thrown.
 */
package io.elbevia.sdk.core.services

import android.app.job.JobParameters
import android.app.job.JobService

import io.elbevia.sdk.core.resources.WTLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.util.Date

class WTHeartbeatJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        WTLogger.instance.debug("=== JOBSCHEDULER HEARTBEAT TRIGGERED ===", "ElbeVia-Heartbeat")
        WTLogger.instance.debug("Time: ${Date()}", "ElbeVia-Heartbeat")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                HeartbeatManager.getInstance(applicationContext)?.sendHeartbeat()

                WTLogger.instance.debug("JobScheduler heartbeat completed successfully", "ElbeVia-Heartbeat")
                jobFinished(params, false)
            } catch (e: Exception) {
                WTLogger.instance.error("JobScheduler heartbeat failed, e= ${e.message}", "ElbeVia-Heartbeat", e)
                jobFinished(params, true)
            }
        }

        // Returning true tells JobScheduler that the work continues in the coroutine, so the job
        // stays open until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        WTLogger.instance.debug("JobScheduler job stopped", "ElbeVia-Heartbeat")
        // Returning true asks JobScheduler to reschedule the job if it is stopped before
        // finishing.
        return true
    }

    companion object
}
