/*
 * Reads the device OAID through the MSA SDK, which needs a native library and a certificate from
 * the app's assets before use. getInfo runs on the IO dispatcher, checks availability once, caches
 * the answer in isMsaSdkAvailable, then calls getOaidInfo with rising attempt numbers until one
 * returns a non-null oaid. Each attempt starts InitSdk with a listener that completes a
 * CompletableDeferred and awaits it under a timeout. isError screens the code InitSdk returns
 * before that wait.
 */
package io.elbevia.sdk.oaid.clients

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import io.elbevia.sdk.oaid.WTOaidInfo
import io.elbevia.sdk.oaid.utils.CustomLogger
import io.elbevia.sdk.oaid.utils.LogLevel
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class MsaSdkClient : OaidClientProvider {

    /**
     * null means not yet checked. Once it is set to true or false it is reused, so a failed check
     * makes every later getInfo return null without checking again.
     */
    private var isMsaSdkAvailable: Boolean? = null

    /**
     * Sets isMsaSdkAvailable to what InitCert returns. Any throw, such as a missing native library
     * or SDK class, sets it to false and logs the error.
     */
    private suspend fun checkMsaSdkAvailable(context: Context, logger: CustomLogger) {
        try {
            System.loadLibrary("msaoaidsec")

            // On a read failure this is an empty string, which is still passed to InitCert.
            val cert = readCertFromAssetFile(context, logger)

            // also check if cert is valid!
            isMsaSdkAvailable = MdidSdkHelper.InitCert(context, cert)
        } catch (exception: Throwable) {
            isMsaSdkAvailable = false
            logger.log(
                LogLevel.ERROR,
                "msa sdk is not available: ${exception.message}",
                exception,
            )
        }
    }

    private suspend fun getOaidInfo(
        context: Context,
        attempt: Int,
        logger: CustomLogger,
    ): WTOaidInfo? {
        // The timeout is 3000 ms for attempt 1 and 6000 ms for attempt 2. If the listener has not
        // completed the deferred by then, the attempt yields null.
        return withTimeoutOrNull(attempt * 3000L) {
            val deferred = CompletableDeferred<WTOaidInfo?>()
            try {
                val errorCode = MdidSdkHelper.InitSdk(
                    context,
                    false,
                    IIdentifierListener {
                        // Each branch completes the deferred, which wakes the await below.
                        try {
                            when (it?.oaid) {
                                // A null supplier or null oaid still completes with an info whose
                                // oaid is null, and getInfo counts that as a failed attempt.
                                null -> deferred.complete(WTOaidInfo(null, "msa", false, attempt))
                                else -> {
                                    deferred.complete(
                                        WTOaidInfo(
                                            it.oaid,
                                            "msa",
                                            !it.isLimited,
                                            attempt,
                                        ),
                                    )
                                }
                            }
                        } catch (e: Throwable) {
                            logger.log(
                                LogLevel.ERROR,
                                "Fail to get oaid with msa: ${e.message}",
                                e,
                            )
                            deferred.complete(null)
                        }
                    },
                )

                // A listed error code returns null at once without awaiting the deferred.
                if (isError(errorCode, logger)) {
                    return@withTimeoutOrNull null
                }

                deferred.await()
            } catch (e: NoClassDefFoundError) {
                logger.log(
                    LogLevel.ERROR,
                    "Couldn't find MSA sdk ${e.message}",
                    e,
                )
                null
            } catch (exception: InterruptedException) {
                logger.log(
                    LogLevel.ERROR,
                    "Waiting to read oaid interrupted using MSA: ${exception.message}",
                    exception,
                )
                null
            } catch (exception: Throwable) {
                logger.log(
                    LogLevel.ERROR,
                    "Oaid reading process failed using MSA ${exception.message}",
                    exception,
                )
                null
            }
        }
    }

    /**
     * Each of the five listed codes logs its name as a warning and returns true. Any other code
     * returns false, and the caller goes on to await the listener.
     */
    internal fun isError(errorCode: Int, logger: CustomLogger): Boolean {
        return when (errorCode) {
            1008616 -> {
                logger.log(
                    LogLevel.WARNING,
                    "msa sdk error - INIT_ERROR_CERT_ERROR",
                )
                true
            }

            1008612 -> {
                logger.log(
                    LogLevel.WARNING,
                    "msa sdk error - INIT_ERROR_DEVICE_NOSUPPORT",
                )
                true
            }

            1008613 -> {
                logger.log(
                    LogLevel.WARNING,
                    "msa sdk error - INIT_ERROR_LOAD_CONFIGFILE",
                )
                true
            }

            1008611 -> {
                logger.log(
                    LogLevel.WARNING,
                    "msa sdk error - INIT_ERROR_MANUFACTURER_NOSUPPORT",
                )
                true
            }

            1008615 -> {
                logger.log(
                    LogLevel.WARNING,
                    "msa sdk error - INIT_ERROR_SDK_CALL_ERROR",
                )
                true
            }
            else -> false
        }
    }

    /**
     * Opens the asset named after the package plus .cert.pem and returns its whole text. Any
     * failure is logged and gives an empty string.
     */
    private suspend fun readCertFromAssetFile(context: Context, logger: CustomLogger): String {
        return withContext(Dispatchers.IO) {
            try {
                val filename = "${context.packageName}.cert.pem"

                context.assets.open(filename).use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { reader ->
                        return@withContext reader.readText()
                    }
                }
            } catch (exception: Throwable) {
                logger.log(
                    LogLevel.ERROR,
                    "readCertFromAssetFile Error reading asset file: ${exception.message}",
                    exception,
                )
                return@withContext ""
            }
        }
    }

    override suspend fun getInfo(context: Context, logger: CustomLogger): WTOaidInfo? = withContext(Dispatchers.IO) {
        // The check runs only while the flag is still null, normally on the first call.
        if (isMsaSdkAvailable == null) {
            checkMsaSdkAvailable(context, logger)
        }
        // Proceeds only on true. A false result from the check returns null with no attempts.
        if (!(isMsaSdkAvailable == true)) return@withContext null

        val maxAttempt = 3

        // until excludes maxAttempt, so only attempts 1 and 2 run.
        for (i in 1 until maxAttempt) {
            val result = getOaidInfo(context, i, logger)
            if (result?.oaid != null) return@withContext result
        }

        logger.log(LogLevel.INFO, "Fail to read the OAID using MSA, max attempt reached!")

        return@withContext null
    }
}
