/*
 * Queries the CafeBazaar referrer service on the IO dispatcher and turns its bundle into a
 * ReferrerInfo, or null on any failure. getInstallReferrer wraps fetchReferrer in a 5000 ms
 * timeout and turns timeouts and exceptions into logged nulls. fetchReferrer bridges the
 * callback-based ReferrerClient into a suspend call. It installs a listener whose onReady reads
 * the referrer and whose onError logs through handleReferrerError. It then checks the installed
 * CafeBazaar version and connects, falling back to a receiver connection when the service bind
 * fails, and each listener path ends the client connection before resuming.
 */
package io.elbevia.sdk.referrer.stores

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import com.cafebazaar.referrersdk.ClientError
import com.cafebazaar.referrersdk.ReceiverConnection
import com.cafebazaar.referrersdk.ReferrerClient
import com.cafebazaar.referrersdk.ReferrerClientCall
import com.cafebazaar.referrersdk.ReferrerDetails
import com.cafebazaar.referrersdk.ReferrerStateListener
import com.cafebazaar.referrersdk.ServiceConnection
import com.cafebazaar.servicebase.receiver.ClientReceiver
import io.elbevia.sdk.referrer.ReferrerInfo
import io.elbevia.sdk.referrer.utils.CustomLogger
import io.elbevia.sdk.referrer.utils.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CafeBazaarInstallReferrer : InstallReferrerProvider {

    /**
     * Running on Dispatchers.IO normally keeps fetchReferrer's main-thread check from firing.
     * TimeoutCancellationException is caught before Throwable so a timeout gets its own message,
     * and both paths return null instead of propagating.
     */
    override suspend fun getInstallReferrer(context: Context, logger: CustomLogger): ReferrerInfo? = withContext(Dispatchers.IO) {
        try {
            if (!isInstallReferrerAvailable()) {
                logger.log(LogLevel.INFO, "CafeBazaar referrer is not available")
                return@withContext null
            }
            // If no callback resumes within 5000 ms, withTimeout cancels fetchReferrer, whose
            // invokeOnCancellation handler ends the client connection.
            withTimeout(5000) {
                fetchReferrer(context, logger)
            }
        } catch (e: TimeoutCancellationException) {
            logger.log(LogLevel.ERROR, "CafeBazaar referrer timeout occurred", e)
            null
        } catch (e: Throwable) {
            logger.log(LogLevel.ERROR, "CafeBazaar referrer exception occurred: $e", e)
            null
        }
    }

    /**
     * The context must be an Application; any other Context makes the cast below throw
     * ClassCastException, which getInstallReferrer logs and maps to null.
     */
    private suspend fun fetchReferrer(
        context: Context,
        logger: CustomLogger
    ): ReferrerInfo? = suspendCancellableCoroutine { continuation ->
        val application = context as Application
        val referrerClient = ReferrerClient(application)
        val listener = object : ReferrerStateListener {
            override fun onReady() {
                try {
                    val referrerCall = ReferrerClientCall(referrerClient, 0)
                    // The client counts as connected only when clientState is CONNECTED and
                    // connection is non-null.
                    if (!(referrerClient.clientState == ReferrerClient.CONNECTED && referrerClient.connection != null)) {
                        throw IllegalStateException("Service not connected. Please start a connection before using the service.")
                    }
                    // A null result from invoke falls through to the no-referrer branch, because
                    // the safe calls make installReferrer null.
                    val details = referrerCall.invoke() as ReferrerDetails?
                    val installReferrer = details?.bundle?.getString("install_referrer")
                    val referrerInfo = if (installReferrer == null) {
                        logger.log(LogLevel.DEBUG, "CafeBazaar referrer Failed: CafeBazaar THERE IS NO REFERRER")
                        null
                    } else {
                        val bundle = details!!.bundle
                        // Both timestamps go from milliseconds to whole seconds by integer
                        // division, e.g. 1700000123456 becomes 1700000123; a missing key reads as
                        // 0.
                        val installTime = bundle.getLong("install_begin_timestamp_milliseconds") / 1000
                        val clickTime = bundle.getLong("referrer_click_timestamp_milliseconds") / 1000
                        ReferrerInfo(installReferrer, "cafebazaar", clickTime, installTime)
                    }
                    // The connection is ended before resuming, so the client is released whether
                    // or not a referrer was found.
                    referrerClient.endConnection()
                    continuation.resume(referrerInfo)
                } catch (e: Throwable) {
                    logger.log(LogLevel.ERROR, "CafeBazaar referrer details exception occurred: $e", e)
                    referrerClient.endConnection()
                    // Failures while reading details are rethrown through resumeWithException;
                    // getInstallReferrer's Throwable catch logs them again and returns null.
                    continuation.resumeWithException(e)
                }
            }

            override fun onError(clientError: ClientError) {
                handleReferrerError(clientError, logger)
                referrerClient.endConnection()
                // Client errors resume with null rather than an exception, so they never reach the
                // outer catch blocks.
                continuation.resume(null)
            }
        }
        // This must be set before connecting, because the receiver fallback calls onReady through
        // referrerClient.stateListener.
        referrerClient.stateListener = listener

        // A failed lookup leaves bazaarPackageInfo null, which is treated as CafeBazaar not being
        // installed.
        var bazaarPackageInfo: PackageInfo? = null
        try {
            bazaarPackageInfo = application.packageManager.getPackageInfo("com.farsitel.bazaar", 0)
        } catch (e: Exception) {
        }
        if (bazaarPackageInfo != null) {
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = application.packageManager.getPackageInfo("com.farsitel.bazaar", 0)
            } catch (e: Exception) {
            }
            // longVersionCode exists only from API 28 (P); older releases read the int versionCode
            // instead.
            val versionCode = if (packageInfo == null) {
                0L
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            // Installed versions below 1700300 are reported as incompatible, e.g. 1700299 takes
            // this branch while 1700300 goes on to connect.
            if (versionCode < 1700300L) {
                referrerClient.clientState = ReferrerClient.DISCONNECTED
                listener.onError(ClientError.ERROR_BAZAAR_IS_NOT_COMPATIBLE)
            } else {
                // The exception thrown here escapes fetchReferrer and is logged and turned into
                // null by getInstallReferrer's Throwable catch.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw IllegalThreadStateException("This function has to call off the main thread.")
                }
                if (!(referrerClient.clientState == ReferrerClient.CONNECTED && referrerClient.connection != null)) {
                    // A clientState of CONNECTING means a connection is already in progress.
                    if (referrerClient.clientState == ReferrerClient.CONNECTING) {
                        listener.onError(ClientError.ERROR_SDK_IS_STARTED)
                    } else {
                        referrerClient.clientState = ReferrerClient.CONNECTING
                        // The connection is assigned only when the bound connection reports
                        // success, under the client lock.
                        val serviceConnected = synchronized(referrerClient) {
                            val serviceConnection = ServiceConnection(referrerClient.context, ReferrerClientCall(referrerClient, 1))
                            if (serviceConnection.connect()) {
                                referrerClient.connection = serviceConnection
                                true
                            } else {
                                false
                            }
                        }
                        // When binding succeeds, nothing here resumes the continuation; it stays
                        // suspended until a listener callback arrives or the 5000 ms timeout
                        // fires.
                        if (!serviceConnected) {
                            // Fall back to a receiver-based connection
                            val receiverConnection = ReceiverConnection(referrerClient.context)
                            // The shared ClientReceiver.connections set is guarded by
                            // ClientReceiver.lock.
                            synchronized(ClientReceiver.lock) {
                                ClientReceiver.connections.add(receiverConnection)
                            }
                            referrerClient.connection = receiverConnection
                            synchronized(referrerClient) {
                                // clientState is set to CONNECTED before onReady so that the
                                // connected check inside onReady passes.
                                referrerClient.clientState = ReferrerClient.CONNECTED
                                val readyListener = referrerClient.stateListener
                                readyListener?.onReady()
                            }
                        }
                    }
                } else {
                    // Already connected, so details are read at once without reconnecting.
                    listener.onReady()
                }
            }
        } else {
            // Not installed: the state is reset, and the error path resumes the continuation with
            // null.
            referrerClient.clientState = ReferrerClient.DISCONNECTED
            listener.onError(ClientError.ERROR_BAZAAR_IS_NOT_INSTALL)
        }

        // Registered after the connection attempt, so it covers a continuation that is still
        // waiting, such as one cancelled by the timeout.
        continuation.invokeOnCancellation {
            referrerClient.endConnection()
        }
    }

    private fun isInstallReferrerAvailable(): Boolean {
        return true
    }

    /**
     * Only logs a warning; onError, its caller, ends the connection and resumes with null.
     */
    private fun handleReferrerError(clientError: ClientError, logger: CustomLogger) {
        // Messages are chosen by ordinal, so reordering ClientError changes which message is logged.
        // Other ordinals log nothing.
        when (clientError.ordinal) {
            0 -> {
                logger.log(
                    LogLevel.WARNING,
                    "CafeBazaar referrer Failed: CafeBazaar client is not installed on user device"
                )
            }
            1 -> {
                logger.log(
                    LogLevel.WARNING,
                    "CafeBazaar referrer Failed: CafeBazaar client version is not compatible for using the referrer SDK"
                )
            }
            2 -> {
                logger.log(
                    LogLevel.WARNING,
                    "CafeBazaar referrer Failed: Referrer SDK is not able to connect to CafeBazaar client"
                )
            }

            3 -> {
                logger.log(
                    LogLevel.WARNING,
                    "CafeBazaar referrer Failed: startConnection method is called once before and it is ongoing"
                )
            }

            4 -> {
                logger.log(
                    LogLevel.WARNING,
                    "CafeBazaar referrer Failed: An error has occurred during getting the referrer content"
                )
            }
            5 -> {
                logger.log(
                    LogLevel.WARNING,
                    "CafeBazaar referrer Failed: An error has occurred during consuming the referrer content"
                )
            }
        }
    }
}
