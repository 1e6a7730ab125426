/*
 * Gathers device identifiers from Google Play services libraries (the advertising ID, the App Set
 * ID and its scope, and the Firebase Installation ID) and publishes them through companion-object
 * properties. runTasks is the entry point: it checks Play services availability, fetches the App
 * Set pair unless both parts are already stored, refreshes the advertising ID via refineAdId,
 * reads the Firebase ID only when none is stored, and then sets isInitialized. Each fetch runs on
 * the IO dispatcher and returns null on any Throwable, so a failed lookup falls back to what
 * WTStorageManager already holds.
 */
package io.elbevia.sdk.core.utils.adid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.storage.WTStorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WTGpsAdIdService(private val context: Context) {

    private val logger = WTLogger.getInstance()
    private val storage = WTStorageManager.getInstance(context)

    companion object {
        // These values are shared by every instance and can only be written from inside this
        // class. gaidInfo can also change through the public refineAdId, even before isInitialized
        // becomes true.
        var gaidInfo: WTAdIdInfo? = null
            private set
        var isPlayServiceAvailable: Boolean = false
            private set
        var appSetId: String? = null
            private set
        var appSetScope: String? = null
            private set
        var firebaseId: String? = null
            private set
        var isInitialized: Boolean = false
            private set
    }

    // Referencing the library classes fails when the dependency is missing at runtime
    private fun isAdvertisingInfoAvailable(): Boolean {
        return runCatching {
            GooglePlayServicesNotAvailableException::class.java
            GooglePlayServicesRepairableException::class.java
            true
        }.onFailure {
            WTLogger.getInstance().debug("Advertising Info is not available, error= $it")
        }.getOrDefault(false)
    }

    private fun isAppSetInfoAvailable(): Boolean {
        return true
    }

    private fun isFirebaseAvailable(): Boolean {
        return runCatching {
            FirebaseInstallations::class.java
            true
        }.onFailure {
            WTLogger.getInstance().debug("FirebaseInstallations is not available, error= $it")
        }.getOrDefault(false)
    }

    private fun isGooglePlayAvailable(): Boolean {
        return runCatching {
            GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
            true
        }.onFailure {
            WTLogger.getInstance().debug("GooglePlay is not available, error= $it")
        }.getOrDefault(false)
    }

    private fun isGooglePlayServicesAvailable(): Boolean {
        // Any exception turns into the default code, which is not SUCCESS, so only an explicit
        // SUCCESS from Play services yields true.
        return runCatching {
            // runCatching is inline, so this return leaves the whole method with false and skips
            // both onFailure and the default.
            if (!isGooglePlayAvailable()) {
                WTLogger.getInstance().warning("GooglePlayService is not available")
                return false
            }
            val instance = GoogleApiAvailability.getInstance()
            instance.isGooglePlayServicesAvailable(context)
        }.onFailure {
            WTLogger.getInstance().error("Check GooglePlayService availability failed: $it", throwable = it)
        }.getOrDefault(ConnectionResult.DRIVE_EXTERNAL_STORAGE_REQUIRED) == ConnectionResult.SUCCESS
    }

    private suspend fun getAdvertisingIdInfo(): WTAdIdInfo? = withContext(Dispatchers.IO) {
        try {
            if (!isAdvertisingInfoAvailable()) {
                WTLogger.getInstance().warning("Advertising Identifier is not available")
                return@withContext null
            }

            // This is a blocking call, which is why the method switches to Dispatchers.IO.
            val advertisingIdInfo =
                AdvertisingIdClient.getAdvertisingIdInfo(context)

            val adId =
                if (advertisingIdInfo.id == "00000000-0000-0000-0000-000000000000") null else advertisingIdInfo.id
            // The tracking flag is the inverse of limit-ad-tracking. The info object is still
            // returned when adId has been set to null.
            val trackingEnabled = !advertisingIdInfo.isLimitAdTrackingEnabled
            WTAdIdInfo(adId, "service", trackingEnabled, 0)
        } catch (t: Throwable) {
            logger.error("Failed to get Advertising Info: $t", throwable = t)
            return@withContext null
        }
    }

    private suspend fun getAppSetId(): Pair<String?, String>? = withContext(Dispatchers.IO) {
        try {
            if (!isAppSetInfoAvailable()) {
                WTLogger.getInstance().warning("AppSet is not available")
                return@withContext null
            }

            val appSetIdClient =
                AppSet.getClient(context)

            val appSetTask = appSetIdClient.appSetIdInfo
            // Tasks.await blocks the current thread until the task finishes. A task failure
            // surfaces as an exception, which the catch turns into null.
            val appSetGMSInfo = Tasks.await(appSetTask)
            appSetGMSInfo.id to getScopeName(appSetGMSInfo)
        } catch (t: Throwable) {
            logger.error("Failed to get AppSet ID: $t", throwable = t)
            return@withContext null
        }
    }

    private suspend fun getFirebaseInstallationID(): String? = withContext(Dispatchers.IO) {
        try {
            if (!isFirebaseAvailable()) {
                WTLogger.getInstance().warning("Firebase Installations is not available")
                return@withContext null
            }

            val firebaseInstallationIdTask = FirebaseInstallations.getInstance().id
            Tasks.await(firebaseInstallationIdTask)
        } catch (t: Throwable) {
            logger.error("Failed to get Firebase Installation Info: $t", throwable = t)
            return@withContext null
        }
    }

    private fun getScopeName(info: AppSetIdInfo): String {
        // Every scope other than SCOPE_APP, including unknown values, is reported as "developer".
        return if (info.scope == AppSetIdInfo.SCOPE_APP) "app" else "developer"
    }

    suspend fun refineAdId() {
        getAdvertisingIdInfo()?.let {
            // A changed ID moves the previous info into oldGaIdInfo. On the first run the stored
            // info is null, so oldGaIdInfo becomes null. A failed fetch leaves storage untouched,
            // and gaidInfo then takes the stored value.
            if (it.id != storage.gaIdInfo?.id) {
                storage.oldGaIdInfo = storage.gaIdInfo
            }
            storage.gaIdInfo = it
        }

        gaidInfo = storage.gaIdInfo
    }

    suspend fun runTasks() {
        isPlayServiceAvailable = isGooglePlayServicesAvailable()

        // The fetch is skipped only when both the ID and the scope are stored. If either one is
        // missing, both are fetched again.
        val appSetInfo = if (storage.appSetId != null && storage.appSetIdScope != null) {
            null
        } else {
            getAppSetId()
        }
        // Fetched values win over stored ones. When the fetch is skipped or fails, the stored
        // values are used, and each may be null.
        appSetId = appSetInfo?.first ?: storage.appSetId
        appSetScope = appSetInfo?.second ?: storage.appSetIdScope

        refineAdId()

        // A fetch happens only when no ID is stored. Its result is written back even when it is
        // null, so a failed fetch is attempted again on the next run.
        firebaseId = storage.firebaseId ?: getFirebaseInstallationID().also {
            storage.firebaseId = it
        }
        // This flag is set only after every step above has finished.
        isInitialized = true
    }
}
