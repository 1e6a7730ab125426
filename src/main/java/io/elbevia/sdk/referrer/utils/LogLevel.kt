package io.elbevia.sdk.referrer.utils

import android.util.Log

/**
 * priority is the matching android.util.Log constant.
 */
enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR)
}
