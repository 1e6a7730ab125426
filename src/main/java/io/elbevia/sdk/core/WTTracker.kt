/*
 * Coordinates tracking through the one instance that getInstance returns. initialize must run
 * first: it creates the device id and hooks up the lifecycle observer. startTracking then fills in
 * the session ids, sets isTracking and starts the queue, ticking and heartbeat. Each public method
 * builds a field map with one of the builders and hands it to addRequest, so none of them sends
 * directly. Session ids, counters and pending deep links live in WTStorageManager, which onStart
 * and sendClickMatch read and update.
 */
package io.elbevia.sdk.core

import android.content.Context
import android.net.Uri
import io.elbevia.sdk.core.core.configs.SecureConfig
import io.elbevia.sdk.core.core.fields_builder.WTAppInfoBuilder
import io.elbevia.sdk.core.core.fields_builder.WTClickMatchFieldsBuilder
import io.elbevia.sdk.core.core.fields_builder.WTEventsFieldsBuilder
import io.elbevia.sdk.core.core.fields_builder.WTSdkFieldsBuilder
import io.elbevia.sdk.core.models.WTDeeplinkError
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTEventValidationException
import io.elbevia.sdk.core.models.WTEventValidator
import io.elbevia.sdk.core.network.caching.RequestQueueManager
import io.elbevia.sdk.core.network.caching.RequestRecord
import io.elbevia.sdk.core.resources.WTEndpoints
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.services.HeartbeatManager
import io.elbevia.sdk.core.services.WTLifecycleObserver
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.SafeScope
import io.elbevia.sdk.core.utils.getIsoFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Joins the SDK's parts: lifecycle observer, request queue, fields builders and heartbeat. Every
 * request goes through the persistent queue, and none is queued while the SDK is disabled.
 */
class WTTracker private constructor(private val context: Context) {
    private val storage = WTStorageManager.getInstance(context)
    private val lifecycleObserver = WTLifecycleObserver.getInstance(context)
    private val requestQueue = RequestQueueManager.getInstance(context)
    private val sdkFieldsBuilder = WTSdkFieldsBuilder(context)
    private val eventsFieldsBuilder = WTEventsFieldsBuilder(context)
    private val clickMatchFieldsBuilder = WTClickMatchFieldsBuilder(context)
    private val appInfoBuilder = WTAppInfoBuilder.getInstance(context)

    @Volatile
    private var isTracking = false

    fun initialize() {
        // Made once per install, before the auth and deferred lookup requests that carry it.
        if (storage.deviceId == null) storage.deviceId = UUID.randomUUID().toString()
        // The handlers are set before the callbacks are registered, so the first lifecycle
        // callback already has them.
        lifecycleObserver.setOnStartHandler { onStart() }
        lifecycleObserver.setOnClickMatchHandler { deeplink -> sendClickMatch(deeplink) }
        lifecycleObserver.registerLifecycleCallbacks()
    }

    /**
     * Each id is created only when missing, so calling this again, or after stopTracking, keeps
     * the current session. nextClientSessionId is created ahead of time so that onStart can
     * promote it.
     */
    fun startTracking() {
        if (storage.clientSessionId == null) storage.clientSessionId = UUID.randomUUID().toString()
        if (storage.nextClientSessionId == null) storage.nextClientSessionId = UUID.randomUUID().toString()
        if (storage.lastSessionStart == null) storage.lastSessionStart = Date().getIsoFormat()
        // Set before the coroutine below launches, so sendClickMatch inside it passes its
        // isTracking check.
        isTracking = true
        requestQueue.startProcessing()
        lifecycleObserver.startTicking()
        HeartbeatManager.getInstance(context)?.initialize()
        SafeScope.launch {
            // Once per install: a click still waiting in the stored queue counts as sent.
            if (!storage.sdkClickSubmit && storage.requestRecords.none { it.endpoint == WTEndpoints.SDK_CLICKS }) {
                addRequest(WTEndpoints.SDK_CLICKS, sdkFieldsBuilder.build(true))
            }
            addRequest(WTEndpoints.SESSIONS, sdkFieldsBuilder.build())
            // Iterates the collection read once here; each sendClickMatch stores a new collection
            // without that link.
            storage.unmatchedDeepLinks.forEach { sendClickMatch(it) }
            // false means package infos are queued only when the installed-packages hash differs
            // from the stored one.
            checkPackagesInfo(false)
        }
    }

    /**
     * Storage is left as is, so the session ids and counts carry over to the next startTracking.
     */
    fun stopTracking() {
        isTracking = false
        requestQueue.stopProcessing()
        lifecycleObserver.stopTicking()
        HeartbeatManager.getInstance(context)?.shutdown()
    }

    fun destroy() {
        stopTracking()
        lifecycleObserver.unregisterLifecycleCallbacks()
    }

    /**
     * Back in the foreground: away longer than the session interval starts a new session, longer
     * than the sub-session interval counts a sub-session. Intervals are seconds.
     */
    private fun onStart() {
        val config = storage.config ?: return
        val lastActiveTime = storage.lastActiveTime ?: return
        if (!isTracking) return
        val away = System.currentTimeMillis() - lastActiveTime
        // Example: sessionInterval "1800" gives 1,800,000 ms, so being away 2,000,000 ms starts a
        // session. Away 400,000 ms with subsessionInterval "300" counts a sub-session. A value
        // that is not a number falls back to 1800 or 300.
        if (away > (config.sessionInterval.toLongOrNull() ?: 1800L) * 1000L) {
            storage.sessionCount += 1
            // The id prepared in advance becomes current and a fresh one is prepared;
            // inactiveDuration keeps the gap in ms.
            storage.clientSessionId = storage.nextClientSessionId
            storage.nextClientSessionId = UUID.randomUUID().toString()
            storage.lastSessionStart = Date().getIsoFormat()
            storage.inactiveDuration = away
            SafeScope.launch { addRequest(WTEndpoints.SESSIONS, sdkFieldsBuilder.build()) }
        } else if (away > (config.subsessionInterval.toLongOrNull() ?: 300L) * 1000L) {
            storage.subSessionCount += 1
        }
    }

    /**
     * A link that arrives before tracking starts stays in unmatchedDeepLinks, and startTracking
     * sends it.
     */
    private suspend fun sendClickMatch(deeplink: String) {
        // A link rejected here stays in unmatchedDeepLinks, so a later startTracking tries it
        // again.
        if (!isTracking || !storage.sdkEnabled) return
        val fields = clickMatchFieldsBuilder.copyWithDeeplink(deeplink).build()
        // The link is removed before queueing, so a later startTracking does not send it again.
        storage.unmatchedDeepLinks = storage.unmatchedDeepLinks - deeplink
        addRequest(WTEndpoints.CLICK_MATCH, fields)
    }

    fun makeEvent(event: WTEvent) {
        try {
            // Validation runs on the caller's thread: an invalid event is logged and dropped, and
            // eventCount is not raised.
            WTEventValidator.INSTANCE.validateParams(event.params)
        } catch (e: WTEventValidationException) {
            WTLogger.getInstance().error("Event '${event.name}' is not sent: ${e.message}", throwable = e)
            return
        }
        SafeScope.launch {
            // The count is raised before addRequest, so an event dropped because the SDK is
            // disabled still raises eventCount.
            storage.eventCount += 1
            addRequest(WTEndpoints.EVENTS, eventsFieldsBuilder.copyWithEvent(event).build())
        }
    }

    fun checkPushToken(token: String) {
        // The same token given twice is sent once. The token is stored even when addRequest then
        // drops the request.
        if (token == storage.fcmToken) return
        storage.fcmToken = token
        SafeScope.launch { addRequest(WTEndpoints.PUSH_TOKENS, sdkFieldsBuilder.build()) }
    }

    fun checkPackagesInfo(forceGet: Boolean) {
        SafeScope.launch {
            if (forceGet || appInfoBuilder.hasInstalledAppsChanged()) {
                addRequest(WTEndpoints.PACKAGE_INFOS, appInfoBuilder.build())
            }
        }
    }

    fun setDeeplinkCallback(callback: (error: WTDeeplinkError?, deeplink: Uri?) -> Unit) {
        lifecycleObserver.setDeeplinkCallback { intent, _ ->
            val data = intent.data
            if (data == null) callback(WTDeeplinkError("Deeplink has no data"), null) else callback(null, data)
        }
    }

    /**
     * Only the key's presence counts; its value is not read.
     */
    fun checkNotificationPayload(payload: Map<String, String>): Boolean =
        payload.containsKey(SecureConfig.INSTANCE.getNOTIFICATION_KEY())

    private fun addRequest(endpoint: WTEndpoints, fields: Map<String, Any>) {
        if (!storage.sdkEnabled) {
            WTLogger.getInstance().warning("SDK is not enabled, ${endpoint.name} is not sent")
            return
        }
        // The fields are copied into a new HashMap, so later changes to the caller's map don't
        // alter the queued record.
        requestQueue.addRequest(RequestRecord(endpoint, HashMap(fields)))
    }

    companion object {
        @Volatile
        private var instance: WTTracker? = null

        /**
         * Double-checked locking; keeping only the application context means no Activity passed in
         * is retained.
         */
        fun getInstance(context: Context): WTTracker = instance ?: synchronized(this) {
            instance ?: WTTracker(context.applicationContext).also { instance = it }
        }
    }
}
