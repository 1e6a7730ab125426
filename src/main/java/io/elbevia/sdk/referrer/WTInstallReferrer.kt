/*
 * Resolves the install referrer by asking the Play Store provider first and the CafeBazaar
 * provider only when that returns null. Both calls share the caller's context and logger, a null
 * result rather than an error triggers the fallback, and null from both means no referrer.
 */
package io.elbevia.sdk.referrer

import android.content.Context
import io.elbevia.sdk.referrer.stores.CafeBazaarInstallReferrer
import io.elbevia.sdk.referrer.stores.InstallReferrerProvider
import io.elbevia.sdk.referrer.stores.PlayStoreInstallReferrer
import io.elbevia.sdk.referrer.utils.CustomLogger

internal object WTInstallReferrer {
    private var playStoreReferrer: InstallReferrerProvider = PlayStoreInstallReferrer()
    private var cafeBazaarReferrer: InstallReferrerProvider = CafeBazaarInstallReferrer()

    suspend fun getInstallReferrer(context: Context, logger: CustomLogger): ReferrerInfo? {
        val playStoreResult = playStoreReferrer.getInstallReferrer(context, logger)
        return playStoreResult ?: cafeBazaarReferrer.getInstallReferrer(context, logger)
    }
}
