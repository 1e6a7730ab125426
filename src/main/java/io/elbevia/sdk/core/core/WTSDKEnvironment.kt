package io.elbevia.sdk.core.core

import io.elbevia.sdk.core.core.configs.SecureConfig

/**
 * The backends the SDK can talk to. The system property elbevia.baseUrl, when set, points every
 * environment at that server instead.
 */
enum class WTSDKEnvironment {
    LOCAL, DEBUG, STAGE, PRODUCTION;

    val baseUrl: String
        get() = System.getProperty("elbevia.baseUrl") ?: when (this) {
            LOCAL -> SecureConfig.INSTANCE.getLOCAL_BASE_URL()
            DEBUG -> SecureConfig.INSTANCE.getDEBUG_BASE_URL()
            STAGE -> SecureConfig.INSTANCE.getSTAGE_BASE_URL()
            PRODUCTION -> SecureConfig.INSTANCE.getPRODUCTION_BASE_URL()
        }
}
