/*
 * Schedules a recurring heartbeat with WorkManager first, JobScheduler second and AlarmManager
 * last, and sends one heartbeat right away on every initialize call. The single instance holds the
 * storage, API client and fields builder that every heartbeat shares. It also holds the unique
 * work name, job id 2001 and the pending intent, which are used both to schedule and to cancel.
 * The interval comes from the stored config in seconds and defaults to 21600 s. When exact alarms
 * are chosen, scheduleNextAlarm must be called after each trigger to re-arm, and shutdown clears
 * the instance so the next getInstance builds a fresh one.
 */
package io.elbevia.sdk.core.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import io.elbevia.sdk.core.core.fields_builder.WTHeartbeatFieldsBuilder
import io.elbevia.sdk.core.network.WTApiClient
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from getInstance, which always passes the
 * application context; that context is kept by the system-service and scheduler fields below.
 */
class HeartbeatManager private constructor(context: Context) : CoroutineScope {

    companion object {

        /**
         * The setter is private, so code outside this class cannot change it; when false,
         * getInstance returns null and initialize returns at once.
         */
        var enabled = true
        private set

        @Volatile
        private var instance: HeartbeatManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one. It
         * returns null while disabled, even if an instance already exists.
         */
        fun getInstance(context: Context): HeartbeatManager? {
           if(!enabled) return null;
            return instance ?: synchronized(this) {
                instance ?: HeartbeatManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

    }

    private val storageManager = WTStorageManager.getInstance(context)
    private val apiClient = WTApiClient.getInstance(context)

    // Coroutine management
    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failing child from cancelling the others, and shutdown cancels
     * this job; the initial heartbeat in initialize runs in its own new scope, not under this job.
     */
    override val coroutineContext = Dispatchers.IO + job

    // Dependencies
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val workManager = WorkManager.getInstance(context)
    private val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    private val jobComponent = ComponentName(context, WTHeartbeatJobService::class.java)

    // PendingIntent for AlarmManager
    private val hbIntent = Intent(context, WTHeartbeatReceiver::class.java).apply {
        action = "io.elbevia.sdk.HEARTBEAT"
    }
    /**
     * Request code 1001 and this intent identify the alarm, so the same object is used to set and
     * to cancel it; FLAG_UPDATE_CURRENT reuses a matching pending intent instead of creating a
     * second one.
     */
    private val hbPendingIntent = PendingIntent.getBroadcast(
        context,
        1001,
        hbIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )


    // Shared fields builder
    private val heartbeatFieldsBuilder = WTHeartbeatFieldsBuilder(context)

    /**
     * Set only by setupAlarmManagerFallback, so it stays false when WorkManager or JobScheduler
     * was chosen.
     */
    private var isUsingExactAlarms = false


    /**
     * The config value is a string of seconds: "3600" gives 3_600_000 ms, while a non-numeric
     * string or a missing config both give 21_600_000 ms.
     */
    private fun getHeartbeatIntervalInMs(): Long {
        val heartbeatInterval = storageManager.config?.heartbeatInterval

        val intervalInMs = if (heartbeatInterval != null) {
            (heartbeatInterval.toLongOrNull() ?: 21600L) * 1000L
        } else {
            21600000L // 6 hours fallback
        }

        return intervalInMs
    }

    // Sets up the first scheduler that succeeds, then sends an initial heartbeat
    fun initialize() {
        if (!enabled) return

        // The finally block launches the initial heartbeat whether a scheduler returned early, all
        // fell through, or one threw.
        try {
            // 1. Try WorkManager first
            if (setupWorkManager()) {
                WTLogger.getInstance().debug("Heartbeat initialized with WorkManager with ${getHeartbeatIntervalInMs() / 1000}s interval!", "ElbeVia-Heartbeat")
                getHeartbeatStatus()
                return
            }

            // 2. Try JobScheduler second (Android's native)
            if (setupJobScheduler()) {
                WTLogger.getInstance().debug("Heartbeat initialized with JobScheduler with ${getHeartbeatIntervalInMs() / 1000}s interval!", "ElbeVia-Heartbeat")
                return
            }

            // 3. Fallback to AlarmManager last
            setupAlarmManagerFallback()
            WTLogger.getInstance().debug("Heartbeat initialized with AlarmManager with ${getHeartbeatIntervalInMs() / 1000}s interval!", "ElbeVia-Heartbeat")

        }finally {
            // The heartbeat is sent with the default trigger "scheduler", and its Boolean result
            // is only logged.
            CoroutineScope(Dispatchers.IO).launch {
                val result = sendHeartbeat();
                WTLogger.getInstance().debug("sendHeartbeat-RESULT => $result")
            }
        }
    }

    // Exact alarms are one-shot, so they have to be rescheduled after each trigger
    fun scheduleNextAlarm() {
        // This is a no-op for the inexact repeating alarm and for the other schedulers, because
        // those repeat on their own.
        if (isUsingExactAlarms) {
            scheduleNextExactAlarm()
        }
    }

    private fun scheduleNextExactAlarm() {
        try {
            // Elapsed realtime matches ELAPSED_REALTIME_WAKEUP; with now at 1_000_000 and a
            // 21_600_000 interval, the alarm fires at 22_600_000.
            val next = SystemClock.elapsedRealtime() + getHeartbeatIntervalInMs()
            // This alarm fires once, even in Doze, and must be set again through
            // scheduleNextAlarm.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, hbPendingIntent)
            WTLogger.getInstance().debug("Exact alarm set with setExactAndAllowWhileIdle", "ElbeVia-Heartbeat")
        } catch (e: Exception) {
            WTLogger.getInstance().error("Failed to schedule next alarm", "ElbeVia-Heartbeat", e)
        }
    }

    // Alarm MANAGER
    private fun setupAlarmManagerFallback() {
        try {
            // Cancel any existing alarm
            alarmManager.cancel(hbPendingIntent)

            val triggerTimeMillis = SystemClock.elapsedRealtime() + getHeartbeatIntervalInMs()

            // Check for exact alarm permission on Android 12+
            val canUseExactAlarms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 this is false unless the app holds the exact-alarm grant, which
                // sends setup to the inexact branch.
                alarmManager.canScheduleExactAlarms()
            } else {
                true // Exact alarms don't require permission on older versions
            }

            if (canUseExactAlarms) {
                // Exact alarm approach - more precise timing
                isUsingExactAlarms = true
                // For exact alarms, we need to reschedule after each trigger since setExactAndAllowWhileIdle is one-shot
                scheduleNextExactAlarm()
            } else {
                // Fallback to repeating alarm - no reboot persistence
                isUsingExactAlarms = false
                // The first run is one interval from now and later runs repeat at that interval,
                // with the timing left to the system.
                alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTimeMillis,
                    getHeartbeatIntervalInMs(),
                    hbPendingIntent
                )
                WTLogger.getInstance().debug("Inexact repeating alarm set", "ElbeVia-Heartbeat")
            }
        } catch (e: Exception) {
            WTLogger.getInstance().error("AlarmManager setup failed, e= ${e.message}", throwable = e)
        }
    }

    // JOB-SCHEDULER
    private fun setupJobScheduler(): Boolean {
        return try {
            // Scheduling the same id 2001 again replaces the existing job, and shutdown cancels by
            // this id.
            val builder = JobInfo.Builder(2001, jobComponent)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true) // survives reboots
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)

            // JobScheduler raises periods below its 15-minute minimum, and the job may run within
            // the last 5 minutes of each period.
            builder.setPeriodic(getHeartbeatIntervalInMs(), 5 * 60_000L) // 5-min flexible window

            val jobInfo = builder.build()
            // The method returns true only for RESULT_SUCCESS, so a RESULT_FAILURE moves
            // initialize on to AlarmManager.
            jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS
        } catch (e: Exception) {
            WTLogger.getInstance().error("JobScheduler setup failed, e=${e.message}", "ElbeVia-Heartbeat", e)
            false
        }
    }

    // WORK-MANAGER
    private fun setupWorkManager(): Boolean {
        return try {
            // First, check existing work
            val existingWorkStatuses = workManager.getWorkInfosForUniqueWork("WTHeartbeatWorker").get()
            WTLogger.getInstance().debug("Existing work count: ${existingWorkStatuses.size}", "ElbeVia-Heartbeat")

            existingWorkStatuses.forEach { workInfo ->
                WTLogger.getInstance().debug("Work state: ${workInfo.state}, Run attempt: ${workInfo.runAttemptCount}, Next schedule: ${workInfo.nextScheduleTimeMillis}", "ElbeVia-Heartbeat")
            }

            // Create constraints with less restrictive settings
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiresStorageNotLow(false)
                .build()

            // WorkManager raises periodic intervals below 15 minutes to that minimum.
            val intervalMs = getHeartbeatIntervalInMs()

            // Use periodic work for actual heartbeats
            val periodicWorkRequest = PeriodicWorkRequestBuilder<WTHeartbeatWorker>(
                intervalMs, TimeUnit.MILLISECONDS,
            )
                .setConstraints(constraints)
                .addTag("WTHeartbeatWorker")
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5, TimeUnit.MINUTES)
                .build()

            // UPDATE keeps the existing unique work but applies the latest request
            workManager.enqueueUniquePeriodicWork(
                "WTHeartbeatWorker",
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicWorkRequest
            )

            // True means the enqueue call returned without throwing, not that any work has run.
            true
        } catch (e: Exception) {
            WTLogger.getInstance().error("WorkManager setup failed, e= ${e.message}", "ElbeVia-Heartbeat", e)
            false
        }
    }

    // Helper method to get heartbeat status for debugging
    fun getHeartbeatStatus(): String {
        // Like setupWorkManager, this blocks on get() and should not be called from the main
        // thread.
        val workInfos = workManager.getWorkInfosForUniqueWork("WTHeartbeatWorker").get()
        return buildString {
            appendLine("Work count: ${workInfos.size}")
            workInfos.forEach { workInfo ->
                appendLine("ID: ${workInfo.id}")
                appendLine("State: ${workInfo.state}")
                appendLine("Run attempt: ${workInfo.runAttemptCount}")
                appendLine("Next schedule: ${Date(workInfo.nextScheduleTimeMillis)}")
                appendLine("Output data: ${workInfo.outputData}")
                appendLine("---")
            }

            val lastHeartbeatMs = storageManager.lastHeartbeat
            if (lastHeartbeatMs != null) {
                // Integer division truncates, so a difference of 7_259_999 ms is reported as 120
                // minutes.
                val minutesAgo = (System.currentTimeMillis() - lastHeartbeatMs) / 1000 / 60
                appendLine("Last heartbeat: $minutesAgo minutes ago")
            }
        }
    }

    // SHARED HEARTBEAT METHOD
    suspend fun sendHeartbeat(trigger: String = "scheduler"): Boolean {
        return try {
            // A disabled or unconfigured SDK returns true, so a skipped heartbeat counts as
            // success; only an exception yields false.
            if(!storageManager.sdkEnabled){
                WTLogger.getInstance().warning("SDK is not enabled for sending heartbeat!")
                return true;
            }

            if(storageManager.wiseId == null || storageManager.initialConfig == null){
                WTLogger.getInstance().warning("SDK is not configured for sending heartbeat!")
                return true;
            }

            heartbeatFieldsBuilder.copyWithTrigger(trigger).run {
                val heartbeatFields = build(false)

                // The timestamp is stored before the request, so it records the attempt even when
                // doSendHeartbeat returns false or throws.
                storageManager.lastHeartbeat = System.currentTimeMillis()

                return@sendHeartbeat apiClient.doSendHeartbeat(heartbeatFields);
            }
        } catch (e: Throwable) {
            // The catch covers any Throwable, which is logged and turned into false.
            WTLogger.getInstance().error("Error sending heartbeat, e= ${e.message}", throwable = e)
            false
        }
    }

    /**
     * Cancels all three schedulers, because any of them may be active. It then cancels the
     * coroutine job and sets instance to null, so a later getInstance builds a new manager.
     */
    fun shutdown() {
        try {
            // Cancel WorkManager
            workManager.cancelUniqueWork("WTHeartbeatWorker")

            // Cancel JobScheduler
            jobScheduler.cancel(2001)

            // Cancel AlarmManager
            alarmManager.cancel(hbPendingIntent)
            // Cancelling the pending intent itself makes it unusable; a new instance creates a new
            // one in its constructor.
            hbPendingIntent.cancel()

            // Cancel coroutines
            job.cancel()

            // Reset instance
            instance = null

            WTLogger.getInstance().debug("Heartbeat system shutdown", "ElbeVia-Heartbeat")
        } catch (e: Exception) {
            WTLogger.getInstance().error("Error during shutdown, e=${e.message}", "ElbeVia-Heartbeat", e)
        }
    }
}
