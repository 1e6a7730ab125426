/*
 * Assembles the flat key-value map an SDK request carries from configuration, session counters,
 * advertising and device identifiers, hardware and power state, display metrics, package data and,
 * when asked, motion sensor readings. build is the only entry point. It stamps the start time,
 * merges each group in a fixed order, records the elapsed seconds, then replaces or drops null
 * values. Some groups first start one-time work on the referrer, advertising-ID and OAID services
 * and then read the static results those services keep, so a build may suspend until that work
 * returns. Session and identifier values come from the shared WTStorageManager.
 */
package io.elbevia.sdk.core.core.fields_builder

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import io.elbevia.sdk.core.resources.WTLogger
import io.elbevia.sdk.core.resources.WTResources
import io.elbevia.sdk.core.storage.WTStorageManager
import io.elbevia.sdk.core.utils.WTUtils
import io.elbevia.sdk.core.utils.getIsoFormat
import io.elbevia.sdk.core.utils.getMcc
import io.elbevia.sdk.core.utils.getMnc
import io.elbevia.sdk.core.utils.adid.WTGpsAdIdService
import io.elbevia.sdk.core.utils.adid.WTOAIdService
import io.elbevia.sdk.core.utils.fields_utils.MotionHandler
import io.elbevia.sdk.core.utils.fields_utils.WTAudioInfoUtils
import io.elbevia.sdk.core.utils.fields_utils.WTScreenInfoUtils
import io.elbevia.sdk.core.utils.fields_utils.WTTelephonyInfoUtils
import io.elbevia.sdk.core.utils.referrer.WTReferrerService
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Storage and logger default to their shared singletons; passing other instances makes the builder
 * read from and log to those instead.
 */
open class WTSdkFieldsBuilder(
    private val context: Context,
    private val storage: WTStorageManager = WTStorageManager.getInstance(context),
    private val logger: WTLogger = WTLogger.getInstance(),
) : IFieldsBuilder {

    private val utils = WTUtils()

    /**
     * Collects all fields and maps to a [HashMap<String, Any>].
     * @param includeMotion If true, includes motion-related fields.
     */
    override suspend fun build(includeMotion: Boolean): Map<String, Any> {
        // Values may be null while the groups are gathered; the map is narrowed to non-null values
        // only at the end.
        val fieldsMap: HashMap<String, Any?> = hashMapOf()
        val startDate = Date()
        fieldsMap["sdk_requested_at"] = startDate.getIsoFormat()

        // Add all field groups
        fieldsMap += localFields()
        fieldsMap += uniqueFields(context)
        fieldsMap += deviceFields(context)
        fieldsMap += displayFields(context)
        fieldsMap += applicationFields(context)

        // Motion fields are optional because gathering them waits on seven sensor reads in turn.
        if (includeMotion) {
            fieldsMap += deviceMotionsFields(context)
        }

        val endDate = Date()
        val timeSpentMs = endDate.time - startDate.time
        // Integer division truncates, so 1999 ms is sent as 1 and any build under a second as 0.
        fieldsMap["time_spent"] = (timeSpentMs / 1000).toInt()
        logger.debug("✅ Got All Fields - ($timeSpentMs ms)")

        val finalFieldsMap: HashMap<String, Any> = hashMapOf()
        // A null value becomes WTResources.Defaults.PARAMETERS_VALUE, or "---" when that default
        // is itself null.
        fieldsMap.forEach { (key, value) ->
            finalFieldsMap[key] = value ?: WTResources.Defaults.PARAMETERS_VALUE ?: "---"
        }
        // Entries equal to "---" are removed, so with a null default every field that was null is
        // left out of the request rather than sent as a marker.
        val filteredFieldsMap = finalFieldsMap.filter { it.value != "---" }
        val requestBody = HashMap<String, Any>(filteredFieldsMap)

        return requestBody
    }

    // Package and app info helpers
    private val packageInfo: PackageInfo
        get() = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * packageInfo is a getter, so each of these helpers asks PackageManager again for the app's
     * own package with no flags.
     */
    fun getAppInstallDate(): Date {
        val installedAt = packageInfo.firstInstallTime
        return Date(installedAt)
    }

    fun getAppUpdatedDate(): Date {
        val updatedAt = packageInfo.lastUpdateTime
        return Date(updatedAt)
    }

    fun getAppVersion(): String? {
        return packageInfo.versionName
    }

    fun getPackageName(): String {
        return context.packageName
    }

    /**
     * Returns an empty map when no initial config is stored, so app token, referrer, platform and
     * session fields are all absent until configuration has been saved.
     */
    private suspend fun localFields(): HashMap<String, Any?> {

        val initialConfig = storage.initialConfig ?: return hashMapOf()
        val storeName = initialConfig.storeName.value
        // Referrer collection runs only while the service reports itself uninitialized; later
        // builds reuse the static referrerData. When that data stays null, a store name of play
        // yields utm_source=play&utm_medium=organic.
        if (!WTReferrerService.isInitialized) {
            val referrerService = WTReferrerService(context)
            referrerService.runTasks()
        }

        val initialConfigToMap = mapOf(
            "app_token" to initialConfig.appToken,
            "environment" to initialConfig.userEnvironment.name.lowercase(),
            "store_name" to storeName,
            "push_token" to storage.fcmToken,
            "custom_device_id" to initialConfig.customDeviceId,
            "default_tracker" to initialConfig.defaultTracker,
            "client_secret" to initialConfig.clientSecret,
            "deeplink_enabled" to initialConfig.deeplinkEnabled,
        )

        val platformToMap = mapOf(
            "platform" to "android",
            "framework" to storage.sdkFramework,
            "initiated_by" to storage.sdkInitiatedBy,
            "initiated_version" to storage.sdkVersion,
        )

        // Without referrer data, the store is reported as an organic source
        val systemToMap = mapOf(
            "referrer" to (WTReferrerService.referrerData?.referrer
                ?: "utm_source=$storeName&utm_medium=organic"),
            "referrer_api" to "google",
            "referrer_src" to WTReferrerService.referrerData?.src,
            "referrer_install_time" to WTReferrerService.referrerData?.installTime?.toString(),
            "referrer_click_time" to WTReferrerService.referrerData?.clickTime?.toString()
        )

        // last_session_count is sessionCount minus 1, so 5 gives 4. session_length and
        // last_interval turn stored milliseconds into whole seconds, so 90500 ms gives 90.
        val sessionToMap = mapOf<String, Any?>(
            "session_count" to storage.sessionCount,
            "last_session_count" to storage.sessionCount.minus(1),
            "session_length" to (storage.activeDuration / 1000).toInt(),
            "subsession_count" to storage.subSessionCount,
            "last_interval" to (storage.inactiveDuration / 1000).toInt(),
            "cs_id" to storage.clientSessionId,
            "next_cs_id" to storage.nextClientSessionId,
            "last_session_created_at" to storage.lastSessionStart,
            "last_active_time" to storage.lastActiveTime?.let { Date(it).getIsoFormat() },
            "wise_id" to storage.wiseId,
        )

        val fieldsMap = hashMapOf<String, Any?>()
        fieldsMap.putAll(initialConfigToMap)
        fieldsMap.putAll(platformToMap)
        fieldsMap.putAll(systemToMap)
        fieldsMap.putAll(sessionToMap)

        return fieldsMap
    }

    /**
     * Lets build merge groups with +=; keys already in the receiver are overwritten by the
     * incoming map.
     */
    private operator fun HashMap<String, Any?>.plusAssign(other: HashMap<String, Any?>) {
        putAll(other)
    }

    private suspend fun uniqueFields(context: Context): HashMap<String, Any?> {
        val gpsAdidService = WTGpsAdIdService(context)
        // The advertising-ID tasks run only while the service reports itself uninitialized, but
        // refineAdId runs on every build.
        if (!WTGpsAdIdService.isInitialized) {
            // check status and resolve that
            gpsAdidService.runTasks()
        }

        // refine the stored gpsAdId (if needed)
        gpsAdidService.refineAdId()

        val initConfig = storage.initialConfig
        // OAID work starts only when an initial config exists and enables it; otherwise oaIdData
        // keeps whatever the service already holds, possibly null.
        if (initConfig != null && initConfig.oaidEnabled) {
            if (!WTOAIdService.isInitialized) {
                val oaAdidService = WTOAIdService(context)
                oaAdidService.runTasks()
            }
        }

        val telephonyInfo = WTTelephonyInfoUtils.build(context)
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val gpsAdidInfo = WTGpsAdIdService.gaidInfo

        // old_gps_adid is set only when the stored previous ID differs from the stored current
        // one. When both match, including both null, it is null and is later defaulted or dropped.
        val oldGpsAdid = if (storage.oldGaIdInfo?.id == storage.gaIdInfo?.id) {
            null
        } else {
            storage.oldGaIdInfo?.id
        }

        // The sent IDs come from the services' static fields, while the old-ID comparisons use the
        // copies kept in storage.
        val oaIdInfo = WTOAIdService.oaIdData

        // Same rule as old_gps_adid: a matching pair, or two nulls, gives null.
        val oldOaid = if (storage.oldOaIdInfo?.id == storage.oaIdInfo?.id) {
            null
        } else {
            storage.oldOaIdInfo?.id
        }

        // imei, meid and sim_serial are null whenever WTTelephonyInfoUtils.build returns null.
        return hashMapOf(
            "uuid" to storage.deviceId,
            "android_id" to androidId,
            "app_set_id" to WTGpsAdIdService.appSetId,
            "app_set_scope" to WTGpsAdIdService.appSetScope,
            "firebase_id" to WTGpsAdIdService.firebaseId,
            "gsf_id" to utils.getGSFID(context),
            "mac_address" to utils.getWifiMacAddress(context),
            "imei" to telephonyInfo?.imei,
            "meid" to telephonyInfo?.meid,
            "sim_serial" to telephonyInfo?.simSerialNumber,
            "gps_enabled" to WTGpsAdIdService.isPlayServiceAvailable,
            "gps_adid" to gpsAdidInfo?.id,
            "old_gps_adid" to oldGpsAdid,
            "tracking_enabled" to gpsAdidInfo?.trackingEnabled,
            "gps_adid_attempt" to gpsAdidInfo?.attempt?.toString(),
            "gps_adid_src" to gpsAdidInfo?.src,
            "oaid" to oaIdInfo?.id,
            "old_oaid" to oldOaid,
            "oaid_tracking_enabled" to oaIdInfo?.trackingEnabled,
            "oaid_attempt" to oaIdInfo?.attempt?.toString(),
            "oaid_src" to oaIdInfo?.src
        )
    }

    /**
     * Numeric values are sent as strings. system_uptime is elapsed realtime cut to whole seconds,
     * so 3725400 ms gives "3725". Enum states are lowercased with Locale.ROOT so the text does not
     * change with the device language.
     */
    private fun deviceFields(context: Context): HashMap<String, Any?> {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val audioInfoUtils = WTAudioInfoUtils.build(context)

        return hashMapOf(
            "api_level" to Build.VERSION.SDK_INT.toString(),
            "connectivity_type" to utils.getConnectionType(context),
            "language" to Locale.getDefault().language,
            "country" to Locale.getDefault().country,
            "device_manufacturer" to Build.MANUFACTURER,
            "device_name" to Build.MODEL,
            "device_type" to utils.getDeviceType(context),
            "mcc" to getMcc(telephonyManager),
            "mnc" to getMnc(telephonyManager),
            "os_build" to Build.ID,
            "os_name" to "android",
            "os_version" to Build.VERSION.RELEASE,
            "cpu_type" to utils.getCpuArchitecture(),
            "cpu_machine" to Build.HARDWARE,
            "process_id" to Process.myPid().toString(),
            "total_ram" to utils.getRamInfo(context).totalRam.toString(),
            "cpu_lpc" to Runtime.getRuntime().availableProcessors().toString(),
            "active_cpu_lpc" to utils.getActiveCpuCores().toString(),
            "system_uptime" to ((SystemClock.elapsedRealtime() / 1000).toInt().toString()),
            "thermal_state" to utils.getThermalState(context).name.lowercase(Locale.ROOT),
            "low_power_mode" to utils.isLowPowerModeEnabled(context),
            "battery_level" to utils.getBatteryPercentage(
                context
            ).toString(),
            "battery_state" to utils.getBatteryChargingState(context).name.lowercase(Locale.ROOT),
            "time_zone" to TimeZone.getDefault().id,
            "output_volume" to audioInfoUtils.volume.toString(),
            "device_sample_rate" to audioInfoUtils.sampleRate?.toString(),
            "hardware_name" to Build.DISPLAY
        )
    }

    /**
     * A fresh MotionHandler is read once per sensor, one after another, each read able to suspend.
     * Gyroscope data fills both device_rotation_rate and device_gyro_data, and a null reading
     * leaves its field null.
     */
    private suspend fun deviceMotionsFields(context: Context): HashMap<String, Any?> {
        val motionHandler = MotionHandler(context)

        val deviceHeading = motionHandler.getDeviceHeading()
        val gyroscopeData = motionHandler.getGyroscopeData()
        val gravityData = motionHandler.getGravityData()
        val attitudeData = motionHandler.getAttitudeData()
        val magnetometerData = motionHandler.getMagnetometerData()
        val accelerometerData = motionHandler.getAccelerometerData()
        val linearAccelerometerData = motionHandler.getLinearAccelerometerData()

        return hashMapOf(
            "device_heading" to (deviceHeading?.toString()),
            "device_gravity" to (gravityData?.getDictXYZ()),
            "device_user_acceleration" to (linearAccelerometerData?.getDictXYZ()),
            "device_attitude" to (attitudeData?.getDictRPY()),
            "device_rotation_rate" to (gyroscopeData?.getDictXYZ()),
            "device_gyro_data" to (gyroscopeData?.getDictXYZ()),
            "device_magnetic_data" to (magnetometerData?.getDictXYZ()),
            "device_acceleration" to (accelerometerData?.getDictXYZ())
        )
    }

    /**
     * Pixel and dp sizes are sent as strings, while density is reported unchanged under three
     * keys: screen_density, screen_scale and screen_native_scale.
     */
    private fun displayFields(context: Context): Map<String, Any?> {
        val screenInfoUtils = WTScreenInfoUtils.build(context)
        return mapOf(
            "display_height" to screenInfoUtils.heightPx.toString(),
            "display_width" to screenInfoUtils.widthPx.toString(),
            "screen_resolution_width" to screenInfoUtils.widthDp.toString(),
            "screen_resolution_height" to screenInfoUtils.heightDp.toString(),
            "screen_density" to screenInfoUtils.density,
            "screen_size" to screenInfoUtils.screenSizeCategory,
            "screen_format" to screenInfoUtils.screenFormat,
            "ui_mode" to screenInfoUtils.uiMode,
            "ui_style" to screenInfoUtils.uiStyle,
            "screen_scale" to screenInfoUtils.density,
            "screen_native_scale" to screenInfoUtils.density,
            "content_size_category" to screenInfoUtils.fontScaleCategory.toString(),
            "software_dimming" to screenInfoUtils.softwareDimming,
            "screen_idle_timer" to screenInfoUtils.screenAlwaysOn,
            "screen_frame_ps" to screenInfoUtils.refreshRate.toString(),
            "orientation" to screenInfoUtils.orientation.toString()
        )
    }

    /**
     * Reuses the public package helpers, formatting install and update times with getIsoFormat.
     * The background refresh status is lowercased with Locale.ROOT, and application_state is
     * passed through as WTUtils returns it.
     */
    private fun applicationFields(context: Context): Map<String, Any?> {
        return mapOf(
            "app_version" to getAppVersion(),
            "package_name" to getPackageName(),
            "installed_at" to getAppInstallDate().getIsoFormat(),
            "application_updated_at" to getAppUpdatedDate().getIsoFormat(),
            "application_state" to utils.getApplicationState(context),
            "application_background_state" to utils.getBackgroundRefreshStatus(
                context
            ).name.lowercase(Locale.ROOT)
        )
    }
}
