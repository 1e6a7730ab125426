/*
 * Enum of the SANDBOX and PRODUCTION environments. getEntries returns a cached EnumEntries view
 * built from values().
 */
package io.elbevia.sdk.core.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WTUserEnvironment {
    SANDBOX,
    PRODUCTION;

    private static final EnumEntries<WTUserEnvironment> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WTUserEnvironment> getEntries() {
        return ENTRIES;
    }
}
