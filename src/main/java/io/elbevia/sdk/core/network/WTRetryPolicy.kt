/*
 * Limits how many retries are allowed and returns a fixed wait between them.
 */
package io.elbevia.sdk.core.network

data class WTRetryPolicy(
    val maxRetries: Int = 3,
    private val retryInterval: Long = 2000L
) {
    fun canRetry(attempt: Int): Boolean {
        // With the default of 3, attempts 0 to 2 may retry and attempt 3 may not.
        return attempt < maxRetries
    }

    fun nextRetryInterval(): Long {
        return retryInterval
    }
}
