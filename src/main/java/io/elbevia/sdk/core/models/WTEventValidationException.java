package io.elbevia.sdk.core.models;

import kotlin.jvm.internal.Intrinsics;

/**
 * Exception thrown when event validation fails
 */
public final class WTEventValidationException extends Exception {
    /**
     * Creates a new validation exception with the given message
     * @param message The error message
     */
    public WTEventValidationException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
