/*
 * Adds the sorted package names to the inherited SDK fields and keeps a SHA-256 hex hash of that
 * list in storage. The stored hash changes only when saveInstalledAppsHash runs, so a change keeps
 * being reported until a caller saves.
 */
package io.elbevia.sdk.core.core.fields_builder

import android.content.Context
import io.elbevia.sdk.core.storage.WTStorageManager
import java.security.MessageDigest

/**
 * Fields of the PACKAGE_INFOS request: the SDK fields plus the installed packages, and the hash
 * of that list, which tells whether it changed since the last report.
 */
class WTAppInfoBuilder private constructor(
    private val context: Context,
    private val storage: WTStorageManager = WTStorageManager.getInstance(context)
) : WTSdkFieldsBuilder(context, storage) {

    companion object {
        @Volatile
        private var instance: WTAppInfoBuilder? = null

        fun getInstance(context: Context): WTAppInfoBuilder = instance ?: synchronized(this) {
            instance ?: WTAppInfoBuilder(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Sorted so that the same packages listed in a different order give the same hash.
     */
    private fun installedPackages(): List<String> =
        context.packageManager.getInstalledPackages(0).map { it.packageName }.sorted()

    private fun installedAppsHash(): String =
        MessageDigest.getInstance("SHA-256").digest(installedPackages().joinToString(",").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Before any save it reports a change, as RulesTest expects.
     */
    fun hasInstalledAppsChanged(): Boolean = storage.packagesInfoHash != installedAppsHash()

    fun saveInstalledAppsHash() {
        storage.packagesInfoHash = installedAppsHash()
    }

    override suspend fun build(includeMotion: Boolean): Map<String, Any> =
        super.build(includeMotion) + ("installed_packages" to installedPackages())
}
