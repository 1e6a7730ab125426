/*
 * Looks up OAID info by trying the MSA client first and falling back to the HMS client only when
 * the manufacturer check reports Huawei. Returns null when neither path gives a result.
 */
package io.elbevia.sdk.oaid

import android.content.Context
import io.elbevia.sdk.oaid.clients.HmsSdkClient
import io.elbevia.sdk.oaid.clients.MsaSdkClient
import io.elbevia.sdk.oaid.clients.OaidClientProvider
import io.elbevia.sdk.oaid.utils.CustomLogger
import io.elbevia.sdk.oaid.utils.ManufactureUtils

internal object WTOaidUtils {

    private var msaSdkClient: OaidClientProvider = MsaSdkClient()
    private var hmsSdkClient: OaidClientProvider = HmsSdkClient()
    private var manufactureUtils = ManufactureUtils()

    suspend fun getOaidInfo(context: Context, logger: CustomLogger): WTOaidInfo? {
        val oaidInfo = msaSdkClient.getInfo(context, logger)

        // A non-null MSA result wins even on Huawei devices, so HMS is queried only after MSA
        // returns null.
        if (oaidInfo != null) {
            return oaidInfo
        }

        if (manufactureUtils.isManufacturerHuawei(logger)) {
            return hmsSdkClient.getInfo(context, logger)
        }

        return null
    }

}
