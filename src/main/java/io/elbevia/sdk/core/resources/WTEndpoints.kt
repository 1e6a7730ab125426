package io.elbevia.sdk.core.resources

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
	APP_SETTINGS("/api/v1/app_settings"),

	PUSH_TOKENS("/api/v1/push_tokens"),
	CLICK_MATCH("/api/v1/click_matches"),
	DEFERRED_LOOKUP("/api/v1/deferred_lookups"),
	HEARTBEAT("/api/v1/heartbeats"),
	AUTH("/api/v1/auth");

	/**
	 * Retrieves the API endpoint for this enum case from the stored config.
	 *
	 * It returns the endpoint that the stored config names for this case, falling back to the
	 * default URL when there is no config, or the config names none (as for `SDK_INFOS` and
	 * `APP_SETTINGS`, which it does not list).
	 *
	 * @param storage The `WTStorageManager` instance from which to retrieve configurations.
	 * @return The endpoint URL.
	 */
	fun getApiEndpoint(storage: WTStorageManager): String? {
		val endpoints = storage.config?.endpoints
		return when (this) {
			EVENTS -> endpoints?.events
			SESSIONS -> endpoints?.sessions
			SDK_CLICKS -> endpoints?.sdkClicks
			ATTRIBUTIONS -> endpoints?.attributions
			PACKAGE_INFOS -> endpoints?.packageInfos
			PUSH_TOKENS -> endpoints?.pushTokens
			CLICK_MATCH -> endpoints?.clickMatch
			DEFERRED_LOOKUP -> endpoints?.deferredLookup
			HEARTBEAT -> endpoints?.heartbeat
			AUTH -> endpoints?.auth
			SDK_INFOS, APP_SETTINGS -> null
		} ?: defaultURL
	}
}
