package io.elbevia.sdk.core.models

import android.util.Log

/**
 * priority holds the matching android.util.Log constant, so fromPriority(level.priority) gives
 * back level for each of the four entries.
 */
enum class WTLogLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARNING(Log.WARN),
    ERROR(Log.ERROR);

    companion object {
        /**
         * Converts a log priority (Int) to a corresponding [WTLogLevel].
         *
         * This function maps standard Android logging integer constants to [WTLogLevel] values.
         * If the input doesn't match any known log level, it defaults to [INFO].
         *
         * @param priority The log priority level as an integer (e.g., from [Log]).
         * @return The corresponding [WTLogLevel] (default is [INFO] for unknown values).
         */
        fun fromPriority(priority: Int): WTLogLevel {
            // Log.VERBOSE (2), Log.ASSERT (7) and any other value all fall back to INFO, as
            // fromString does.
            return when (priority) {
                Log.DEBUG -> DEBUG
                Log.INFO -> INFO
                Log.WARN -> WARNING
                Log.ERROR -> ERROR
                else -> INFO  // Default for unknown values
            }
        }

        /**
         * Converts a string representation of a log level (e.g., "DEBUG") to a [WTLogLevel].
         *
         * This function performs case-insensitive mapping from strings to [WTLogLevel].
         * If the input string doesn't match any known log level, it defaults to [INFO].
         *
         * @param level The log level as a string (e.g., "DEBUG", "INFO", "WARNING", "ERROR").
         * @return The corresponding [WTLogLevel] (default is [INFO] for unknown values).
         */
        fun fromString(level: String): WTLogLevel {
            // uppercase() ignores the device locale, so "debug" maps to DEBUG everywhere; "WARN"
            // is no alias and becomes INFO.
            return when (level.uppercase()) {
                "DEBUG" -> DEBUG
                "INFO" -> INFO
                "WARNING" -> WARNING
                "ERROR" -> ERROR
                else -> INFO // Default for unknown values
            }
        }
    }
}
