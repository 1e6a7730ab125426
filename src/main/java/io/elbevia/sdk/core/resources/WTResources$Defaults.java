package io.elbevia.sdk.core.resources;

import io.elbevia.sdk.core.models.WTLogLevel;

/**
 * Fallback values for the SDK, such as the log level used when none is configured.
 */
public final class WTResources$Defaults {
    public static final WTResources$Defaults INSTANCE = new WTResources$Defaults();
    private static final WTLogLevel LOG_LEVEL;
    private static String PARAMETERS_VALUE;

    static {
        LOG_LEVEL = WTLogLevel.INFO;
    }

    private WTResources$Defaults() {
    }

    public final WTLogLevel getLOG_LEVEL() {
        return LOG_LEVEL;
    }

    public final String getPARAMETERS_VALUE() {
        return PARAMETERS_VALUE;
    }
}
