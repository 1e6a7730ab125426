package io.elbevia.sdk.oaid.utils

import android.util.Log

/**
 * priority is the matching android.util.Log constant.
 */
enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR)
}
