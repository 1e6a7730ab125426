/*
 * A suspending source of OAID info for the device; null means none was obtained.
 */
package io.elbevia.sdk.oaid.clients

import android.content.Context
import io.elbevia.sdk.oaid.WTOaidInfo
import io.elbevia.sdk.oaid.utils.CustomLogger

internal interface OaidClientProvider {
    suspend fun getInfo(context: Context, logger: CustomLogger): WTOaidInfo?
}
