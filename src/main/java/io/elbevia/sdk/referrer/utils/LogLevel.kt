package io.elbevia.sdk.referrer.utils

/**
 * priority is the matching android.util.Log constant.
 */
enum class LogLevel(val priority: Int) {
    DEBUG(3), INFO(4), WARNING(5), ERROR(6)
}
