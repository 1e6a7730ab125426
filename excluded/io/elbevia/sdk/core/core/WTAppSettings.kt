/*
 * Carries the six endpoint URLs and the session and subsession intervals that make up the app
 * settings, built from fixed defaults, copied from a WTConfig or mapped to JSON keys through the
 * Gson annotations. Equality, hashing and string form are written by hand over all eight fields,
 * so two instances holding the same values compare equal and hash alike.
 */
package io.elbevia.sdk.core.core

import com.google.gson.annotations.SerializedName
import io.elbevia.sdk.core.utils.WTEndpoints

/**
 * Any endpoint URL may be null, while both intervals are non-null and kept as text rather than
 * numbers.
 */
class WTAppSettings(
    @SerializedName("events") val events: String?,
    @SerializedName("sessions") val sessions: String?,
    @SerializedName("sdk_clicks") val sdkClicks: String?,
    @SerializedName("sdk_infos") val sdkInfos: String?,
    @SerializedName("pkg_info") val packageInfos: String?,
    @SerializedName("attributions") val attributions: String?,
    @SerializedName("session_interval") val sessionInterval: String,
    @SerializedName("subsession_interval") val subsessionInterval: String
) {

    companion object {
        /**
         * Created once, when the companion is first used; each URL comes from the matching
         * WTEndpoints default rather than from any config.
         */
        val defaultValue = WTAppSettings(
            WTEndpoints.EVENTS.getDefaultURL(),
            WTEndpoints.SESSIONS.getDefaultURL(),
            WTEndpoints.SDK_CLICKS.getDefaultURL(),
            WTEndpoints.SDK_INFOS.getDefaultURL(),
            WTEndpoints.PACKAGE_INFOS.getDefaultURL(),
            WTEndpoints.ATTRIBUTIONS.getDefaultURL(),
            "1800000", // 30m
            "300000", // 5m
        )
    }

    // Built from a config; its endpoint URLs must be set
    constructor(config: WTConfig) : this(
        config.events!!,
        config.sessions!!,
        config.sdkClicks!!,
        config.sdkInfos!!,
        config.packageInfos!!,
        config.attributions!!,
        config.sessionInterval,
        config.subsessionInterval
    )

    /**
     * Compares every field with Kotlin ==, so two null URLs count as equal, and any single
     * differing field makes the result false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WTAppSettings) return false
        if (events != other.events) return false
        if (sessions != other.sessions) return false
        if (sdkClicks != other.sdkClicks) return false
        if (sdkInfos != other.sdkInfos) return false
        if (packageInfos != other.packageInfos) return false
        if (attributions != other.attributions) return false
        if (sessionInterval != other.sessionInterval) return false
        if (subsessionInterval != other.subsessionInterval) return false
        return true
    }

    /**
     * Mixes the same fields that equals compares, with a null URL adding 0, so equal settings
     * always give equal hashes.
     */
    override fun hashCode(): Int {
        var result = events?.hashCode() ?: 0
        result = 31 * result + (sessions?.hashCode() ?: 0)
        result = 31 * result + (sdkClicks?.hashCode() ?: 0)
        result = 31 * result + (sdkInfos?.hashCode() ?: 0)
        result = 31 * result + (packageInfos?.hashCode() ?: 0)
        result = 31 * result + (attributions?.hashCode() ?: 0)
        result = 31 * result + sessionInterval.hashCode()
        result = 31 * result + subsessionInterval.hashCode()
        return result
    }

    /**
     * Lists all eight fields in declaration order, with the full URLs.
     */
    override fun toString(): String {
        return "WTAppSettings(events=$events, sessions=$sessions, sdkClicks=$sdkClicks, sdkInfos=$sdkInfos, packageInfos=$packageInfos, attributions=$attributions, sessionInterval=$sessionInterval, subsessionInterval=$subsessionInterval)"
    }

}
