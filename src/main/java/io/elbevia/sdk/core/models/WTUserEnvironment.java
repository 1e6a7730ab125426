package io.elbevia.sdk.core.models;

import a.a_2;

public enum WTUserEnvironment {
    SANDBOX,
    PRODUCTION;

    private static final Z3.a_2 $ENTRIES = a_2.p(values());

    public static Z3.a_2 getEntries() {
        return $ENTRIES;
    }
}
