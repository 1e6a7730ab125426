package io.elbevia.sdk.core.utils.referrer

import com.google.gson.annotations.SerializedName

/**
 * The install referrer as the store reported it; times are in seconds.
 */
data class WTReferrerInfo(
    @SerializedName("referrer") val referrer: String,
    @SerializedName("src") val src: String,
    @SerializedName("click_time") val clickTime: Long,
    @SerializedName("install_time") val installTime: Long
)
