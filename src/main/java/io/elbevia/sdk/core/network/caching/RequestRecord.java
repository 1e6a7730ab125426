/*
 * Holds one request as an immutable value: an endpoint, a parameter map, a string id and a
 * millisecond timestamp. Gson writes the endpoint under the key "type" rather than under its field
 * name. The short constructor fills in the id and time itself, while the long one takes all four
 * values and rejects a null id, endpoint or parameters.
 */
package io.elbevia.sdk.core.network.caching;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import io.elbevia.sdk.core.resources.WTEndpoints;

import java.util.HashMap;
import java.util.UUID;

public final class RequestRecord {
    @SerializedName("id")
    private final String id;
    @SerializedName("type")
    private final WTEndpoints endpoint;
    @SerializedName("parameters")
    private final HashMap<String, Object> parameters;
    @SerializedName("timestamp")
    private final long timestamp;

    public RequestRecord(WTEndpoints endpoint, HashMap<String, Object> parameters) {
        // Each call gets a fresh random UUID and the current epoch millisecond, so two records
        // built from the same endpoint and parameters still carry distinct ids.
        this(UUID.randomUUID().toString(), endpoint, parameters, System.currentTimeMillis());
    }

    public RequestRecord(String id, WTEndpoints endpoint, HashMap<String, Object> parameters, long timestamp) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        Intrinsics.checkNotNullParameter(parameters, "parameters");
        this.id = id;
        this.endpoint = endpoint;
        // The map is kept by reference, not copied, so later changes made by the caller show
        // through getParameters.
        this.parameters = parameters;
        this.timestamp = timestamp;
    }

    public final WTEndpoints getEndpoint() {
        return this.endpoint;
    }

    public final String getId() {
        return this.id;
    }

    public final HashMap<String, Object> getParameters() {
        return this.parameters;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
}
