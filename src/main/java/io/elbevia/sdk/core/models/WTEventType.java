/*
 * Enum of two event kinds, DEFAULT and REVENUE. getEntries returns an EnumEntries list built once
 * from values().
 */
package io.elbevia.sdk.core.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WTEventType {
    DEFAULT,
    REVENUE;

    private static final EnumEntries<WTEventType> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WTEventType> getEntries() {
        return ENTRIES;
    }
}
