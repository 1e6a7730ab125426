/*
 * Holds a first-in, first-out queue of request records, keeps a copy in storage, and sends them
 * one at a time through the API client. The queue and the started flag change only under one
 * mutex, inside coroutines launched on SafeScope. The processing loop peeks at the head record and
 * sends it. It then removes the record unless it is to be retried, and writes the rest of the
 * queue back to storage. After a successful send, storage is updated for that endpoint. Nothing is
 * sent until startProcessing runs.
 */
package io.elbevia.sdk.core.caching

import android.content.Context
import io.elbevia.sdk.core.core.fields_builder.WTAppInfoBuilder
import io.elbevia.sdk.core.network.WTApiClient
import io.elbevia.sdk.core.network.WTNetworkError
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.SafeScope
import io.elbevia.sdk.core.utils.WTEndpoints
import io.elbevia.sdk.core.utils.WTLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.LinkedList
import java.util.Queue
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class RequestQueueManager private constructor(context: Context) {
    private val storage = WTStorageManager.getInstance(context)
    private val apiClient = WTApiClient.getInstance(context)
    private val packageInfoBuilder = WTAppInfoBuilder.getInstance(context)
    private val mutex = Mutex()
    private var isStarted = false
    private var processingJob: Job? = null

    /**
     * Head record stays here until its attempt finishes, so a retried record keeps its place ahead
     * of later additions.
     */
    private val requestQueue: Queue<RequestRecord> = LinkedList()

    /**
     * Called only after a successful send. The first successful SESSIONS send just sets
     * firstSessionSubmit; each later one resets the durations and sets subSessionCount to 1.
     */
    private fun afterRequest(record: RequestRecord) {
        when (record.endpoint) {
            WTEndpoints.SDK_CLICKS -> {
                storage.sdkClickSubmit = true
            }
            WTEndpoints.SESSIONS -> {
                if (storage.firstSessionSubmit) {
                    // flow thêm session
                    storage.activeDuration = 0
                    storage.inactiveDuration = 0
                    storage.subSessionCount = 1
                } else {
                    storage.firstSessionSubmit = true
                }
            }
            WTEndpoints.PACKAGE_INFOS -> {
                packageInfoBuilder.saveInstalledAppsHash()
            }
            else -> Unit
        }
    }

    /**
     * SDK_CLICKS is accepted only if it was never submitted and none is already queued, so at most
     * one is ever pending. Callers hold the mutex while the queue is scanned.
     */
    private fun canAddRequest(record: RequestRecord): Boolean {
        when (record.endpoint) {
            WTEndpoints.SDK_CLICKS -> {
                val exists = requestQueue.any { it.endpoint == WTEndpoints.SDK_CLICKS }
                if (exists) {
                    WTLogger.getInstance().debug("SDK-CLICKS already exists in Queue")
                }
                return !storage.sdkClickSubmit && !exists
            }
            else -> return true
        }
    }

    /**
     * Result is (success, canRetry); canRetry is true only when the send fails with
     * ConnectionError. An unresolved endpoint gives (false, false), which makes processRequest
     * stop processing.
     */
    private suspend fun enqueueRequest(record: RequestRecord): Pair<Boolean, Boolean> {
        WTLogger.getInstance().debug("💥 Processing request (${record.endpoint.name}): id=${record.id}")
        val endpoint = record.endpoint.getApiEndpoint(storage)
        if (endpoint == null) {
            WTLogger.getInstance()
                .debug("‼️ cannot find endpoint for request: ${record.endpoint.name}")
            return false to false
        }
        // Turns the client callback into a suspension, which resumes once the callback reports its
        // result.
        return suspendCoroutine { continuation ->
            apiClient.doCallRequest(
                endpoint = endpoint,
                parameters = record.parameters,
                headers = record.extraParameters
            ) { success, error ->
                continuation.resume(
                    if (success) {
                        true to false
                    } else {
                        false to (error is WTNetworkError.ConnectionError)
                    }
                )
            }
        }
    }

    private fun getAllRequests(): List<RequestRecord> {
        // Oldest timestamp first, so stored records are sent in the order they were created.
        return storage.requestRecords.sortedBy { it.timestamp }
    }

    internal suspend fun processQueue() {
        // Ends when the flag is cleared, when the queue is empty at the peek, or at the returns
        // inside the lock.
        while (isStarted) {
            val requestRecord = mutex.withLock { requestQueue.peek() } ?: break
            // Runs without the lock, so addRequest can append during the network call.
            val retry = processRequest(requestRecord)
            mutex.withLock {
                // A record whose attempt can be retried stays at the head and is sent again.
                if (!retry) requestQueue.remove(requestRecord)
                storage.requestRecords = requestQueue.toList()
                // Returning inside the lock ends the loop with the lock released.
                if (requestQueue.isEmpty()) return
                if (!isStarted) return
            }
        }
    }

    /**
     * Returns true when the record is to be sent again.
     */
    private suspend fun processRequest(record: RequestRecord): Boolean {
        val (success, canRetry) = enqueueRequest(record)

        // default: process immediately
        var waitingDuration = 0L

        // Success returns false, and the record is removed. A connection error waits 3000 ms and
        // returns true, so the same head is sent again. Any other failure stops processing and
        // returns false, so the record is dropped.
        if (success) {
            afterRequest(record)
            // The stored list still holds this record here; processQueue rewrites it after
            // removal.
            storage.requestRecords = requestQueue.toList()
        } else if (canRetry) {
            waitingDuration = 3000
        } else {
            WTLogger.getInstance().warning("‼️ Cannot retry and stop processing!")
            stopProcessing()
            return false
        }

        // for waiting function
        delay(waitingDuration)
        return !success
    }


    fun addRequest(request: RequestRecord) {
        SafeScope.launch {
            mutex.withLock {
                if (!canAddRequest(request)) return@withLock

                requestQueue.add(request)
                // Appended to what is stored, since before a start the queue does not hold the
                // stored records yet.
                storage.requestRecords = storage.requestRecords + request

                // Before a start, the record is only queued and stored.
                if (!isStarted) return@withLock

                // nếu đang processing thì thoát luôn
                if (processingJob?.isActive == true) return@withLock

                // A new loop is launched only when no job is active, so at most one loop runs from
                // here.
                processingJob?.cancel()
                processingJob = SafeScope.launch { processQueue() }
            }
        }
    }

    fun startProcessing() {
        SafeScope.launch {
            mutex.withLock {
                if (!isStarted) {
                    isStarted = true
                    // Stored records are loaded only on the switch from stopped to started. They
                    // include every record already queued, so the queue is rebuilt from them.
                    requestQueue.clear()
                    requestQueue.addAll(getAllRequests())
                }
            }
            // Runs outside the lock. Any running loop is cancelled and replaced, even if
            // processing had already started.
            processingJob?.cancel()
            processingJob = SafeScope.launch { processQueue() }
        }
    }

    fun stopProcessing() {
        SafeScope.launch {
            // Clearing the flag first makes a loop that reaches its lock check return on its own.
            mutex.withLock { isStarted = false }
            processingJob?.cancel()
            processingJob = null
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: RequestQueueManager? = null

        fun getInstance(context: Context): RequestQueueManager {
            // Double-checked locking on the volatile field, so one instance exists, built from the
            // application context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RequestQueueManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
