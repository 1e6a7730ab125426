/*
 * Restarts the heartbeat system after the device boots or a package is replaced. onReceive matches
 * the action, keeps the broadcast open with goAsync, and calls HeartbeatManager initialize from an
 * IO coroutine. Any other action falls through the when and does nothing.
 */
package io.elbevia.sdk.core.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.elbevia.sdk.core.resources.WTLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WTHeartbeatBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The three actions share one branch, so a reboot and an app update take the same restart
        // path.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                WTLogger.instance.debug("=== BOOT RECEIVER TRIGGERED ===", "ElbeVia-Heartbeat")
                WTLogger.instance.debug("Action: ${intent.action}", "ElbeVia-Heartbeat")
                WTLogger.instance.debug("Device rebooted, restarting heartbeat system", "ElbeVia-Heartbeat")

                // initialize runs 5 s (5000 ms) later; the broadcast, and so the process, is held
                // until it has ended, and the catch inside the launch covers it.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        delay(5000)
                        // If getInstance returns null, initialize is skipped without an error, and
                        // the success message below is still logged.
                        HeartbeatManager.getInstance(context)?.initialize()
                        WTLogger.instance.debug("Heartbeat system restarted successfully after boot", "ElbeVia-Heartbeat")
                    } catch (e: Exception) {
                        WTLogger.instance.error("Error restarting after boot, e= ${e.message}", "ElbeVia-Heartbeat", e)
                    } finally {
                        // This runs after success and after an exception, so the held broadcast is
                        // released in both cases.
                        pendingResult?.finish()
                    }
                }
            }
        }
    }

    companion object
}
