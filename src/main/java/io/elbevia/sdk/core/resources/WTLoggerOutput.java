/*
 * Contract for a log sink taking a level, tag, message and optional throwable.
 */
package io.elbevia.sdk.core.resources;

import io.elbevia.sdk.core.models.WTLogLevel;

public interface WTLoggerOutput {
    void log(WTLogLevel level, String tag, String message, Throwable e);
}
