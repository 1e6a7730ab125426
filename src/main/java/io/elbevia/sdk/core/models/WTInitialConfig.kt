package io.elbevia.sdk.core.models

import com.google.gson.annotations.SerializedName
import io.elbevia.sdk.core.resources.WTResources

/**
 * Configuration object used to initialize the ElbeVia SDK.
 *
 * @property appToken Your unique ElbeVia application token.
 * @property userEnvironment Environment type: SANDBOX or PRODUCTION. Default is PRODUCTION.
 * @property startTrackerAutomatically If true, the SDK will start tracking immediately after initialization.
 * @property customDeviceId Custom unique identifier for the device. Optional, useful if you use your own user ID system.
 * @property defaultTracker Default tracker token.
 * @property clientSecret Secret key for server requests.
 * @property deeplinkEnabled If true, enables the SDK to handle deeplinks.
 * @property logLevel The log level for the SDK.
 */
data class WTInitialConfig(
    @SerializedName("user_env")
    var userEnvironment: WTUserEnvironment,
    @SerializedName("store_name")
    var storeName: WTStoreName,
    @SerializedName("tracking_waiting_time")
    var trackingWaitingTime: Int,
    @SerializedName("start_tracker_automatically")
    var startTrackerAutomatically: Boolean,
    @SerializedName("app_token")
    var appToken: String,
    @SerializedName("oaid_enabled")
    var oaidEnabled: Boolean,
    @SerializedName("device_id")
    var customDeviceId: String? = null,
    @SerializedName("default_tracker")
    var defaultTracker: String? = null,
    @SerializedName("client_secret")
    var clientSecret: String,
    @SerializedName("deeplink_enabled")
    var deeplinkEnabled: Boolean = true,
    @SerializedName("log_level")
    var logLevel: WTLogLevel? = null
) {
    /**
     * Convenience constructor with optional parameters.
     */
    constructor(
        appToken: String,
        clientSecret: String,
        storeName: WTStoreName = WTStoreName.Other,
        environment: WTUserEnvironment = WTUserEnvironment.PRODUCTION,
        trackingWaitingTime: Int = 0,
        startTrackerAutomatically: Boolean = true,
        oaidEnabled: Boolean = false,
        customDeviceId: String? = null,
        defaultTracker: String? = null,
        deeplinkEnabled: Boolean = true,
        logLevel: WTLogLevel? = WTResources.Defaults.LOG_LEVEL,
    ) : this(
        userEnvironment = environment,
        storeName = storeName,
        trackingWaitingTime = trackingWaitingTime,
        startTrackerAutomatically = startTrackerAutomatically,
        appToken = appToken,
        oaidEnabled = oaidEnabled,
        customDeviceId = customDeviceId,
        defaultTracker = defaultTracker,
        clientSecret = clientSecret,
        deeplinkEnabled = deeplinkEnabled,
        logLevel = logLevel
    )
}
