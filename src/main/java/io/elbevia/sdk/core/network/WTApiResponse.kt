/*
 * Holds an API reply: a success flag, an optional JSON result and an optional message.
 */
package io.elbevia.sdk.core.network

import com.google.gson.JsonElement

data class WTApiResponse(
    val success: Boolean,
    val result: JsonElement?,
    val message: String?
)
