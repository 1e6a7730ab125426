/*
 * Provides one shared logger that drops messages below a minimum level. Each accepted message goes
 * to every registered output, starting with the console. The convenience methods all route through
 * log with a default tag.
 */
package io.elbevia.sdk.core.resources

import io.elbevia.sdk.core.models.WTLogLevel

class WTLogger private constructor() {
    companion object {
        @Volatile
        private var shared: WTLogger? = null
        /**
         * The volatile read skips the lock once the instance exists, and the second check inside
         * the lock stops two threads from each building one.
         */
        fun getInstance(): WTLogger = shared ?: synchronized(this) {
            shared ?: WTLogger().also { shared = it }
        }

        val instance: WTLogger
            /**
             * Without the rename, this getter would also be called getInstance and clash on the
             * JVM with the function above.
             */
            @JvmName("instance") get() = getInstance()
    }

    private var logLevel: WTLogLevel = WTResources.Defaults.LOG_LEVEL
    private val outputs: MutableList<WTLoggerOutput> = mutableListOf(WTConsoleOutput.INSTANCE)

    fun setLogLevel(level: WTLogLevel) {
        logLevel = level
    }

    fun addOutput(output: WTLoggerOutput) {
        outputs.add(output)
    }

    fun debug(message: String, tag: String = "ElbeVia") = log(WTLogLevel.DEBUG, tag, message)
    fun info(message: String, tag: String = "ElbeVia") = log(WTLogLevel.INFO, tag, message)
    fun warning(message: String, tag: String = "ElbeVia") = log(WTLogLevel.WARNING, tag, message)
    fun error(message: String, tag: String = "ElbeVia", throwable: Throwable? = null) = log(WTLogLevel.ERROR, tag, message, throwable)

    fun log(level: WTLogLevel, tag: String = "ElbeVia", message: String, throwable: Throwable? = null) {
        // Only messages at or above the configured level reach the outputs
        if (level.priority >= logLevel.priority) {
            // Outputs receive each message in the order they were added.
            outputs.forEach { it.log(level, tag, message, throwable) }
        }
    }
}
