package io.elbevia.sdk.core.core;

import w5.a_2;
import w5.b_2;

public enum WTUserEnvironment {
    SANDBOX, PRODUCTION;

    /**
     * Built once from values(), in the declaration order of the constants.
     */
    private static final a_2 $ENTRIES = b_2.a(values());
}
