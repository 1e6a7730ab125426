package io.elbevia.sdk.core.utils

import io.elbevia.sdk.core.models.WTLogLevel

object SentryLoggerOutput : WTLoggerOutput {
    override fun log(level: WTLogLevel, tag: String, message: String, e: Throwable?) {
        // When Sentry is disabled, nothing is reported even for errors.
        if (!SentryManager.sentry.isEnabled) {
            return
        }
        // Only report when a throwable is given or the level is ERROR
        if (e != null || level == WTLogLevel.ERROR) {
             // An ERROR logged without a throwable is wrapped in a new Exception so Sentry still
             // receives an exception to capture.
             SentryManager.sentry.captureException(e ?: Exception("Custom Error: $message"))
        }
    }
}
