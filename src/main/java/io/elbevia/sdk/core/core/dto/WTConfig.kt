/*
 * Describes the SDK's remote configuration as read by Gson, which maps each snake_case JSON key to
 * a property, and offers a fixed default that nests the endpoint defaults.
 */
package io.elbevia.sdk.core.core.dto

import com.google.gson.annotations.SerializedName

data class WTConfig(
    @SerializedName("endpoints") val endpoints: WTConfigEndpoints,
    @SerializedName("sdk_enabled") val sdkEnabled: Boolean,
    @SerializedName("sentry_enabled") val sentryEnabled: Boolean,
    @SerializedName("sdk_update") val sdkUpdate: Boolean,
    @SerializedName("session_interval") val sessionInterval: String,
    @SerializedName("subsession_interval") val subsessionInterval: String,
    @SerializedName("heartbeat_interval") val heartbeatInterval: String,
) {
    companion object {
        /**
         * Intervals are numeric strings, not numbers, so callers must convert them before use;
         * this default turns the SDK and Sentry on and updates off.
         */
        val defaultValue: WTConfig =
            WTConfig(
                endpoints = WTConfigEndpoints.defaultValue,
                sdkEnabled = true,
                sentryEnabled = true,
                sdkUpdate = false,
                sessionInterval = "1800",
                subsessionInterval = "300",
                heartbeatInterval = "21600"
            )
    }
}
