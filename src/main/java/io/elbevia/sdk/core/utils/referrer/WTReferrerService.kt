/*
 * Fetches install-referrer data once and exposes it through companion state. runTasks reads the
 * storage cache first; on a miss, getReferrerInfo runs on the IO dispatcher, checks that the
 * referrer library loads, queries it while forwarding its log messages to WTLogger, and maps the
 * result to WTReferrerInfo before caching and publishing it.
 */
package io.elbevia.sdk.core.utils.referrer

import android.content.Context
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.referrer.WTInstallReferrer
import io.elbevia.sdk.referrer.utils.CustomLogger
import io.elbevia.sdk.referrer.utils.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WTReferrerService(
    private val context: Context
) {

    private val logger: WTLogger = WTLogger.getInstance()
    private val storage: WTStorageManager = WTStorageManager.getInstance(context)


    /**
     * Returns null when the library can't be loaded, when it yields null, or when any throwable is
     * caught; otherwise it copies referrer, src, clickTime and installTime.
     */
    private suspend fun getReferrerInfo(): WTReferrerInfo? {
        return withContext(Dispatchers.IO) {

            try {

                if (!isReferrerInfoAvailable()) {
                    WTLogger.getInstance().warning("ElbeVia Referrer Plugin is not available")
                    return@withContext null
                }

                WTInstallReferrer.getInstallReferrer(context, object : CustomLogger() {
                    override fun log(level: LogLevel, message: String, throwable: Throwable?) {
                        //log referrer messages as ElbeVia SDK messages
                        WTLogger.getInstance().log(WTLogLevel.fromPriority(level.priority), message = message, throwable = throwable)
                    }

                })?.let {
                    return@withContext WTReferrerInfo(
                        it.referrer,
                        it.src,
                        it.clickTime,
                        it.installTime
                    )
                }

            } catch (ex: Throwable) {
                logger.error("Failed to get Referrer Info: $ex", throwable = ex)
            }

            return@withContext null
        }
    }

    private fun isReferrerInfoAvailable(): Boolean {
        // Touching the object inside runCatching turns any throwable raised while loading it, such
        // as a missing class, into false.
        return runCatching { WTInstallReferrer }.onFailure { error ->
            WTLogger.getInstance().info(
                "ElbeVia-referrer sdk is not available, " +
                        "error= $error"
            )
        }.isSuccess
    }

    companion object {
        var referrerData: WTReferrerInfo? = null
            private set

        /**
         * Set to true after each runTasks finishes, even when no referrer data was found, so it
         * marks a finished attempt rather than success.
         */
        var isInitialized: Boolean = false
            private set

    }

    suspend fun runTasks() {

        val cachedReferrerData = storage.referrerInfo
        if (cachedReferrerData != null) {
            referrerData = cachedReferrerData
            isInitialized = true
            return
        }

        val referrerData = getReferrerInfo()

        // Only a non-null result is stored, so after a failed lookup the cache stays empty and the
        // next runTasks queries again.
        referrerData?.let {
            storage.referrerInfo = it
        }

        // The Companion prefix is needed because the local referrerData shadows the companion
        // property.
        Companion.referrerData = referrerData

        Companion.isInitialized = true
        return
    }
}
