/*
 * Sorts failed API calls into four error kinds. Each kind reports whether the request may be
 * retried and gives a display message. Decoding and connection errors always allow a retry,
 * unknown errors never do, and HTTP errors decide by status code.
 */
package io.elbevia.sdk.core.network

sealed class WTApiError {
    data class UnknownError(
        private val message: String? = null,
        private val errorStatusCode: Int? = null
    ) : WTApiError() {
        override val shouldRetryRequest: Boolean = false
        override val localizedMessage: String = "Unknown Error: $message"
        val statusCode: Int? = errorStatusCode
    }

    data class DecodingError(private val message: String?) : WTApiError() {
        override val shouldRetryRequest: Boolean = true
        override val localizedMessage: String = "Failed to decode the response: $message"
    }

    data class HttpError(private val message: String?, private val errorStatusCode: Int) : WTApiError() {
        val statusCode = errorStatusCode
        /**
         * Only server-side codes are retried: a 503 gives true, while a 404 gives false.
         */
        override val shouldRetryRequest: Boolean = statusCode >= 500
        /**
         * A null message becomes the text "null".
         */
        override val localizedMessage: String = message.toString()
    }

    data class ConnectionError(private val message: String?) : WTApiError() {
        override val shouldRetryRequest: Boolean = true
        override val localizedMessage: String = "Network error: $message"
    }
    abstract val shouldRetryRequest: Boolean
    abstract val localizedMessage: String
}
