/*
 * Handles the custom heartbeat alarm broadcast. For a matching action it sends a heartbeat and
 * then schedules the next alarm in an IO coroutine, so each alarm sets up the one after it.
 */
package io.elbevia.sdk.core.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.elbevia.sdk.core.resources.WTLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WTHeartbeatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only this action string is handled, and any other intent leaves the receiver doing
        // nothing.
        if (intent.action == "io.elbevia.sdk.HEARTBEAT") {
            try {
                val manager = HeartbeatManager.getInstance(context)
                // Holds the broadcast, and so the process, until the heartbeat is sent and the next
                // alarm set.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    manager?.sendHeartbeat()
                    manager?.scheduleNextAlarm()
                    pendingResult?.finish()
                }
                // This is logged as soon as the coroutine is launched, before the heartbeat has
                // actually been sent.
                WTLogger.instance.debug("AlarmManager heartbeat received and processed", "ElbeVia-Heartbeat")
            } catch (e: Exception) {
                WTLogger.instance.error("Error processing AlarmManager heartbeat, e= ${e.message}", "ElbeVia-Heartbeat", e)
            }
        }

    }

    companion object
}
