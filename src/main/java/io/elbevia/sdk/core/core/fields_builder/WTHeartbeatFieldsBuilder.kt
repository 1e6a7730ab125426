/*
 * Builds the field map for a heartbeat request. It has the same identifiers, credentials, app
 * metadata and timestamp as the click-match map, with a trigger string in place of the deeplink.
 * It skips super.build and ignores includeMotion. The trigger is set through copyWithTrigger, and
 * the constructor takes storage before trigger.
 */
package io.elbevia.sdk.core.core.fields_builder

import android.content.Context
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.getIsoFormat
import java.util.Date

internal class WTHeartbeatFieldsBuilder(
    private val context: Context,
    private val storage: WTStorageManager  = WTStorageManager.getInstance(context),
    private val trigger: String? = null
) : WTSdkFieldsBuilder(context, storage) {

    override suspend fun build(includeMotion: Boolean): Map<String, Any> {

        // Throws a NullPointerException when no trigger was set, so build only works on a copy
        // made by copyWithTrigger.
        val trigger = this.trigger!!

        val initialConfig = storage.initialConfig!!

        // cs_id and wise_id use !!, so build fails until storage holds both ids. uuid and
        // app_version fall back to empty strings.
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
            "trigger" to trigger
        )

        return baseFieldsMap
    }

    /**
     * Passes storage before trigger to match the constructor's parameter order.
     */
    fun copyWithTrigger(trigger: String): WTHeartbeatFieldsBuilder {
        return WTHeartbeatFieldsBuilder(context, storage, trigger)
    }
}
