/*
 * Event parameter value that its constructors restrict to a non-null String, a Double or a
 * Boolean, stored as Object. getValueItem and value return the same reference.
 */
package io.elbevia.sdk.core.models;

import kotlin.jvm.internal.Intrinsics;

public final class EventParam {
    private final Object valueItem;

    public EventParam(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.valueItem = value;
    }

    public EventParam(double value) {
        this.valueItem = Double.valueOf(value);
    }

    public EventParam(boolean value) {
        this.valueItem = Boolean.valueOf(value);
    }

    public final Object getValueItem() {
        return valueItem;
    }

    public final Object value() {
        return valueItem;
    }
}
