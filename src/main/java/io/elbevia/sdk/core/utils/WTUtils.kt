/*
 * Reads device and app state from Android system services, sticky broadcasts, sysfs and system
 * properties, and reduces each reading to a string code, an enum or a number. Top-level helpers
 * format dates and split the network operator code. The remaining methods belong to an internal
 * class and keep no state between calls. Several of them pass a null receiver to registerReceiver
 * to read the last battery broadcast without keeping a receiver registered. Many return null, -1,
 * "-1" or a fallback enum value when a service or value is missing, instead of throwing.
 */
package io.elbevia.sdk.core.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import io.elbevia.sdk.core.resources.WTLogger
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A new formatter is built on each call, so no formatter is shared across threads. Locale.US keeps
 * the digits ASCII, the device's default time zone applies, and ZZZ writes the offset without a
 * colon, such as +0200.
 */
fun Date.getIsoFormat(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ", Locale.US).format(this)

/**
 * networkOperator holds the MCC followed by the MNC, so "310260" gives "310". A string shorter
 * than three characters, such as an empty one when there is no SIM, makes substring throw, and
 * that case returns null.
 */
fun getMcc(telephonyManager: TelephonyManager): String? = try {
    telephonyManager.networkOperator?.substring(0, 3)
} catch (ignored: Exception) {
    null
}

/**
 * Everything after the three MCC digits is the MNC, so "310260" gives "260". A shorter string
 * throws and returns null, and a string of exactly three characters returns an empty string.
 */
fun getMnc(telephonyManager: TelephonyManager): String? = try {
    telephonyManager.networkOperator?.substring(3)
} catch (ignored: Exception) {
    null
}

internal class WTUtils {
    enum class BatteryChargingState { CHARGING, UNPLUGGED, FULL, UNKNOWN }
    enum class BackgroundRefreshStatus { AVAILABLE, DENIED, RESTRICTED }
    enum class ThermalState { NORMAL, FAIR, SERIOUS, CRITICAL }

    /**
     * Finds this process by pid among the running processes and returns null if that list is null
     * or the pid is not in it.
     */
    fun getApplicationState(context: Context): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses ?: return null
        val pid = android.os.Process.myPid()
        val appProcess = processes.firstOrNull { it.pid == pid } ?: return null

        // Importance values not listed here, such as cached, map to null. A foreground service
        // counts as "background".
        return when (appProcess.importance) {
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "active"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> "inactive"
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE,
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "background"
            else -> null
        }
    }

    fun getBackgroundRefreshStatus(context: Context): BackgroundRefreshStatus {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val pkg = context.packageName
        val sdk = Build.VERSION.SDK_INT

        val whitelisted = pm.isIgnoringBatteryOptimizations(pkg)
        val saver = pm.isPowerSaveMode
        // Below API 28 the standby check is skipped and the app is treated as not inactive.
        val inactive = if (sdk >= Build.VERSION_CODES.P) {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            usm.isAppInactive(pkg)
        } else false

        // Power saver or app standby gives RESTRICTED even for an exempt app. Only when neither is
        // set does a missing battery-optimization exemption give DENIED.
        return when {
            saver || inactive -> BackgroundRefreshStatus.RESTRICTED
            !whitelisted -> BackgroundRefreshStatus.DENIED
            else -> BackgroundRefreshStatus.AVAILABLE
        }
    }

    fun getBatteryChargingState(context: Context): BatteryChargingState {
        val batteryStatus: Intent? = context.registerReceiver(null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // A missing broadcast or a missing extra becomes -1, which falls through to UNKNOWN.
        // NOT_CHARGING is reported as UNPLUGGED.
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1

        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> BatteryChargingState.CHARGING
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BatteryChargingState.UNPLUGGED
            BatteryManager.BATTERY_STATUS_FULL -> BatteryChargingState.FULL
            BatteryManager.BATTERY_STATUS_UNKNOWN -> BatteryChargingState.UNKNOWN
            else -> BatteryChargingState.UNKNOWN
        }
    }

    fun getBatteryPercentage(context: Context): Int {
        val batteryStatus: Intent? = context.registerReceiver(null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // Scales the level to a percentage with integer division: level 3 with scale 5 gives 60,
        // and level 45 with scale 100 gives 45.
        return if (level == -1 || scale == -1) {
            -1
        } else {
            (level * 100) / scale
        }
    }

    fun getConnectionType(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps: NetworkCapabilities? = cm.getNetworkCapabilities(cm.activeNetwork)

        // Checks run in this order, so a network with both Wi-Fi and cellular transports reports
        // "1". No active network leaves caps null, which gives "-1".
        return when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "1"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "0"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "2"
            else -> "-1"
        }
    }

    fun getCpuArchitecture(): String? {
        // This table is used only when Build.SUPPORTED_ABIS is empty.
        val archMapping = mapOf(
            // 64-bit ARM
            "aarch64" to "arm64-v8a",
            "armv8l"  to "arm64-v8a",
            // 32-bit ARM
            "armv7l"   to "armeabi-v7a",
            "armeabi"  to "armeabi",
            // 32-bit x86
            "i686" to "x86",
            "x86"  to "x86",
            // 64-bit x86
            "x86_64" to "x86_64",
            "amd64"  to "x86_64"
        )

        // The first supported ABI is the device's preferred one and is returned as it stands.
        val abi = Build.SUPPORTED_ABIS.getOrNull(0)
        if (abi != null) return abi


        // Maps os.arch names to ABI names, so "aarch64" gives "arm64-v8a". An unmapped value is
        // returned raw, and a missing property gives "Unknown".
        val raw = System.getProperty("os.arch") ?: "Unknown"
        return archMapping[raw] ?: raw
    }

    fun getDeviceType(context: Context): String? {
        val config = context.resources.configuration
        // uiMode also carries night-mode bits, so the mask keeps only the UI type before
        // comparing.
        val uiMode = config.uiMode and Configuration.UI_MODE_TYPE_MASK
        if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv"
        }

        val sizeMask = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Small and normal screens give "mobile", and large and xlarge give "tablet". Only an
        // undefined size reaches the emulator check that follows.
        when (sizeMask) {
            Configuration.SCREENLAYOUT_SIZE_SMALL,
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> return "mobile"
            Configuration.SCREENLAYOUT_SIZE_LARGE,
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> return "tablet"
        }

        val isEmulator = Build.DEVICE.startsWith("generic", ignoreCase = true) ||
                Build.PRODUCT.startsWith("sdk")
        if (isEmulator) {
            return "pc"
        }

        // Fallback to default assumption of mobile
        return "mobile"
    }

    /**
     * Queries the gservices content provider, passing "android_id" as the selection argument. The
     * value is expected in column 1 as a decimal string and is returned as hex, so "255" gives
     * "ff".
     */
    fun getGSFID(context: Context): String?{
        return try {
            val uri = Uri.parse("content://com.google.android.gsf.gservices")
            val params = arrayOf("android_id")
            val cursor = context.contentResolver.query(uri, null, null, params, null)
            ?: return null

            // use closes the cursor on every path, including the early returns for an empty result
            // or too few columns.
            cursor.use {
                if (!it.moveToFirst()) return null
                if (it.columnCount < 2) return null

                val gsfIdHex = it.getString(1)
                java.lang.Long.parseLong(gsfIdHex).toString(16)
            }
        } catch (e: Throwable) {
            // This catches ALL possible errors including SecurityException and others
            WTLogger.instance.error("GSFIDHelper", "Error retrieving GSF ID: $e", e)
            // A parse failure or a security error also ends up here and gives null.
            null
        }
    }

    fun getRamInfo(context: Context): RamInfo {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also {
            am.getMemoryInfo(it)
        }

        val total = memInfo.totalMem
        val available = memInfo.availMem
        // This value is available memory minus the system low-memory threshold; 2,000 MB available
        // with a 500 MB threshold gives 1,500 MB. It is negative when available memory is below
        // the threshold, and it is passed on as freeRam.
        val used = available - memInfo.threshold
        return RamInfo(total, available, used)
    }

    fun getThermalState(context: Context): ThermalState {
        // API 29 and above use the system thermal status: NONE and LIGHT map to NORMAL, and
        // MODERATE and SEVERE map to FAIR and SERIOUS. The three highest levels map to CRITICAL,
        // and any unknown value maps to NORMAL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val status = pm.currentThermalStatus
            return when (status) {
                PowerManager.THERMAL_STATUS_NONE -> ThermalState.NORMAL
                PowerManager.THERMAL_STATUS_LIGHT -> ThermalState.NORMAL
                PowerManager.THERMAL_STATUS_MODERATE -> ThermalState.FAIR
                PowerManager.THERMAL_STATUS_SEVERE -> ThermalState.SERIOUS
                PowerManager.THERMAL_STATUS_CRITICAL -> ThermalState.CRITICAL
                PowerManager.THERMAL_STATUS_EMERGENCY -> ThermalState.CRITICAL
                PowerManager.THERMAL_STATUS_SHUTDOWN -> ThermalState.CRITICAL
                else -> ThermalState.NORMAL
            }
        } else {
            val batteryStatus = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            val temp = batteryStatus?.getIntExtra(
                BatteryManager.EXTRA_TEMPERATURE,
                -1
            ) ?: -1
            // The battery temperature comes in tenths of a degree, so 372 becomes 37.2 and falls
            // in FAIR. A missing value is taken as 25 degrees and gives NORMAL. Each bound is
            // inclusive.
            val celsius = if (temp != -1) temp / 10f else 25f

            return when {
                celsius <= 35f -> ThermalState.NORMAL
                celsius <= 45f -> ThermalState.FAIR
                celsius <= 55f -> ThermalState.SERIOUS
                else -> ThermalState.CRITICAL
            }
        }
    }

    @SuppressLint("HardwareIds")
    fun getWifiMacAddress(context: Context): String? {

        // From API 26 on, this method always returns null without querying Wi-Fi. Below that, it
        // reads the address from the current connection info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return null
        }

        val applicationContext = context.applicationContext
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo.macAddress
    }

    fun isLowPowerModeEnabled(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isPowerSaveMode
    }

    fun getActiveCpuCores(): Int {
        return try {
            val dir = File("/sys/devices/system/cpu/")
            // The regex accepts only cpuN directories, which leaves out entries such as cpufreq
            // and cpuidle. A null listing counts as 0.
            dir.listFiles { file ->
                file.name.matches(Regex("cpu[0-9]+"))
            }?.count { cpuDir ->
                val onlineFile = File(cpuDir, "online")
                // A core counts as active when its online file reads exactly "1", so eight cores
                // with cpu4 to cpu7 reading "0" give 4.
                if (!onlineFile.exists()) true // Assume core is active if "online" file doesn't exist
                else RandomAccessFile(onlineFile, "r").use { it.readLine() } == "1"
            } ?: 0
        } catch (t: Throwable) {
            WTLogger.instance.error("Failed to get active cpu cores", throwable = t)
            // Any failure while reading sysfs is logged, and the count falls back to the
            // processors available to the JVM.
            Runtime.getRuntime().availableProcessors()
        }
    }

    /**
     * The constructor order matters here: the value passed third from getRamInfo is stored as
     * freeRam.
     */
    data class RamInfo(
        val totalRam: Long,
        val availableRam: Long,
        val freeRam: Long
    )
}
