/*
 * Reads the device OAID through the HMS advertising-identifier client. getInfo switches to the IO
 * dispatcher and calls getOaidInfo with rising attempt numbers. It returns the first result with a
 * non-null oaid, or logs and returns null.
 */
package io.elbevia.sdk.oaid.clients

import android.content.Context
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import io.elbevia.sdk.oaid.WTOaidInfo
import io.elbevia.sdk.oaid.utils.CustomLogger
import io.elbevia.sdk.oaid.utils.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class HmsSdkClient : OaidClientProvider {

    private suspend fun getOaidInfo(
        context: Context,
        attempt: Int,
        logger: CustomLogger,
    ): WTOaidInfo? {
        // The timeout grows with the attempt: 3000 ms on attempt 1 and 6000 ms on attempt 2, and
        // expiry yields null.
        return withTimeoutOrNull(attempt * 3000L) {
            try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)?.run {
                    // The flag is true only when limit-ad-tracking is off.
                    WTOaidInfo(id, "hms", !isLimitAdTrackingEnabled, attempt)
                }
            } catch (exception: Throwable) {
                logger.log(
                    LogLevel.ERROR,
                    "Exception while reading oaid using hms ${exception.message}",
                    exception,
                )
                null
            }
        }
    }

    override suspend fun getInfo(context: Context, logger: CustomLogger): WTOaidInfo? = withContext(Dispatchers.IO) {
        val maxAttempt = 3

        // until excludes maxAttempt, so i takes only the values 1 and 2.
        for (i in 1 until maxAttempt) {
            val result = getOaidInfo(context, i, logger)
            if (result?.oaid != null) return@withContext result
        }

        logger.log(LogLevel.INFO, "Fail to read the OAID using HMS, max attempt reached!")

        return@withContext null
    }
}
