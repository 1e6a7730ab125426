/*
 * Maps the JSON endpoint table onto one nullable URL string per service and supplies a default set
 * drawn from the WTEndpoints entries, which WTConfig.defaultValue embeds.
 */
package io.elbevia.sdk.core.core.dto

import com.google.gson.annotations.SerializedName

import io.elbevia.sdk.core.resources.WTEndpoints

/**
 * All fields are nullable, so a missing or null JSON value can be held; the properties for
 * click_matches, deferred_lookups and heartbeats take singular names.
 */
data class WTConfigEndpoints(
    @SerializedName("events") val events: String?,
    @SerializedName("sessions") val sessions: String?,
    @SerializedName("sdk_clicks") val sdkClicks: String?,
    @SerializedName("push_tokens") val pushTokens: String?,
    @SerializedName("package_infos") val packageInfos: String?,
    @SerializedName("attributions") val attributions: String?,
    @SerializedName("click_matches") val clickMatch: String?,
    @SerializedName("deferred_lookups") val deferredLookup: String?,
    @SerializedName("heartbeats") val heartbeat: String?,
    @SerializedName("auth") val auth: String?,
) {
    companion object {
        /**
         * Arguments are positional, so their order must match the constructor's parameter order,
         * or one service would silently get another's URL.
         */
        val defaultValue: WTConfigEndpoints =
            WTConfigEndpoints(
                WTEndpoints.EVENTS.defaultURL,
                WTEndpoints.SESSIONS.defaultURL,
                WTEndpoints.SDK_CLICKS.defaultURL,
                WTEndpoints.PUSH_TOKENS.defaultURL,
                WTEndpoints.PACKAGE_INFOS.defaultURL,
                WTEndpoints.ATTRIBUTIONS.defaultURL,
                WTEndpoints.CLICK_MATCH.defaultURL,
                WTEndpoints.DEFERRED_LOOKUP.defaultURL,
                WTEndpoints.HEARTBEAT.defaultURL,
                WTEndpoints.AUTH.defaultURL
            )
    }
}
