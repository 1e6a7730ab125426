/*
 * Tests the heartbeat across its schedulers. It covers the periodic unique work named
 * WTHeartbeatWorker, the fallback to alarms when WorkManager and the job are refused, the restart
 * on boot and the alarm receiver. Each test starts tracking and waits for the first heartbeat,
 * whose trigger is "scheduler". Tests that need the worker to run on demand install a test
 * WorkManager with a SynchronousExecutor and drive it through the test driver.
 */
package io.elbevia.sdk

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.resources.WTLoggerOutput
import io.elbevia.sdk.core.services.WTHeartbeatReceiver
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

class HeartbeatTest : SdkTestBase() {

    /**
     * single() fails unless exactly one work info exists under that unique name.
     */
    private val work: WorkInfo
        get() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WTHeartbeatWorker").get().single()

    private fun startTracking() {
        initialize()
        ElbeVia.startTracking()
        received("heartbeats")
    }

    /** WorkManager that runs its work when the test says so, as Android would later. */
    private fun startTrackingWithTestWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        startTracking()
    }

    private fun runHeartbeatWork() {
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            // Periodic work runs only after both its constraints and its period delay are marked
            // met; setting both runs it now.
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
    }

    @Test
    fun initializeSchedulesTheConfiguredIntervalAndSendsOne() {
        // The 3600 given here comes back below as a 3,600,000 ms repeat interval.
        server.setIntervals(1800, 300, 3600)
        startTracking()
        assertEquals("scheduler", server.received("heartbeats").single().get("trigger").asString)
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(3_600_000L, work.periodicityInfo!!.repeatIntervalMillis)
        ElbeVia.stopTracking()
        await { work.state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun theWorkerSendsAHeartbeatWhenWorkManagerRunsIt() {
        startTrackingWithTestWorkManager()
        runHeartbeatWork()
        received("heartbeats", 2)
        // The pause lets the worker finish; runAttemptCount 0 shows it did not ask for a retry.
        Thread.sleep(300)
        assertEquals(0, work.runAttemptCount)
    }

    @Test
    fun theWorkerAsksForARetryWhenTheSendFails() {
        startTrackingWithTestWorkManager()
        // With the server down the send fails, and one counted attempt shows the worker asked for
        // a retry.
        server.stop()
        runHeartbeatWork()
        await { work.runAttemptCount == 1 }
    }

    @Test
    fun aDisabledSdkSendsNoHeartbeat() {
        startTrackingWithTestWorkManager()
        ElbeVia.setEnabled(false)
        // The work still runs, but only the heartbeat sent before disabling reaches the server.
        runHeartbeatWork()
        Thread.sleep(500)
        assertEquals(1, server.received("heartbeats").size)
    }

    @Test
    fun withoutWorkManagerAndJobSchedulerTheAlarmSendsAndSetsTheNext() {
        // WorkManager refusing work and the job refused: the heartbeat falls back to alarms.
        val workManagerDown = AtomicBoolean(false)
        // The executor rejects tasks only once workManagerDown is set, which happens after this
        // init.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setTaskExecutor { if (workManagerDown.get()) throw RejectedExecutionException() else it.run() }.build()
        )
        workManagerDown.set(true)
        val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // With job 2001 refused as well, the heartbeat has to fall back to an exact alarm.
        shadowOf(jobs).failOnJob(2001)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        startTracking()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.scheduledAlarms.single()
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        received("heartbeats", 2)
        // Firing the alarm sends a heartbeat and must replace the alarm with a new alarm object
        // rather than keep the fired one.
        await { alarms.scheduledAlarms.size == 1 && alarms.scheduledAlarms.single() !== alarm }
        workManagerDown.set(false)
        ElbeVia.stopTracking()
        // Stopping must clear every alarm and leave no pending job 2001.
        await { alarms.scheduledAlarms.isEmpty() }
        assertNull(jobs.getPendingJob(2001))
    }

    @Test
    fun theBootBroadcastStartsTheHeartbeatAgain() {
        startTracking()
        ElbeVia.stopTracking()
        await { work.state == WorkInfo.State.CANCELLED }
        // After the cancel, the boot broadcast must send a heartbeat and enqueue the work again,
        // still with trigger "scheduler".
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        received("heartbeats", 2)
        await { work.state == WorkInfo.State.ENQUEUED }
        assertTrue(server.received("heartbeats").all { it.get("trigger").asString == "scheduler" })
    }

    /** Sends [intent] as Android would and waits until its receiver has finished with it. */
    private fun broadcastAndAwaitFinish(intent: Intent) {
        val receiver = shadowOf(app).getReceiversForIntent(intent).single()
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // wentAsync shows the receiver called goAsync; the pending result's future completes only
        // when the receiver finishes.
        assertTrue(shadowOf(receiver).wentAsync())
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(30, TimeUnit.SECONDS)
    }

    @Test
    fun theAlarmBroadcastIsHeldUntilItsHeartbeatIsSent() {
        startTracking()
        broadcastAndAwaitFinish(Intent(app, WTHeartbeatReceiver::class.java).setAction("io.elbevia.sdk.HEARTBEAT"))
        // No await is needed here: the receiver held the broadcast until the second heartbeat was
        // sent.
        assertEquals(2, server.received("heartbeats").size)
    }

    @Test
    fun aBootRestartThatFailsIsCaughtAndLogged() {
        resetWorkManager() // the heartbeat manager cannot be built
        val errors = CopyOnWriteArrayList<String>()
        // A CopyOnWriteArrayList lets the test thread read entries while the logger adds them.
        WTLogger.instance.addOutput(WTLoggerOutput { level, _, message, _ -> if (level == WTLogLevel.ERROR) errors.add(message) })
        broadcastAndAwaitFinish(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(errors.any { it.startsWith("Error restarting after boot") })
    }
}
