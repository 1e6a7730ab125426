/*
 * Singleton logger output that forwards each call to the Android Log method matching its level,
 * passing the optional throwable along unchanged.
 */
package io.elbevia.sdk.core.resources;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import io.elbevia.sdk.core.models.WTLogLevel;

public final class WTConsoleOutput implements WTLoggerOutput {
    public static final WTConsoleOutput INSTANCE = new WTConsoleOutput();

    /**
     * The private constructor keeps INSTANCE as the only object.
     */
    private WTConsoleOutput() {
    }

    @Override
    public void log(WTLogLevel level, String tag, String message, Throwable e) {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        switch (level) {
            case DEBUG:
                Log.d(tag, message, e);
                break;
            case INFO:
                Log.i(tag, message, e);
                break;
            case WARNING:
                Log.w(tag, message, e);
                break;
            case ERROR:
                Log.e(tag, message, e);
                break;
            // Any level outside these four is dropped without output.
            default:
                break;
        }
    }
}
