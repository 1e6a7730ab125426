package io.elbevia.sdk.core.services;

import h4.i_2;

import io.elbevia.sdk.core.models.WTLogLevel;
import io.elbevia.sdk.core.resources.WTLoggerOutput;

public final class SentryLoggerOutput implements WTLoggerOutput {
    public static final SentryLoggerOutput INSTANCE = new SentryLoggerOutput();

    private SentryLoggerOutput() {
    }

    @Override // io.elbevia.sdk.core.resources.WTLoggerOutput
    public void log(WTLogLevel level, String tag, String message, Throwable e) {
        i_2.e(level, "level");
        i_2.e(tag, "tag");
        i_2.e(message, "message");
        SentryManager.Companion companion = SentryManager.Companion;
        // When Sentry is disabled, nothing is reported at any level.
        if (companion.getSentry().isEnabled()) {
            // Only errors or logs carrying a throwable are reported
            if (e == null && level != WTLogLevel.ERROR) {
                return;
            }
            if (e == null) {
                // Wraps the message so an ERROR logged without a throwable still produces an
                // exception event.
                e = new Exception("Custom Error: " + message);
            }
            companion.getSentry().captureException(e);
        }
    }
}
