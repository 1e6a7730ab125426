/*
 * A suspending source of install referrer info; null means none was obtained.
 */
package io.elbevia.sdk.referrer.stores

import android.content.Context
import io.elbevia.sdk.referrer.ReferrerInfo
import io.elbevia.sdk.referrer.utils.CustomLogger

interface InstallReferrerProvider {
    suspend fun getInstallReferrer(context: Context, logger: CustomLogger): ReferrerInfo?
}
