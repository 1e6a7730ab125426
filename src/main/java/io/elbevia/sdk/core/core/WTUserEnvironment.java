/*
 * Two user environments, SANDBOX and PRODUCTION, with a cached Kotlin entries list.
 */
package io.elbevia.sdk.core.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WTUserEnvironment {
    SANDBOX, PRODUCTION;

    private static final EnumEntries<WTUserEnvironment> ENTRIES = EnumEntriesKt.enumEntries(values());
}
