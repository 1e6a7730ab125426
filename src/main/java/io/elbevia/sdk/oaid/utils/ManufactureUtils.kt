/*
 * Logs Build.MANUFACTURER at debug level and tells whether it equals "huawei", ignoring case.
 */
package io.elbevia.sdk.oaid.utils

import android.os.Build

internal class ManufactureUtils {
    fun isManufacturerHuawei(logger: CustomLogger): Boolean {
        logger.log(LogLevel.DEBUG, "Device manufacturer: ${Build.MANUFACTURER}")
        return Build.MANUFACTURER.equals("huawei", ignoreCase = true)
    }
}
