/*
 * Sends one heartbeat as a WorkManager task and maps the outcome to a WorkManager result. After a
 * failed send or an exception, it retries a limited number of times.
 */
package io.elbevia.sdk.core.services

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import io.elbevia.sdk.core.resources.WTLogger

class WTHeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val manager = HeartbeatManager.getInstance(applicationContext)
            // A null manager counts as a failed send, so it takes the retry path.
            val success = manager?.sendHeartbeat() ?: false

            WTLogger.instance.debug("WorkManager heartbeat completed successfully with result= $success", "ElbeVia-Heartbeat")

            if (success) {
                Result.success()
            } else if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }

        } catch (e: Exception) {
            WTLogger.instance.error("WorkManager heartbeat failed, e= ${e.message}", "ElbeVia-Heartbeat", e)

            if (runAttemptCount < 3) {
                Result.retry()
            } else {
                Result.failure()
            }

        }
    }

    companion object
}
