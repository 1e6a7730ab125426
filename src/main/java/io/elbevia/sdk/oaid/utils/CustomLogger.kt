/*
 * Sends messages to Android logcat under one fixed tag, mapping each LogLevel to the matching Log
 * method; subclasses can override log to send output elsewhere.
 */
package io.elbevia.sdk.oaid.utils

import android.util.Log

open class CustomLogger {
    open fun log(level: LogLevel, message: String, throwable: Throwable? = null) {
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARNING -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }

    companion object {
        private const val TAG = "OaidLogger"
    }
}
