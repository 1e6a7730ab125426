/*
 * Reads device and SIM identifiers from TelephonyManager into a TelephonyInfo. build checks the
 * READ_PHONE_STATE permission before any identifier getter runs and returns null when it is not
 * granted. A null result also comes back when any of the reads throws, so callers get either all
 * three values or none.
 */
package io.elbevia.sdk.core.utils.fields_utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.elbevia.sdk.core.resources.WTLogger

abstract class WTTelephonyInfoUtils {
    data class TelephonyInfo(
        val imei: String?,
        val simSerialNumber: String?,
        val meid: String?
    )

    companion object {
        @SuppressLint("MissingPermission", "HardwareIds")
        fun build(context: Context): TelephonyInfo? {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // The early return inside the try exits build directly with null, without reaching the
            // catch.
            return try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                    // Return null because we don't have permission
                    return null
                }

                // From API 26 the dedicated imei and meid getters are used. Below that, both
                // fields fall back to deviceId and so hold the same value.
                val imei =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.imei
                    else telephonyManager.deviceId
                val meid =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.meid
                    else telephonyManager.deviceId
                val simSerialNumber = telephonyManager.simSerialNumber

                TelephonyInfo(imei, simSerialNumber, meid)
            } catch (e: Throwable) {
                WTLogger.instance.debug("Cannot get imei info: $e")
                null
            }
        }
    }
}
