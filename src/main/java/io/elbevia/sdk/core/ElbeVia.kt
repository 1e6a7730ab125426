/*
 * Acts as a process-wide facade that holds at most one ElbeViaInstance and forwards each public
 * call to it. The instance is created lazily, under a lock on this object, from the application
 * context. initialize creates the instance if needed and then passes on the config. Most calls go
 * through getInstance, which logs an error and returns null before setup, so those calls do
 * nothing and return null. The Boolean getters fall back to false instead.
 */
package io.elbevia.sdk.core

import android.content.Context
import android.net.Uri
import androidx.annotation.VisibleForTesting
import io.elbevia.sdk.core.models.WTDeeplinkError
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.resources.WTLoggerOutput

@Suppress("TooManyFunctions")
object ElbeVia {

    /**
     * Volatile, so an instance written under the lock is visible to the unsynchronized reads in
     * getInstance and isInitialized.
     */
    @Volatile
    private var instance: ElbeViaInstance? = null

    /**
     * Logs on every call made before setup, then returns null; callers use safe calls, so a
     * missing setup turns each forwarded call into a no-op.
     */
    internal fun getInstance(): ElbeViaInstance? {
        if (instance == null) {
            WTLogger.getInstance().error("ElbeVia is not initialized. Call ElbeVia.initialize(...) first.")
        }
        return instance
    }


    @VisibleForTesting
    fun resetInstance() {
        synchronized(this) {
            instance = null
        }
    }

    fun setInstanceForTesting(testInstance: ElbeViaInstance) {
        synchronized(this) {
            instance = testInstance
        }
    }

    /**
     * The check and the creation run under the same lock, so concurrent callers create at most one
     * instance. A later call keeps the existing instance whatever context it passes, and the
     * object stores the application context, not the given one.
     */
    @JvmStatic
    fun ensureInitialized(context: Context) {
        synchronized(this) {
            if (instance == null) {
                instance = ElbeViaInstance(context.applicationContext)
            }
        }
    }

    /**
     * An existing instance is reused; calling this again forwards the new config, which
     * ElbeViaInstance ignores once its own sdkInitialized flag is set.
     */
    @JvmStatic
    fun initialize(context: Context, initialConfig: WTInitialConfig) {
        if (instance == null) {
            ensureInitialized(context)
        }
        instance!!.initialize(initialConfig)
    }

    /**
     * Reads the field directly instead of going through getInstance, so a query before setup logs
     * nothing and yields false.
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = instance?.sdkInitialized ?: false

    @JvmStatic
    fun destroy() = getInstance()?.destroy()

    @JvmStatic
    fun addLoggerOutput(output: WTLoggerOutput) = getInstance()?.addLoggerOutput(output)

    @JvmStatic
    fun setLogLevel(level: WTLogLevel) = getInstance()?.setLogLevel(level)

    @JvmStatic
    fun setEnabled(enabled: Boolean) = getInstance()?.setEnabled(enabled)

    @JvmStatic
    val isEnabled: Boolean
        get() = getInstance()?.isEnabled() ?: false

    @JvmStatic
    fun setFCMToken(token: String) = getInstance()?.setFCMToken(token)

    @JvmStatic
    fun startTracking() = getInstance()?.startTracking()

    @JvmStatic
    fun stopTracking() = getInstance()?.stopTracking()

    @JvmStatic
    fun logEvent(event: WTEvent) = getInstance()?.logEvent(event)

    @JvmStatic
    fun setOnDeeplinkListener(callback: (error: WTDeeplinkError?, deeplink: Uri?) -> Unit) =
        getInstance()?.setOnDeeplinkListener(callback)

    @JvmStatic
    fun setPackagesInfo() = getInstance()?.setPackagesInfo()

    @JvmStatic
    fun clearDataAndStop() = getInstance()?.clearDataAndStop()

    /**
     * Before setup this returns false, so every payload is treated as not belonging to the SDK.
     */
    @JvmStatic
    fun isElbeViaNotificationPayload(payload: Map<String, String>): Boolean =
        getInstance()?.isElbeViaNotificationPayload(payload) ?: false


    @JvmStatic
    fun getADID(): String? = getInstance()?.getADID()

    @JvmStatic
    fun getReferrer(): String? = getInstance()?.getReferrer()

    @JvmStatic
    fun getLastDeeplink(): String? = getInstance()?.getLastDeeplink()

    @JvmStatic
    fun getDeferredDeeplink(): String? = getInstance()?.getDeferredDeeplink()

}
