/*
 * Singleton logger output that turns log calls into Sentry exception reports, but only while the
 * Sentry instance from SentryManager reports itself enabled.
 */
package io.elbevia.sdk.core.services;

import kotlin.jvm.internal.Intrinsics;

import io.elbevia.sdk.core.models.WTLogLevel;
import io.elbevia.sdk.core.resources.WTLoggerOutput;

public final class SentryLoggerOutput implements WTLoggerOutput {
    public static final SentryLoggerOutput INSTANCE = new SentryLoggerOutput();

    private SentryLoggerOutput() {
    }

    @Override // io.elbevia.sdk.core.resources.WTLoggerOutput
    public void log(WTLogLevel level, String tag, String message, Throwable e) {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (SentryManager.Companion.getSentry().isEnabled()) {
            // Only errors or logs carrying a throwable are reported
            if (e == null && level != WTLogLevel.ERROR) {
                return;
            }
            // An ERROR without a throwable gets a synthetic exception with the message prefixed
            // "Custom Error: ". When a throwable is present, only it is captured, and the message
            // and level are not sent.
            if (e == null) {
                e = new Exception("Custom Error: " + message);
            }
            SentryManager.Companion.getSentry().captureException(e);
        }
    }
}
