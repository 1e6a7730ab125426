/*
 * Holds one stored request: its id, target endpoint, parameters, optional extra parameters and
 * creation time, with JSON keys set by the Gson annotations.
 */
package io.elbevia.sdk.core.caching

import com.google.gson.annotations.SerializedName
import io.elbevia.sdk.core.utils.WTEndpoints
import java.util.UUID

/**
 * The primary constructor takes every value as given, so a record can be rebuilt with its original
 * id and timestamp.
 */
class RequestRecord(
    @SerializedName("id") val id: String,
    @SerializedName("type") val endpoint: WTEndpoints,
    @SerializedName("parameters") val parameters: HashMap<String, Any>,
    @SerializedName("extra_parameters") val extraParameters: HashMap<String, Any>?,
    @SerializedName("timestamp") val timestamp: Long
) {
    // New record with a random id, stamped with the current time
    constructor(
        endpoint: WTEndpoints,
        parameters: HashMap<String, Any>,
        extraParameters: HashMap<String, Any>?
    ) : this(
        UUID.randomUUID().toString(),
        endpoint,
        parameters,
        extraParameters,
        System.currentTimeMillis()
    )
}
