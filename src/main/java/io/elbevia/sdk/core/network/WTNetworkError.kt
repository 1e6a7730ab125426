/*
 * Models network failures as a sealed set of cases, so a `when` over WTNetworkError can cover all
 * of them. Each case builds a prefixed localizedMessage, and HttpError and UnknownError also carry
 * a nullable status code.
 */
package io.elbevia.sdk.core.network

sealed class WTNetworkError {
    data class ConnectionError(val message: String?) : WTNetworkError() {
        /**
         * A null message is interpolated as the text "null".
         */
        val localizedMessage: String = "Network error: $message"
    }

    data class HttpError(val message: String?, val errorStatusCode: Int?) : WTNetworkError() {
        val localizedMessage: String = "Server error occurred: $message"
        val statusCode: Int? = errorStatusCode
    }

    data class DecodingError(val message: String?) : WTNetworkError() {
        val localizedMessage: String = "Failed to decode the response: $message"
    }

    data class UnknownError(val message: String? = null, val errorStatusCode: Int? = null) : WTNetworkError() {
        val localizedMessage: String = "Unknown Error: $message"
        val statusCode: Int? = errorStatusCode
    }
}
