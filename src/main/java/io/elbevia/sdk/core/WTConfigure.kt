/*
 * Runs the SDK start-up sequence through a process-wide singleton: configureSDK fetches the server
 * config, then authenticates, then looks up a deferred deep link. The three steps share state
 * through the storage manager, where getConfig records the config and the enabled flag that the
 * later steps read. Non-retryable server failures disable the SDK and throw, which stops the
 * remaining steps.
 */
package io.elbevia.sdk.core

import android.content.Context
import io.elbevia.sdk.core.core.dto.WTConfig
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.network.WTApiClient
import io.elbevia.sdk.core.network.WTApiResult
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.services.SentryManager
import io.elbevia.sdk.core.services.WTLifecycleObserver
import io.elbevia.sdk.core.storage.WTStorageManager
import kotlinx.coroutines.delay

class WTConfigure private constructor(context: Context) {
    private val storage = WTStorageManager.getInstance(context)
    private val api = WTApiClient.getInstance(context)
    private val sentryManager = SentryManager(context)
    private val lifecycleObserver = WTLifecycleObserver.getInstance(context)

    /**
     * Stores the flag before throwing, so the disabled state is recorded even though the caller's
     * sequence is aborted.
     */
    private fun checkSdkEnable(config: WTConfig) {
        storage.sdkEnabled = config.sdkEnabled
        if (!config.sdkEnabled) {
            throw Exception("SDK is disabled form server, contact your administrator!")
        }
    }

    private fun checkSdkUpdate(config: WTConfig) {
        if (config.sdkUpdate) {
            WTLogger.getInstance()
                .warning("A new version of the SDK is available. It is recommended to update to the latest version")
        }
    }

    /**
     * Skipped when the SDK is disabled or a previous run already marked the link handled; the flag
     * is set after a successful delivery and after a non-retryable failure, so either one ends
     * future lookups.
     */
    private suspend fun deferredLookup() {
        if (!storage.sdkEnabled) {
            WTLogger.getInstance().debug("DeferredLookup: SDK is not enabled!")
            return
        }
        if (storage.deferredLinkHandled) {
            WTLogger.getInstance().debug("DeferredLookup: deferred link was handled before")
            return
        }
        when (val apiResult = api.doGetDeferredData()) {
            is WTApiResult.Success -> {
                storage.deferredData = apiResult.data
                // The data is asserted non-null, so a success without a body throws here before
                // the handled flag is set.
                lifecycleObserver.onDeepLinkReceived(apiResult.data!!.deeplink, true)
                storage.deferredLinkHandled = true
            }

            is WTApiResult.Failure -> {
                // Retryable failures recurse after three seconds with no attempt limit, so this
                // call suspends until a success or a non-retryable error.
                if (apiResult.error.shouldRetryRequest) {
                    // Wait before retrying the lookup
                    delay(3000)
                    deferredLookup()
                } else {
                    storage.deferredLinkHandled = true
                }
            }
        }
    }

    private suspend fun getAuth() {
        // Both a token and a wise id must already be stored to skip the request.
        if (storage.authToken != null && storage.wiseId != null) {
            WTLogger.getInstance().info("Already Authorized")
            return
        }
        when (val apiResult = api.doGetAuthToken()) {
            is WTApiResult.Success -> {
                // APP Authorized
            }

            is WTApiResult.Failure -> {
                // A retryable failure is not thrown; execution falls through to the log line
                // below.
                if (!apiResult.error.shouldRetryRequest) {
                    storage.sdkEnabled = false
                    throw Exception("⛔ Authentication failed: ${apiResult.error.localizedMessage}")
                }
            }
        }
        WTLogger.getInstance().info("SDK Authentication set")
    }

    private suspend fun getConfig(config: WTInitialConfig) {
        val configFromServer: WTConfig? = when (val apiResult = api.doGetConfig(config)) {
            is WTApiResult.Success -> {
                apiResult.data
            }

            is WTApiResult.Failure -> {
                // A retryable failure yields null, so the stored or default config is used below
                // instead.
                if (apiResult.error.shouldRetryRequest) {
                    null
                } else {
                    // Marks both the stored config copy and the separate flag as disabled before
                    // throwing; with no stored config the copy stays null.
                    storage.config = storage.config?.copy(sdkEnabled = false)
                    storage.sdkEnabled = false
                    throw Exception("‼️ Configuration failed: ${apiResult.error.localizedMessage}")
                }
            }
        }

        // Fallback order is server config, then last stored config, then the default; for example,
        // a retryable failure on a first run with nothing stored saves the default.
        storage.config = configFromServer ?: storage.config ?: WTConfig.defaultValue

        val localConfig =
            storage.config ?: throw Exception("‼️ SDK Config not found!")

        // Sentry is shut down only when the config disables it; nothing here starts it.
        if (!localConfig.sentryEnabled) {
            sentryManager.close()
        }
        checkSdkUpdate(localConfig)
        // Runs after the update check, so the update warning is logged even when this throws.
        checkSdkEnable(localConfig)
        WTLogger.getInstance().info("SDK Config set")
    }

    /**
     * Order matters: getConfig sets the enabled flag that deferredLookup checks, and an exception
     * from an earlier step skips the later ones.
     */
    suspend fun configureSDK(config: WTInitialConfig) {
        storage.initialConfig = config

        getConfig(config)
        getAuth()
        deferredLookup()
    }

    companion object {
        @Volatile
        private var instance: WTConfigure? = null

        fun getInstance(context: Context): WTConfigure {
            // Double-checked locking: the volatile read avoids locking once the instance is set,
            // and the second check inside the lock stops two threads from each creating one; the
            // application context is passed so no activity is held.
            return instance ?: synchronized(this) {
                instance ?: WTConfigure(context.applicationContext).also { instance = it }
            }
        }
    }
}
