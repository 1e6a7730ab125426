/*
 * Holds the SDK's configuration: endpoint URLs including the app settings URL, a base URL, on/off
 * flags and session intervals, with JSON keys set by the Gson annotations. As a data class, its
 * equality and copy cover every constructor field.
 */
package io.elbevia.sdk.core.core

import com.google.gson.annotations.SerializedName
import io.elbevia.sdk.core.utils.WTEndpoints

/**
 * The URL fields are nullable, but WTAppSettings(config) asserts the six endpoint URLs with !!, so
 * a config missing any of them throws there; that constructor never reads appSettings or baseUrl.
 */
data class WTConfig(
    @SerializedName("events") val events: String?,
    @SerializedName("sessions") val sessions: String?,
    @SerializedName("sdk_clicks") val sdkClicks: String?,
    @SerializedName("sdk_infos") val sdkInfos: String?,
    @SerializedName("pkg_info") val packageInfos: String?,
    @SerializedName("attributions") val attributions: String?,
    @SerializedName("app_settings") val appSettings: String?,
    @SerializedName("base_url") val baseUrl: String,
    @SerializedName("sdk_enabled") val sdkEnabled: Boolean,
    @SerializedName("sentry_enabled") val sentryEnabled: Boolean,
    @SerializedName("force_update") val forceUpdate: Boolean,
    @SerializedName("sdk_update") val sdkUpdate: Boolean,

    @SerializedName("session_interval") val sessionInterval: String,
    @SerializedName("subsession_interval") val subsessionInterval: String

) {
    companion object {
        /**
         * Unlike WTAppSettings.defaultValue this is a function, so each call builds a new config
         * whose base URL comes from the given environment, with both flags enabled and both update
         * flags off.
         */
        fun defaultValue(env: WTSDKEnvironment) = WTConfig(
            WTEndpoints.EVENTS.getDefaultURL(),
            WTEndpoints.SESSIONS.getDefaultURL(),
            WTEndpoints.SDK_CLICKS.getDefaultURL(),
            WTEndpoints.SDK_INFOS.getDefaultURL(),
            WTEndpoints.PACKAGE_INFOS.getDefaultURL(),
            WTEndpoints.ATTRIBUTIONS.getDefaultURL(),
            WTEndpoints.APP_SETTINGS.getDefaultURL(),
            env.getBaseUrl(),
            true,
            true,
            forceUpdate = false,
            sdkUpdate = false,
            "1800000", // 30m
            "300000" // 5m
        )
    }
}
