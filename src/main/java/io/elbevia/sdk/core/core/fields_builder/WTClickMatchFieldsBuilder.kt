/*
 * Builds the flat field map for a click-match request from storage and the app. It combines the
 * session and device identifiers, the initial config's credentials and store name, app metadata, a
 * request timestamp and the deeplink. It does not call super.build and ignores includeMotion. An
 * instance needs a deeplink, supplied through copyWithDeeplink, before build is called.
 */
package io.elbevia.sdk.core.core.fields_builder

import android.content.Context
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.getIsoFormat
import java.util.Date

internal class WTClickMatchFieldsBuilder(
    private val context: Context,
    private val deeplink: String? = null,
    private val storage: WTStorageManager = WTStorageManager.getInstance(context)
) : WTSdkFieldsBuilder(context, storage) {

    override suspend fun build(includeMotion: Boolean): Map<String, Any> {
        // The !! throws a NullPointerException on an instance built without a deeplink, so build
        // only works on a copy made by copyWithDeeplink.
        val deeplink = this.deeplink!!
        val initialConfig = storage.initialConfig!!
        // A missing device id or app version becomes an empty string rather than failing. The
        // session ids and initial config must already be stored. The timestamp is taken fresh on
        // each build call.
        val baseFieldsMap = mapOf(
            "cs_id" to storage.clientSessionId!!,
            "wise_id" to storage.wiseId!!,
            "uuid" to (storage.deviceId ?: ""),
            "client_secret" to initialConfig.clientSecret,
            "app_token" to initialConfig.appToken,
            "store_name" to initialConfig.storeName.value,
            "platform" to "android",
            "framework" to storage.sdkFramework,
            "package_name" to getPackageName(),
            "app_version" to (getAppVersion() ?: ""),
            "sdk_requested_at" to Date().getIsoFormat(),
            "deeplink" to deeplink
        )
        return baseFieldsMap
    }

    /**
     * The copy keeps the same context and storage, so it reads the same stored session state.
     */
    fun copyWithDeeplink(deeplink: String): WTClickMatchFieldsBuilder {
        return WTClickMatchFieldsBuilder(context, deeplink, storage)
    }
}
