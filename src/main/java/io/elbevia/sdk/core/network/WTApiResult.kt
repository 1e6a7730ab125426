/*
 * Wraps a call's outcome as either typed data or a WTApiError.
 */
package io.elbevia.sdk.core.network

sealed class WTApiResult<out T> {
    data class Success<out T>(val data: T) : WTApiResult<T>()
    data class Failure<out T>(val error: WTApiError) : WTApiResult<T>()
}
