/*
 * Holds the SDK's runtime state and routes calls to the tracker, the configuration, the stored
 * data and the logger. initialize checks the config, sets the log level, starts Sentry and runs
 * configuration in a background coroutine. sdkInitialized is set only after that finishes, while
 * tracker.initialize runs at once. startTracking polls the flag, so tracking requested early is
 * retried. destroy and clearDataAndStop reset the flag, so initialize can run again.
 */
package io.elbevia.sdk.core

import android.content.Context
import android.net.Uri
import io.elbevia.sdk.core.models.WTDeeplinkError
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.resources.WTLoggerOutput
import io.elbevia.sdk.core.resources.WTResources
import io.elbevia.sdk.core.services.SentryManager
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.SafeScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ElbeViaInstance(context: Context) {

    /**
     * Becomes true only after configureSDK returns without throwing; a failure leaves it false, so
     * startTracking retries until it hits its limit.
     */
    var sdkInitialized: Boolean = false
    private val configure = WTConfigure.getInstance(context)
    private val tracker = WTTracker.getInstance(context)
    private val storage = WTStorageManager.getInstance(context)
    private val sentryManager = SentryManager(context)


    /**
     * A blank token or secret returns before anything starts, including tracker.initialize.
     */
    fun initialize(initialConfig: WTInitialConfig) {
        if (initialConfig.appToken.isBlank()) {
            WTLogger.getInstance().error("‼️ AppToken is empty!")
            return
        }
        if (initialConfig.clientSecret.isBlank()) {
            WTLogger.getInstance().error("‼️ ClientSecret is empty!")
            return
        }
        if (sdkInitialized) {
            WTLogger.getInstance().warning("SDK already initialized!")
            return
        }
        setLogLevel(initialConfig.logLevel ?: WTResources.Defaults.LOG_LEVEL)
        sentryManager.init()
        // Configuration runs asynchronously, so initialize returns before the flag is set.
        SafeScope.launch {
            try {
                configure.configureSDK(initialConfig)
                sdkInitialized = true

                if (initialConfig.startTrackerAutomatically) {
                    SafeScope.launch {
                        // trackingWaitingTime is in seconds: a value of 5 waits 5000 ms before
                        // startTracking is called.
                        delay(initialConfig.trackingWaitingTime * 1000L)
                        startTracking()
                    }
                }
            } catch (t: Throwable) {
                WTLogger.getInstance().error(t.message ?: "Some Exception Happened!", throwable = t)
            }
        }
        // Runs synchronously right after the launch, so it does not wait for configureSDK.
        tracker.initialize()
    }


    /**
     * Clearing the flag lets a later initialize get past its already-initialized check.
     */
    fun destroy() {
        tracker.destroy()
        sdkInitialized = false
    }

    fun addLoggerOutput(output: WTLoggerOutput) =
        WTLogger.getInstance().addOutput(output)

    fun setLogLevel(level: WTLogLevel) = WTLogger.getInstance().setLogLevel(level)
    fun setEnabled(enabled: Boolean) {
        // The stored flag changes only when the stored config has sdkEnabled exactly true; with a
        // null config or false, the call is ignored.
        if (storage.config?.sdkEnabled != true) return
        storage.sdkEnabled = enabled
    }

    fun isEnabled(): Boolean = storage.sdkEnabled

    fun setFCMToken(token: String) = tracker.checkPushToken(token)

    // Retries every 3s until the SDK is initialized, giving up after 30 attempts.
    fun startTracking(attempt: Int = 0) {
        // Each retry is a fresh call launched in a coroutine, so the stack does not grow. Attempt
        // 29 still schedules one more call, which stops here.
        if (attempt >= 30) {
            WTLogger.getInstance().debug("‼️ Start Tracking: Max attempt reached! check logs.")
            return
        }
        if (!sdkInitialized) {
            WTLogger.getInstance().debug("Start Tracking: SDK is not initialized yet, try after 3s ...")
            SafeScope.launch {
                delay(3_000L)
                startTracking(attempt = attempt + 1)
            }
            return
        }
        // A disabled SDK returns without retrying, unlike the not-initialized case.
        if (!storage.sdkEnabled) {
            WTLogger.getInstance().warning("Start Tracking: SDK is not enabled!")
            return
        }
        tracker.startTracking()
    }

    fun stopTracking() = tracker.stopTracking()

    fun logEvent(event: WTEvent) {
        tracker.makeEvent(event)
    }

    fun setOnDeeplinkListener(callback: (error: WTDeeplinkError?, deeplink: Uri?) -> Unit) =
        tracker.setDeeplinkCallback(callback)

    fun setPackagesInfo() = tracker.checkPackagesInfo(forceGet = true)

    fun clearDataAndStop() {
        WTLogger.getInstance().info("✋ Data cleared and SDK stopped!")
        // Storage is cleared first, then the tracker is destroyed and sdkInitialized drops to
        // false.
        storage.clear()
        destroy()
    }

    fun isElbeViaNotificationPayload(payload: Map<String, String>): Boolean =
        tracker.checkNotificationPayload(payload)

    /**
     * These getters read storage directly and return null when nothing has been stored.
     */
    fun getADID(): String? = storage.gaIdInfo?.id

    fun getReferrer(): String? = storage.referrerInfo?.referrer

    fun getLastDeeplink(): String? = storage.appDeepLink

    fun getDeferredDeeplink(): String? = storage.deferredData?.deeplink

}
