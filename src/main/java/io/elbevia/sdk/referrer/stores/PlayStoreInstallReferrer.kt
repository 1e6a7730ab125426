/*
 * Reads the Google Play install referrer and returns it as a ReferrerInfo, or null when it cannot
 * be read. getInstallReferrer runs on the IO dispatcher, limits the wait to five seconds and turns
 * any error into a logged null. fetchReferrer turns the library's callback-based connection into a
 * suspending call. Every branch that resumes the coroutine also ends the client connection.
 */
package io.elbevia.sdk.referrer.stores

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import io.elbevia.sdk.referrer.ReferrerInfo
import io.elbevia.sdk.referrer.utils.CustomLogger
import io.elbevia.sdk.referrer.utils.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PlayStoreInstallReferrer : InstallReferrerProvider {

    /**
     * A timeout or any other throwable, including one raised through fetchReferrer's
     * resumeWithException, is logged and becomes null.
     */
    override suspend fun getInstallReferrer(context: Context, logger: CustomLogger): ReferrerInfo? =
        withContext(Dispatchers.IO) {

            try {
                if (!isInstallReferrerAvailable()) {
                    logger.log(LogLevel.INFO, "PlayStore referrer is not available")
                    return@withContext null
                }
                // Limit is 5000 ms. If setup never reports, withTimeout cancels fetchReferrer, its
                // cancellation handler ends the connection, and the exception is caught below.
                withTimeout(5000) { fetchReferrer(context, logger) }
            } catch (e: TimeoutCancellationException) {
                logger.log(LogLevel.ERROR, "PlayStore referrer timeout occurred", e)
                null
            } catch (e: Throwable) {
                logger.log(LogLevel.ERROR, "PlayStore referrer exception occurred: $e", e)
                null
            }
        }

    /**
     * Suspends until the setup callback resumes it or the caller cancels.
     */
    internal suspend fun fetchReferrer(
        context: Context,
        logger: CustomLogger
    ): ReferrerInfo? = suspendCancellableCoroutine { cont ->

        val client = InstallReferrerClient.newBuilder(context).build()

        client.startConnection(object : InstallReferrerStateListener {

            // On OK the details are read. The two known failure codes and any other code log a
            // warning and resolve to null.
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {

                    InstallReferrerClient.InstallReferrerResponse.OK -> {

                        try {
                            // Reading installReferrer can throw, so it sits inside the try, and
                            // the connection is closed on both outcomes.
                            val details: ReferrerDetails = client.installReferrer

                            val response = ReferrerInfo(
                                referrer = details.installReferrer,
                                src = "playstore",
                                clickTime = details.referrerClickTimestampSeconds,
                                installTime = details.installBeginTimestampSeconds
                            )
                            client.endConnection()
                            cont.resume(response)

                        } catch (e: Throwable) {
                            logger.log(
                                LogLevel.ERROR,
                                "PlayStore referrer details exception occurred: $e",
                                e
                            )
                            client.endConnection()
                            cont.resumeWithException(e)
                        }
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        logger.log(LogLevel.WARNING, "PlayStore referrer Failed: SERVICE_UNAVAILABLE")
                        client.endConnection()
                        cont.resume(null)
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        logger.log(LogLevel.WARNING, "PlayStore referrer Failed: FEATURE_NOT_SUPPORTED")
                        client.endConnection()
                        cont.resume(null)
                    }

                    else -> {
                        logger.log(LogLevel.WARNING, "PlayStore referrer Failed: UNKNOWN")
                        cont.resume(null)
                        client.endConnection()
                    }
                }
            }

            // Nothing resumes here, so a disconnect before setup leaves the coroutine waiting
            // until the five-second timeout.
            override fun onInstallReferrerServiceDisconnected() {
                // No-op
            }
        })

        // On timeout or caller cancellation, this closes the client that no callback branch
        // closed.
        cont.invokeOnCancellation {
            client.endConnection()
        }
    }

    private fun isInstallReferrerAvailable(): Boolean {
        return true
    }
}
