package io.elbevia.sdk.core.network

import android.content.Context
import com.google.gson.Gson
import io.elbevia.sdk.core.core.configs.SecureConfig
import io.elbevia.sdk.core.core.dto.WTAuth
import io.elbevia.sdk.core.core.dto.WTConfig
import io.elbevia.sdk.core.core.dto.WTDeferredLookup
import io.elbevia.sdk.core.core.fields_builder.WTSdkFieldsBuilder
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTStoreName
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.getIsoFormat
import java.util.Date

/**
 * A singleton API client that manages all interactions with the network layer.
 * It sends requests through the network manager.
 */
class WTApiClient private constructor(context: Context) {
    private val network = WTNetworkManager.getInstance()
    private val storage = WTStorageManager.getInstance(context)
    private val fieldsBuilder = WTSdkFieldsBuilder(context)

    companion object {
        @Volatile
        private var instance: WTApiClient? = null

        fun getInstance(context: Context): WTApiClient {
            return instance ?: synchronized(this) {
                // Holds only the application context so the singleton does not keep an Activity
                // alive. The second null check stops two threads from each creating an instance.
                instance ?: WTApiClient(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    init {
        // Register handler so the network layer can refresh the auth token
        network.setTokenRefreshHandler {
            refreshAuthToken()
        }

        // Register token retriever so network layer can get the latest token
        network.setTokenRetriever {
            // Read from storage on every call, so a token saved by doGetAuthToken is picked up by
            // later requests.
            storage.authToken ?: ""
        }
    }

    /**
     * Gets the base URL from the SDK environment in storage.
     */
    private val baseUrl: String
        get() = storage.sdkEnvironment.baseUrl

    /**
     * Refresh auth token using doGetAuthToken API call.
     *
     * @return true if token refresh succeeded, false otherwise
     */
    private suspend fun refreshAuthToken(): Boolean {
        // Any exception, including a parse failure, becomes false, so the network layer's refresh
        // handler never sees a throw.
        return try {
            val result = doGetAuthToken()
            result is WTApiResult.Success
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A generic API call method that sends a request and returns the response data.
     *
     * @param endpoint The API endpoint, e.g., SecureConfig.CONFIG_PATH.
     * @param requiredFields A map of the fields that must be included in the request payload.
     * @param restOfFields Additional fields to be added to the request payload.
     * @return A Pair containing the response data (if successful) or a WTApiError (if failed).
     */
    suspend fun doCallRequest(
        endpoint: String,
        requiredFields: HashMap<String, Any?>,
        restOfFields: HashMap<String, Any?>? = null
    ): Pair<Any?, WTApiError?> {
        // This writes into the caller's map. Entries from restOfFields are added afterwards, so
        // any key they share, including sdk_updated_at, takes the restOfFields value.
        requiredFields["sdk_updated_at"] = Date().getIsoFormat()

        // Add all the rest of the fields to the existing fields
        restOfFields?.let { requiredFields.putAll(it) }

        return when (val result = network.sendRequest(
            baseUrl = baseUrl,
            endpoint = endpoint,
            params = requiredFields
        )) {
            is WTApiResult.Success -> {
                Pair(result.data, null)
            }

            is WTApiResult.Failure -> {
                Pair(null, result.error)
            }
        }
    }

    /**
     * Gets the auth token.
     *
     * @return A WTApiResult containing the auth response or an error.
     */
    suspend fun doGetAuthToken(): WTApiResult<Boolean> {
        // Get client secret from storage (initialized via WTInitialConfig)
        val clientSecret = storage.initialConfig?.clientSecret
        // Without a usable secret no request is sent. The auth request itself goes out with
        // useAuthToken = false, since it is what obtains the token.
        if (clientSecret.isNullOrBlank()) {
            return WTApiResult.Failure(
                WTApiError.UnknownError(
                    "Client Secret is not provided"
                )
            )
        }

        // 1. Build fields
        val fields = fieldsBuilder.build()

        // 2. Call network layer (reactive-style: no manual try/catch)
        when (val result = network.sendRequest(
            baseUrl = baseUrl,
            endpoint = storage.config?.endpoints?.auth ?: SecureConfig.INSTANCE.getAUTH_PATH(),
            params = fields,
            authenticated = false
        )) {
            is WTApiResult.Success -> {
                // 3. Parse response
                val gson = Gson()
                // Throws NullPointerException when the response has no data or no result string.
                // refreshAuthToken catches it and returns false, but direct callers of this method
                // get the exception.
                val wtAuth = gson.fromJson(result.data!!.result!!, WTAuth::class.java)
                // Save auth token to storage
                storage.authToken = wtAuth?.authToken
                // If parsing yields null, null is stored for both the token and the wise id.
                storage.wiseId = wtAuth?.wiseId

                // Reports success whenever the request succeeded, even if no token was present in
                // the body.
                return WTApiResult.Success(true)
            }

            is WTApiResult.Failure -> {
                return WTApiResult.Failure(result.error)
            }
        }
    }

    /**
     * Fetches the SDK configuration from the server.
     *
     * @param config The initial configuration provided by the user.
     * @return A WTApiResult containing the server configuration or an error.
     */
    suspend fun doGetConfig(config: WTInitialConfig): WTApiResult<WTConfig> {
        val appToken = config.appToken
        // A null app version is sent as an empty string.
        val appVersion = fieldsBuilder.getAppVersion()
        val packageName = fieldsBuilder.getPackageName()

        // The store name comes from the stored initial config, not from the config parameter. It
        // falls back to Other when no config or store name is stored.
        val storeName = storage.initialConfig?.storeName?.value ?: WTStoreName.Other.value

        // Add required fields for the config request
        val fields = hashMapOf<String, Any?>(
            "app_token" to appToken,
            "app_version" to appVersion.orEmpty(),
            "package_name" to packageName,
            "store_name" to storeName,
            "platform" to "android",
            "framework" to storage.sdkFramework,
            "sdk_version" to storage.sdkVersion,
            "initiated_by" to storage.sdkInitiatedBy
        )

        // Call network layer (reactive-style: no manual try/catch)
        when (val result = network.sendRequest(
            baseUrl = baseUrl,
            endpoint = SecureConfig.INSTANCE.getCONFIG_PATH(),
            params = fields,
            authenticated = false
        )) {
            is WTApiResult.Success -> {
                // Parse response
                val gson = Gson()
                // Same non-null assertions as the auth parse, with no surrounding catch. A
                // response without a result string throws to the caller.
                val serverConfig = gson.fromJson(result.data!!.result!!, WTConfig::class.java)

                return WTApiResult.Success(serverConfig)
            }

            is WTApiResult.Failure -> {
                return WTApiResult.Failure(result.error)
            }
        }
    }

    /**
     * Fetches deferred lookup data from the server.
     *
     * @return A WTApiResult containing the deferred lookup response or an error.
     */
    suspend fun doGetDeferredData(): WTApiResult<WTDeferredLookup?> {
        val fields = fieldsBuilder.build()
        // Call network layer (reactive-style: no manual try/catch)
        when (val result = network.sendRequest(
            baseUrl = baseUrl,
            endpoint = storage.config?.endpoints?.deferredLookup
                ?: SecureConfig.INSTANCE.getDEFERRED_LOOKUP_PATH(),
            params = fields
        )) {
            is WTApiResult.Success -> {
                // Parse response
                val gson = Gson()
                // Unlike the auth and config calls, a missing result is tolerated here. Gson
                // returns null for a null input, so this yields Success(null) rather than
                // throwing.
                val data = gson.fromJson(result.data?.result, WTDeferredLookup::class.java)
                return WTApiResult.Success(data)
            }

            is WTApiResult.Failure -> {
                return WTApiResult.Failure(result.error)
            }
        }
    }

    /**
     * Sends a heartbeat to the server.
     *
     * @param requiredFields A map of the fields that must be included in the request payload.
     * @return true if the heartbeat was successfully sent, false otherwise.
     */
    suspend fun doSendHeartbeat(requiredFields: Map<String, Any?>): Boolean {
        // Uses the server-supplied path once a config is stored, otherwise the built-in default.
        when (val result = network.sendRequest(
            baseUrl = baseUrl,
            endpoint = storage.config?.endpoints?.heartbeat ?: SecureConfig.INSTANCE.getHEARTBEAT_PATH(),
            params = requiredFields
        )) {
            is WTApiResult.Success -> {
                // Sending a heartbeat can possibly return data, but we don't parse it here as we don't need it
                return true
            }

            is WTApiResult.Failure -> {
                // The error detail is dropped, and callers only learn that the heartbeat failed.
                return false
            }
        }
    }
}
