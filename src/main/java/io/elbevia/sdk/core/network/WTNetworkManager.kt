/*
 * Sends JSON HTTP requests through one shared OkHttp client and turns each reply into a
 * WTApiResult. It retries after thrown errors and refreshes the bearer token after a 401.
 * sendRequest gets its request from buildRequest, runs it on the IO dispatcher and decodes the
 * reply with Gson. On a 401 it calls refreshToken, which runs one refresh at a time under
 * refreshMutex and calls the handler given to setTokenRefreshHandler. Meanwhile checkAuth holds
 * back authenticated requests until that refresh ends. If no refresh handler is set, every 401
 * ends as an authentication failure.
 */
package io.elbevia.sdk.core.network

import com.google.gson.Gson
import io.elbevia.sdk.core.resources.WTLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WTNetworkManager private constructor(
    internal val client: OkHttpClient,
    private val retryPolicy: WTRetryPolicy,
    private val gson: Gson = Gson()
) {
    companion object {
        @Volatile
        private var instance: WTNetworkManager? = null

        /**
         * Uses double-checked locking on the volatile field. The client and retryPolicy arguments
         * matter only on the first call; later calls return the existing instance and ignore them.
         */
        fun getInstance(
            client: OkHttpClient = OkHttpClient.Builder().build(),
            retryPolicy: WTRetryPolicy = WTRetryPolicy()
        ): WTNetworkManager {
            return instance ?: synchronized(this) {
                instance ?: WTNetworkManager(client, retryPolicy).also { instance = it }
            }
        }
    }

    /**
     * Set only while refreshToken holds refreshMutex and runs the handler. checkAuth and
     * sendRequest read it without taking the lock.
     */
    @Volatile
    private var isRefreshingToken = false

    private val refreshMutex = Mutex()

    /**
     * Should return true once a new token is in place; false makes the 401 a failure.
     */
    private var onTokenExpired: (suspend () -> Boolean)? = null

    /**
     * Read each time a request is built and again in refreshToken to compare against the header
     * that was sent.
     */
    private var tokenRetriever: (() -> String)? = null

    fun setTokenRefreshHandler(handler: suspend () -> Boolean) {
        onTokenExpired = handler
    }

    fun setTokenRetriever(handler: () -> String) {
        tokenRetriever = handler
    }

    /**
     * Only POST and PUT with non-null params get a JSON body. For any other method, such as GET,
     * params are only logged, never sent. The Content-Type header is added even when there is no
     * body.
     */
    private fun buildRequest(
        url: URL, method: String, params: Map<String, Any?>?, authenticated: Boolean
    ): Request {
        val builder = Request.Builder().url(url)

        builder.addHeader("Content-Type", "application/json")
        builder.addHeader("Accept", "application/json")

        if (authenticated) {
            builder.addHeader("Authorization", "Bearer ${tokenRetriever?.invoke()}")
        }

        if (method == "POST" || method == "PUT") {
            if (params != null) {
                val jsonBody = gson.toJson(params)
                val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
                builder.method(method, requestBody)
            } else {
                builder.method(method, null)
            }
        } else {
            builder.method(method, null)
        }

        return builder.build()
    }

    /**
     * The empty withLock only waits for the refreshing coroutine to release the mutex. When no
     * refresh is running it returns at once.
     */
    private suspend fun checkAuth() {
        if (isRefreshingToken) {
            WTLogger.instance.debug("⏳ Waiting for token refresh to complete...")
            // Wait until the ongoing refresh releases the lock
            refreshMutex.withLock { }
            WTLogger.instance.debug("✅ Token refresh completed, proceeding with request...")
        }
    }

    /**
     * The check inside the lock avoids refreshing twice. Say a request was sent with "Bearer A"
     * and waited while another refresh set the token to B: the headers differ, so it returns true
     * and the caller resends with B. An unauthenticated request passes null and always reaches the
     * handler.
     */
    private suspend fun refreshToken(sentAuthorization: String?): Boolean {
        WTLogger.instance.warning("⚠️ Token expired (401), attempting refresh...")

        refreshMutex.withLock {
            // A refresh that ended while this request waited has already replaced the token it was
            // sent with, so the request only needs sending again.
            if (sentAuthorization != null && sentAuthorization != "Bearer ${tokenRetriever?.invoke()}") {
                return true
            }

            isRefreshingToken = true
            try {
                onTokenExpired?.let {
                    return it()
                } ?: return false
            } finally {
                // Runs even if the handler throws, so later requests don't stay blocked in
                // checkAuth.
                isRefreshingToken = false
            }
        }
    }

    /**
     * attempt starts at 1, and each retry or post-refresh resend calls this recursively with
     * attempt + 1. With maxRetries 3, attempts 1 to 3 run and attempt 4 returns the failure below.
     */
    suspend fun sendRequest(
        baseUrl: String,
        endpoint: String,
        method: String = "POST",
        params: Map<String, Any?>? = null,
        authenticated: Boolean = true,
        attempt: Int = 1
    ): WTApiResult<WTApiResponse> {

        // 1. Check Auth
        if (authenticated) checkAuth()

        // 2. Check Max Retries
        if (attempt > retryPolicy.maxRetries) {
            return WTApiResult.Failure(
                WTApiError.ConnectionError("Max retries exceeded")
            )
        }

        try {
            // 3. Validate URL
            val url = try {
                // Resolves the endpoint against the base as a relative reference. A base path
                // ending in "/api/" keeps "api" and appends the endpoint, while one ending in
                // "/api" has that segment replaced by the endpoint.
                URL(URL(baseUrl), endpoint)
            } catch (e: Throwable) {
                val error = "Url parsing error for endpoint '$endpoint': $e"
                WTLogger.instance.error(error, throwable = e)
                return WTApiResult.Failure(
                    WTApiError.UnknownError("endpoint is not valid")
                )
            }

            val request = buildRequest(url, method, params, authenticated)

            WTLogger.instance.debug("🚀 REQUEST ($attempt) => ${request.method.uppercase()} ${request.url}")
            if (request.headers.names().contains("request.headers")) {
                val headers = request.headers
                WTLogger.instance.debug("-- HEADERS => ${headers["Authorization"]}")
            }
            val paramsString = gson.toJson(params ?: emptyMap<String, Any>())
            WTLogger.instance.debug("-- PARAMETERS => $paramsString")

            // `execute()` is blocking, so we switch to IO dispatcher
            val response = withContext(Dispatchers.IO) {
                // The catch below handles exceptions thrown here. Reading the body with string()
                // later consumes and closes the response.
                client.newCall(request).execute()
            }

            val statusCode = response.code

            // isSuccessful covers codes 200 to 299. Every other code is returned as an HttpError
            // without any retry, apart from the 401 handling.
            if (!response.isSuccessful) {
                // Handle Token Refresh
                // An authenticated request waits for a refresh that is running. A non-authenticated
                // one that gets a 401 during a refresh is the refresh's own auth call, which must
                // not wait for the lock its refresh holds.
                if (statusCode == 401 && (authenticated || !isRefreshingToken)) {
                    // Closed before the resend so the connection is released, since its body is
                    // never read.
                    response.close()
                    // Passes the header actually sent, so refreshToken can tell whether the token
                    // has already changed.
                    if (refreshToken(request.header("Authorization"))) {
                        WTLogger.instance.debug("✅ Token refreshed successfully, retrying request...")
                        // Counts as the next attempt, so a server that keeps answering 401 ends at
                        // the retry cap.
                        return sendRequest(baseUrl, endpoint, method, params, authenticated, attempt + 1)
                    } else {
                        WTLogger.instance.error("❌ Token refresh failed")
                        return WTApiResult.Failure(
                            WTApiError.HttpError("Authentication error, Token refresh failed", 401)
                        )
                    }
                }

                // Decode Error Body
                var errorMessage = response.body?.string() ?: "Server Error without data!"
                // If the error body parses as a WTApiResponse with a message, that message is
                // used. An empty body or a missing message keeps the raw text.
                try {
                    val errorResponse = gson.fromJson(errorMessage, WTApiResponse::class.java)
                    errorMessage = errorResponse?.message ?: errorMessage
                } catch (e: Throwable) {
                    WTLogger.instance.error(
                        "Decoding api error response failed",
                        throwable = e
                    )
                    // Keep original error string if decoding fails
                }

                WTLogger.instance.warning(
                    "❌ REQUEST => ${request.method.uppercase()} ${request.url}\nPARAMETERS => ${
                        gson.toJson(
                            params ?: emptyMap<String, Any>()
                        )
                    }, \nRESPONSE => API ERROR ($statusCode) => $errorMessage"
                )
                return WTApiResult.Failure(
                    WTApiError.HttpError(errorMessage, statusCode)
                )
            }

            // A missing body is a failure that still carries the status code.
            val bodyString =
                response.body?.string()
                    ?: return WTApiResult.Failure(
                        WTApiError.UnknownError("No response body", statusCode)
                    )

            WTLogger.instance.debug("✅ RESPONSE (${request.url}) => $bodyString")

            try {
                // Any parse failure becomes a DecodingError, and the request is not retried.
                val apiResponse = gson.fromJson(bodyString, WTApiResponse::class.java)
                return WTApiResult.Success(apiResponse)
            } catch (e: Throwable) {
                val errorMessage = "Decoding api success response failed: error= $e"
                WTLogger.instance.error(errorMessage, throwable = e)
                return WTApiResult.Failure(WTApiError.DecodingError(e.message))
            }

        } catch (error: Throwable) {
            // Rethrown so that cancelling the coroutine stops it instead of counting as a
            // retryable error.
            if (error is CancellationException) throw error
            WTLogger.instance.error("Error in executing request, e=$error", throwable = error)

            // canRetry makes the decision. Each recursive call also checks maxRetries itself.
            if (!retryPolicy.canRetry(attempt)) {
                return WTApiResult.Failure(
                    WTApiError.ConnectionError(error.message)
                )
            }

            // nextRetryInterval is called once for this log and again for the delay.
            WTLogger.instance.debug("⏳ Retrying ($attempt) due to: ${error.message}, in ${retryPolicy.nextRetryInterval()}s later.")

            // Wait before retrying
            delay(retryPolicy.nextRetryInterval())

            // Execute retry
            return sendRequest(
                baseUrl, endpoint, method, params, authenticated, attempt + 1
            )
        }
    }
}
