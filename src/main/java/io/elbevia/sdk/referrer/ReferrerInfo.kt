/*
 * One install referrer result: the raw referrer, its source store, and click and install times.
 */
package io.elbevia.sdk.referrer

data class ReferrerInfo(
    val referrer: String,
    val src: String,
    val clickTime: Long,
    val installTime: Long
)
