/*
 * Reads an OAID through the oaid module on the IO dispatcher and records it both in storage and in
 * companion-object state. runTasks first checks the stored config flag, and when OAID reading is
 * off it only marks the service initialized. Otherwise it fetches the id and moves the stored info
 * to oldOaIdInfo when the id has changed. It then copies the stored info into oaIdData before
 * setting isInitialized.
 */
package io.elbevia.sdk.core.utils.adid

import android.content.Context
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.oaid.WTOaidUtils
import io.elbevia.sdk.oaid.utils.CustomLogger
import io.elbevia.sdk.oaid.utils.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WTOAIdService (private val context: Context){

    private val logger = WTLogger.instance
    private val storage = WTStorageManager.getInstance(context)

    /**
     * Returns null if the module cannot be loaded, if getOaidInfo returns null, or if anything
     * throws. The module's log messages are forwarded to WTLogger with their priority mapped.
     */
    private suspend fun getAdvertisingIdInfo(): WTAdIdInfo? = withContext(Dispatchers.IO) {
        try {

            if (!isAdvertisingInfoAvailable()) {
                WTLogger.instance.warning("ElbeVia OAID Plugin is not available")
                return@withContext null
            }

            val adInfo = WTOaidUtils.getOaidInfo(context, object : CustomLogger() {
                override fun log(level: LogLevel, message: String, e: Throwable?) {
                    WTLogger.instance.log(WTLogLevel.fromPriority(level.priority), message = message, throwable = e)
                }
            })

            adInfo?.let {
                WTAdIdInfo(
                    // An all-zero OAID means the id is not available
                    it.oaid.let { value -> if (value != "00000000-0000-0000-0000-000000000000") value else null },
                    it.src,
                    it.trackingEnabled,
                    it.attempt
                )
            }

        } catch (ex: Throwable) {
            logger.error("Failed to get OA Advertising Info: $ex", throwable = ex)
            null
        }
    }

    private fun isAdvertisingInfoAvailable(): Boolean {
        return try {
            // Touching the object loads its class, so a missing oaid module throws here (for
            // example NoClassDefFoundError) and the check returns false.
            WTOaidUtils
            true
        } catch (e: Throwable) {
            WTLogger.instance.info("ElbeVia-oaid sdk is not available, error= $e")
            false
        }
    }

    companion object {
        var oaIdData: WTAdIdInfo? = null
            private set

        var isInitialized: Boolean = false
            private set
    }

    suspend fun runTasks() {

        if (storage.initialConfig?.oaidEnabled != true) {
            logger.debug("Reading OAID is not enabled")
            isInitialized = true
            return
        }

        val adIdInfo = getAdvertisingIdInfo()

        adIdInfo?.let {
            // The previous info is replaced only when the id differs, so fetching the same id
            // again keeps the earlier saved value.
            if(it.id != storage.oaIdInfo?.id) {
                storage.oldOaIdInfo = storage.oaIdInfo
            }
            storage.oaIdInfo = it
        }

        // A failed fetch leaves storage unchanged, so oaIdData then holds the last info stored
        // before this run.
        oaIdData = storage.oaIdInfo
        isInitialized = true

    }

}
