package io.elbevia.sdk.core.services

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.SafeScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lifecycle Observer for ElbeVia SDK.
 * Handles app lifecycle events (foreground/background), active duration tracking (ticker),
 * and deep link interception from activity intents.
 */
class WTLifecycleObserver private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: WTLifecycleObserver? = null

        /**
         * Returns the singleton instance of WTLifecycleObserver.
         */
        fun getInstance(context: Context): WTLifecycleObserver =
            instance ?: synchronized(this) {
                // Stores the application context so the singleton never keeps an Activity alive.
                // The second null check inside the lock stops two racing threads from creating two
                // instances.
                instance ?: WTLifecycleObserver(context.applicationContext).also { instance = it }
            }
    }

    private val storage: WTStorageManager = WTStorageManager.getInstance(context.applicationContext)

    private val tickerDelay: Long = 1_000L
    private var tickerJob: Job? = null

    private var isPaused = false
    
    /**
     * Null when the application context is not an Application. Activity callbacks are then never
     * registered, so deep links arrive only through onDeepLinkReceived.
     */
    private val application: Application? = context.applicationContext as? Application
    private val processedIntents = mutableSetOf<Int>()
    private var deeplinkCallback: ((Intent, isDeferred: Boolean) -> Unit)? = null
    private var onStartHandler: (() -> Unit)? = null
    private var onClickMatchHandler: (suspend (String) -> Unit)? = null

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            WTLogger.getInstance().warning("onActivityCreated")
            checkForDeepLink(activity.intent)
        }
        override fun onActivityResumed(activity: Activity) {
            checkForDeepLink(activity.intent)
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Inspects an intent for ElbeVia specific deep link parameters.
     * Skips intents that were already processed and deferred deep links.
     */
    private fun checkForDeepLink(intent: Intent?) {
        val data = intent?.data ?: return

        // The same Intent object is seen in both onActivityCreated and onActivityResumed, and
        // again on every later resume. Keying on object identity lets each intent be handled once.
        val intentId = System.identityHashCode(intent)
        if (!processedIntents.add(intentId)) return

        // Intents built by onDeepLinkReceived carry this extra. If the host starts an activity
        // with one, it is not dispatched a second time.
        if (intent.getBooleanExtra("io.elbevia.sdk.IS_DEFERRED_DEEPLINK", false)) {
            WTLogger.getInstance().debug("Skipping deferred deeplink in checkForDeepLink: $data")
            return
        }

        val wtClickId = data.getQueryParameter("wt_click_id")
        // Only ACTION_VIEW intents that carry wt_click_id are treated as click matches. Other data
        // URIs are ignored.
        if (wtClickId != null && intent.action == Intent.ACTION_VIEW) {
            // Handle Click Match (persist to storage and notify)
            // Also update the general unmatched list so we have a record
            storage.appDeepLink = data.toString()
            // Copies the list, appends, and assigns it back, so the change goes through the
            // storage setter.
            val currentUnmatched = storage.unmatchedDeepLinks.toMutableList()
            currentUnmatched.add(data.toString())
            storage.unmatchedDeepLinks = currentUnmatched


            // The handler is suspend, so it runs in its own coroutine. Its order relative to the
            // callback dispatched below is not fixed.
            SafeScope.launch { onClickMatchHandler?.invoke(data.toString()) }

            // Trigger deeplinkCallback
            onDeepLinkReceived(data.toString(), isDeferred = false)
        }
    }


    /**
     * Triggered when the application enters the background.
     * Pauses active duration counting.
     */
    fun onBackgroundApp() {
        isPaused = true
    }

    /**
     * Handles incoming deep links (Standard or Deferred) and dispatches to the SDK callback.
     */
    @SuppressLint("UseKtx")
    fun onDeepLinkReceived(uri: String, isDeferred: Boolean) {
        WTLogger.getInstance().debug("DeepLink Received => $uri (isDeferred: $isDeferred)")
        val config = storage.initialConfig
        // A null config or a disabled flag drops the link without calling the callback.
        if (config?.deeplinkEnabled == true) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Needed when the receiver starts an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("io.elbevia.sdk.IS_DEFERRED_DEEPLINK", isDeferred)
            // Posting to the main looper means the callback always runs on the main thread, even
            // when a deferred link is reported from a background thread.
            Handler(Looper.getMainLooper()).post {
                deeplinkCallback?.invoke(intent, isDeferred)
            }
        }
    }


    /**
     * Triggered when the application enters the foreground.
     * Invokes the start handler and resumes active duration counting.
     */
    fun onForegroundApp() {
        onStartHandler?.invoke()
        isPaused = false
    }

    private val lifecycleEventCallback = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                WTLogger.getInstance().warning("Lifecycle.Event.ON_START")
                onForegroundApp()
            }

            Lifecycle.Event.ON_PAUSE -> {
                WTLogger.getInstance().warning("Lifecycle.Event.ON_PAUSE")
                onBackgroundApp()
            }

            Lifecycle.Event.ON_DESTROY -> {
                WTLogger.getInstance().warning("Lifecycle.Event.ON_DESTROY")
                onBackgroundApp()
            }

            else -> Unit
        }
    }

    /**
     * Registers the process lifecycle observer and activity callbacks on the main thread.
     */
    fun registerLifecycleCallbacks() {
        // Lifecycle observers must be added on the main thread.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleEventCallback)
            application?.registerActivityLifecycleCallbacks(activityCallbacks)
        }
    }

    /**
     * Set callback for deep link events
     */
    fun setDeeplinkCallback(callback: (Intent, isDeferred: Boolean) -> Unit) {
        deeplinkCallback = callback
    }

    /**
     * Set handler for click match events
     */
    fun setOnClickMatchHandler(callback: suspend (String) -> Unit) {
        onClickMatchHandler = callback
    }
    /**
     * Set callback for on start events
     */
    fun setOnStartHandler(callback: () -> Unit) {
        onStartHandler = callback
    }

    /**
     * Starts the ticker to track active usage duration.
     */
    fun startTicking() {
        // Repeated calls keep a single ticker running.
        if (tickerJob != null) return
        tickerJob = SafeScope.launch {
            while (true) {
                if (!isActive) break
                // Each tick waits first and then adds a fixed tickerDelay. For example, 5 unpaused
                // ticks add 5000 ms no matter how long the work took.
                delay(tickerDelay)
                if (!isPaused) {
                    val now = System.currentTimeMillis()
                    storage.lastActiveTime = now
                    val currentDuration = storage.activeDuration
                    storage.activeDuration = currentDuration + tickerDelay
                }
                
            }
        }
    }

    /**
     * Stops the ticker.
     */
    fun stopTicking() {
        tickerJob?.cancel()
        // Clearing the job lets startTicking start a new ticker.
        tickerJob = null
    }

    /**
     * Unregisters the process lifecycle observer and activity callbacks on the main thread.
     */
    fun unregisterLifecycleCallbacks() {
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleEventCallback)
            application?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        }
    }

}
