/*
 * Pluggable sink that receives each log call's level, tag, message and throwable.
 */
package io.elbevia.sdk.core.utils;

import io.elbevia.sdk.core.models.WTLogLevel;

public interface WTLoggerOutput {
    void log(WTLogLevel level, String tag, String message, Throwable throwable);
}
