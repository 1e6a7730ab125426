package io.elbevia.sdk.core.network.caching

import android.content.Context
import io.elbevia.sdk.core.core.fields_builder.WTAppInfoBuilder
import io.elbevia.sdk.core.network.WTApiClient
import io.elbevia.sdk.core.network.WTApiError
import io.elbevia.sdk.core.resources.WTEndpoints
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.SafeScope
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages a persistent queue of RequestRecord objects with event loop processing.
 * Handles request queuing, retry logic, and persistent storage via WTStorageManager.
 */
class RequestQueueManager private constructor(context: Context) {
    
    private val storage = WTStorageManager.getInstance(context)
    private val apiClient = WTApiClient.getInstance(context)
    private val packageInfoBuilder = WTAppInfoBuilder.getInstance(context)
    
    // Concurrency control
    private val queueMutex = Mutex()
    
    // Processing state
    @Volatile private var isStarted = false
    @Volatile private var processingJob: Job? = null
    
    private val pendingQueue = LinkedList<RequestRecord>()
    internal val inFlightRequests: MutableMap<String, RequestRecord> = ConcurrentHashMap()
    private val activeJobs = ConcurrentHashMap<String, Job>()
    
    /**
     * Start the queue processing loop
     */
    fun startProcessing() {
        SafeScope.launch {
            queueMutex.withLock {
                if (!isStarted) {
                    isStarted = true
                    // Reload persisted requests in timestamp order
                    val records = storage.requestRecords.sortedBy { it.timestamp }
                    // This runs on the first start and again after a stop. The in-memory queue is
                    // rebuilt from storage, and clearing it first avoids duplicate entries.
                    pendingQueue.clear()
                    pendingQueue.addAll(records)
                }
            }
            
            // Start processing loop outside of mutex
            if (processingJob?.isActive != true) {
                processingJob?.cancel()
                processingJob = SafeScope.launch {
                    processingLoop()
                }
            }
        }
    }
    
    /**
     * Stop the queue processing loop
     */
    fun stopProcessing() {
        SafeScope.launch {
            queueMutex.withLock {
                isStarted = false
            }
            
            // Cancelling the send jobs runs their finally blocks, which release the in-flight
            // entries.
            activeJobs.values.forEach { it.cancel() }
            activeJobs.clear()
            processingJob?.cancel()
            processingJob = null
        }
    }
    
    /**
     *  Enqueues a request record to the internal pending queue.
     *
     * If the request's endpoint is `SDK_CLICKS` and there is already a request
     * of that type pending or in-flight, the request is **not added**.
     *
     * Once added, the next request is processed asynchronously if processing is
     * started and there is free capacity.
     *
     * @param request The [RequestRecord] to enqueue.
     */
    fun addRequest(request: RequestRecord) {
        SafeScope.launch {
            var shouldProcess = false
            queueMutex.withLock {
                if (canAddRequest(request)) {
                    // The record is persisted before it is queued, so a queued request can always
                    // be restored after a restart. The id check in addToStorage keeps re-adds from
                    // duplicating it.
                    addToStorage(request)
                    pendingQueue.offer(request)
                    
                    shouldProcess = isStarted && activeJobs.size < getMaxConcurrency()
                }
            }
            
            // Processed outside of mutex, since processNextRequest locks it again
            if (shouldProcess) {
                processNextRequest()
            }
        }
    }
    
    private fun afterRequest(record: RequestRecord) {
        when (record.endpoint) {
            WTEndpoints.SDK_CLICKS -> {
                storage.sdkClickSubmit = true
            }
            WTEndpoints.SESSIONS -> {
                // The first successful session only sets the flag; later ones reset both durations
                // and set the sub-session count to 1.
                if (storage.firstSessionSubmit) {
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

    private fun canAddRequest(request: RequestRecord): Boolean {
        return when (request.endpoint) {
            // At most one SDK_CLICKS request may be pending or in flight at a time. Later ones are
            // dropped, not merged.
            WTEndpoints.SDK_CLICKS -> !requestExists(WTEndpoints.SDK_CLICKS)
            else -> true
        }
    }
    
    private fun getMaxConcurrency(): Int {
        // With a limit of 1, requests are sent strictly one after another in queue order.
        return 1
    }
    
    /**
     * Checks whether a request with the specified [WTEndpoints] type
     * already exists either in the pending queue or among in-flight requests.
     *
     * @param type The [WTEndpoints] type to look for.
     * @return `true` if a matching request is already queued or being processed, `false` otherwise.
     */
   fun requestExists(type: WTEndpoints): Boolean {
        return pendingQueue.any { it.endpoint == type } ||
           inFlightRequests.values.any { it.endpoint == type }
   }

    
    private suspend fun processingLoop() {
        while (isStarted) {
            val hasRequests = queueMutex.withLock {
                pendingQueue.isNotEmpty() && activeJobs.size < getMaxConcurrency()
            }
            
            if (hasRequests) {
                processNextRequest()
            } else {
                // When the queue is empty or the limit is reached, the loop polls every 100 ms. It
                // ends once stopProcessing clears isStarted.
                delay(100)
            }
        }
    }
    
    private suspend fun processNextRequest() {
        val request = queueMutex.withLock {
            // Capacity is checked here, under the same lock as the in-flight entry it counts, so
            // two callers that both saw free capacity cannot both send.
            val request = if (inFlightRequests.size < getMaxConcurrency()) pendingQueue.poll() else null
            // A record already in flight under the same id goes back to the head of the queue
            // instead of being sent twice, so its place in the order is kept.
            if (request != null && !inFlightRequests.containsKey(request.id)) {
                inFlightRequests[request.id] = request
                request
            } else {
                if (request != null) {
                    pendingQueue.offerFirst(request)
                }
                null
            }
        } ?: return
        
        val job = SafeScope.launch {
            try {
                val response = sendRequest(request)
                // A retryable error waits 3000 ms before the record goes back, so an unreachable
                // server is not asked again at once and without end.
                if (response.second?.shouldRetryRequest == true) delay(3000)
                
                queueMutex.withLock {
                    // A retryable error puts the record at the tail and leaves it in storage. Any
                    // other outcome, success or a non-retryable error, deletes it from storage for
                    // good.
                    if (response.second?.shouldRetryRequest == true) {
                        pendingQueue.offer(request)
                    } else {
                        if (response.second == null) afterRequest(request)
                        removeFromStorage(request.id)
                    }
                }
            } finally {
                queueMutex.withLock {
                    inFlightRequests.remove(request.id)
                    activeJobs.remove(request.id)
                }
            }
        }
        
        activeJobs[request.id] = job
        // A send that ended before it was stored here has already passed its finally.
        job.invokeOnCompletion { activeJobs.remove(request.id, job) }
    }
    
    private suspend fun sendRequest(record: RequestRecord): Pair<Any?, WTApiError?> {
        val endpoint = record.endpoint.getApiEndpoint(storage)
        
        // Without a resolvable endpoint there is no error to retry, so the record is removed from
        // storage and dropped.
        if (endpoint == null) {
            WTLogger.getInstance().warning("‼️ Cannot find endpoint for ${record.endpoint.name}")
            return Pair(null, null)
        }
        
        return apiClient.doCallRequest(endpoint, record.parameters)
    }
    
    private fun addToStorage(record: RequestRecord) {
        val currentRecords = storage.requestRecords.toMutableList()
        if (!currentRecords.any { it.id == record.id }) {
            currentRecords.add(record)
            storage.requestRecords = currentRecords
        }
    }
    
    private fun removeFromStorage(requestId: String) {
        val currentRecords = storage.requestRecords.toMutableList()
        currentRecords.removeAll { it.id == requestId }
        storage.requestRecords = currentRecords
    }
    
    companion object {
        @Volatile
        private var instance: RequestQueueManager? = null
        
        fun getInstance(context: Context): RequestQueueManager {
            return instance ?: synchronized(this) {
                // The application context is kept because this singleton outlives any single
                // Activity.
                instance ?: RequestQueueManager(context.applicationContext)
                    .also { instance = it }
            }
        }
    }
}
