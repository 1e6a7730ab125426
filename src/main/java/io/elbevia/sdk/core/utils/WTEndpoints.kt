package io.elbevia.sdk.core.utils

import io.elbevia.sdk.core.storage.WTStorageManager

/**
 * An enumeration of the available API endpoints, allowing for easy
 * retrieval of overridden values from the stored configurations.
 *
 * Each enum case represents a specific endpoint in the application.
 *
 * @property defaultURL The default URL for each endpoint.
 */
enum class WTEndpoints(val defaultURL: String) {
	/**
	 * Represents the URL for events data.
	 *
	 * Default URL: "/api/v1/events"
	 */
	EVENTS("/api/v1/events"),

	/**
	 * Represents the URL for session data.
	 *
	 * Default URL: "/api/v1/sessions"
	 */
	SESSIONS("/api/v1/sessions"),

	/**
	 * Represents the URL for SDK click data.
	 *
	 * Default URL: "/api/v1/sdk_clicks"
	 */
	SDK_CLICKS("/api/v1/sdk_clicks"),

	/**
	 * Represents the URL for SDK information.
	 *
	 * Default URL: "/api/v1/sdk_infos"
	 */
	SDK_INFOS("/api/v1/sdk_infos"),

	/**
	 * Represents the URL for attribution data.
	 *
	 * Default URL: "/api/v1/attributions"
	 */
	ATTRIBUTIONS("/api/v1/attributions"),

	/**
	 * Represents the URL for package information.
	 *
	 * Default URL: "/api/v1/pkg_infos"
	 */
	PACKAGE_INFOS("/api/v1/pkg_infos"),

	/**
	 * Represents the URL for app settings.
	 *
	 * Default URL: "/api/v1/app_settings"
	 */
	APP_SETTINGS("/api/v1/app_settings");

	/**
	 * Retrieves the API endpoint for this enum case from the stored
	 * config and app settings.
	 *
	 * - If either the config or the app settings is missing, it returns null.
	 * - Otherwise it returns the endpoint from the config, falling back to the app settings.
	 * - For `APP_SETTINGS` only the config is consulted.
	 *
	 * @param storage The `WTStorageManager` instance from which to retrieve configurations.
	 * @return The endpoint URL if available; otherwise null.
	 */
	fun getApiEndpoint(storage: WTStorageManager): String? {
		// Retrieve the config and app settings from storage
		val config = storage.getConfig()
		val appSettings = storage.getAppSettings()

		// If both are available, attempt to find an override for the current endpoint
		return if (config != null && appSettings != null) {
			// Check for the relevant endpoint in config first, then app settings
			when (this) {
				// A value in config overrides app settings; if both are null the result is null.
				EVENTS -> config.events ?: appSettings.events
				SESSIONS -> config.sessions ?: appSettings.sessions
				SDK_CLICKS -> config.sdkClicks ?: appSettings.sdkClicks
				SDK_INFOS -> config.sdkInfos ?: appSettings.sdkInfos
				ATTRIBUTIONS -> config.attributions ?: appSettings.attributions
				PACKAGE_INFOS -> config.packageInfos ?: appSettings.packageInfos
				// Only the config is read here, yet app settings must still be present to reach
				// this branch.
				APP_SETTINGS -> config.appSettings
			}
		} else {
			// Reached when either config or app settings is missing.
			null // Return null if no config is available
		}
	}
}
