package io.elbevia.sdk.oaid.utils

/**
 * priority is the matching android.util.Log constant.
 */
enum class LogLevel(val priority: Int) {
    DEBUG(3), INFO(4), WARNING(5), ERROR(6)
}
