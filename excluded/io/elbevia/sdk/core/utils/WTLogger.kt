package io.elbevia.sdk.core.utils

import io.elbevia.sdk.core.models.WTLogLevel

/**
 * A singleton class to manage logging for the ElbeVia SDK.
 *
 * This class uses the Singleton pattern to provide a single instance throughout the application.
 * It allows for logging messages at different levels (error, warning, info, debug) and
 * forwards them to the registered outputs.
 *
 * The default log tag for this logger is "ElbeVia".
 *
 * Messages below the current log level are dropped before reaching the outputs.
 */
class WTLogger private constructor() {
	companion object {
		/** The single instance of WTLogger. */
		@Volatile
		private var instance: WTLogger? = null

		/**
		 * Returns the singleton instance of WTLogger.
		 *
		 * @return The instance of WTLogger.
		 */
		fun getInstance(): WTLogger {
			return instance ?: synchronized(this) {
				instance ?: WTLogger().also { instance = it }
			}
		}
	}

	/** The current logging level of the logger. */
	private var logLevel: WTLogLevel = WTResources.DEFAULT_LOG_LEVEL // Default log level

	/**
	 * The console output is always registered first, so it runs before any added output.
	 */
	private val outputs = mutableListOf<WTLoggerOutput>(WTConsoleOutput)

	/**
	 * Logs a message at the specified log level with an optional tag.
	 *
	 * @param level The log level of the message.
	 * @param tag The tag to identify the log message.
	 * @param message The message to be logged.
	 * @param e An optional throwable to log alongside the message.
	 */
	fun log(level: WTLogLevel, tag: String = "ElbeVia", message: String, e: Throwable? = null) {
		// Messages whose level priority is below the current level's are dropped for every output,
		// Sentry included.
		if (level.priority < logLevel.priority) return

		outputs.forEach { output ->
			output.log(level, tag, message, e)
		}
	}

	fun addOutput(output: WTLoggerOutput) {
		// There is no duplicate check: adding the same output twice makes it log each message
		// twice.
		outputs.add(output)
	}

	fun setLogLevel(level: WTLogLevel) {
		logLevel = level
	}

	// Convenience methods
	fun error(message: String, tag: String = "ElbeVia", e: Throwable? = null) =
		log(WTLogLevel.ERROR, tag, message, e)

	/**
	 * These pass no throwable, so SentryLoggerOutput never reports them; only error() or a given
	 * throwable reaches Sentry.
	 */
	fun warning(message: String, tag: String = "ElbeVia") = log(WTLogLevel.WARNING, tag, message)
	fun info(message: String, tag: String = "ElbeVia") = log(WTLogLevel.INFO, tag, message)
	fun debug(message: String, tag: String = "ElbeVia") = log(WTLogLevel.DEBUG, tag, message)
}
