/*
 * Holds SDK-wide defaults: the INFO log level, a parameters value that starts null and can be
 * reassigned, and the PRODUCTION environment.
 */
package io.elbevia.sdk.core.resources

import io.elbevia.sdk.core.core.WTSDKEnvironment
import io.elbevia.sdk.core.models.WTLogLevel

object WTResources {
    object Defaults {
        val LOG_LEVEL: WTLogLevel = WTLogLevel.INFO
        var PARAMETERS_VALUE: String? = null
    }

    object Sdk {
        /**
         * Its baseUrl still yields to the elbevia.baseUrl system property when that is set.
         */
        val ENVIRONMENT: WTSDKEnvironment = WTSDKEnvironment.PRODUCTION
    }
}
