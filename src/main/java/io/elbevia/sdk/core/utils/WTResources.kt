package io.elbevia.sdk.core.utils

import io.elbevia.sdk.core.core.WTSDKEnvironment
import io.elbevia.sdk.core.models.WTLogLevel

/**
 * Holds configuration values and constants for resource-related operations within the ElbeVia SDK.
 *
 * This object is used to define default settings such as the default parameter value,
 * default logging level, SDK version, and whether to get the response detail.
 *
 * By centralizing these values, it ensures consistency across the entire application.
 *
 */
object WTResources {
	/** Default value to use when parameters are not provided. */
	val PARAMETERS_DEFAULT_VALUE: String? = null

	/** Default logging level for the application. */
	val DEFAULT_LOG_LEVEL: WTLogLevel = WTLogLevel.WARNING

	/** The default environment for the SDK, set to production by default. */
	var DEFAULT_ENVIRONMENT: WTSDKEnvironment = WTSDKEnvironment.PRODUCTION

	/** The framework used by the SDK. */
	var SDK_FRAMEWORK: String = "native"

	/** Current version of the SDK. */
	var SDK_VERSION: String = "2.0.8"

	/** Flag indicating whether detailed response should be retrieved. */
	val NEEDS_RESPONSE_DETAILS: Boolean = false
}
