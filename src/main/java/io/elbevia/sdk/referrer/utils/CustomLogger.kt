/*
 * Sends messages to Android Log under one fixed tag, choosing the priority from LogLevel. The
 * class is open, so subclasses can override log.
 */
package io.elbevia.sdk.referrer.utils

import android.util.Log

open class CustomLogger {
    open fun log(level: LogLevel, message: String, e : Throwable? = null) {
        when (level) {
            LogLevel.DEBUG -> Log.d("OaidLogger", message, e)
            LogLevel.INFO -> Log.i("OaidLogger", message, e)
            LogLevel.WARNING -> Log.w("OaidLogger", message, e)
            LogLevel.ERROR -> Log.e("OaidLogger", message, e)
            else -> {}
        }
    }
}
