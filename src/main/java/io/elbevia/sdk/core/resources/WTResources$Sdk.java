package io.elbevia.sdk.core.resources;

import io.elbevia.sdk.core.core.WTSDKEnvironment;

/**
 * The static block sets PRODUCTION, and no member of this class reassigns it.
 */
public final class WTResources$Sdk {
    private static WTSDKEnvironment ENVIRONMENT = null;
    public static final WTResources$Sdk INSTANCE = new WTResources$Sdk();

    static {
        ENVIRONMENT = WTSDKEnvironment.PRODUCTION;
    }

    private WTResources$Sdk() {
    }

    public final WTSDKEnvironment getENVIRONMENT() {
        return ENVIRONMENT;
    }
}
