/*
 * Checks which device and store values reach the first sessions request and the ElbeVia getters.
 * Each test installs packages through Robolectric's package manager and feeds values through
 * static setters on the client classes. It then starts tracking and reads the single session body.
 * Because those setters are static, @After resets them so that no value leaks into the next test.
 */
package io.elbevia.sdk

import android.content.pm.PackageInfo
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.cafebazaar.referrersdk.ReferrerDetails
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.firebase.installations.FirebaseInstallations
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.EventParam
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class DeviceServicesTest : SdkTestBase() {

    private fun install(packageName: String, versionCode: Long = 1) {
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.longVersionCode = versionCode
        })
    }

    /**
     * initialize waits for ElbeVia.isInitialized; single() fails if more than one session has
     * arrived.
     */
    private fun firstSession(initialConfig: WTInitialConfig = config()) = run {
        initialize(initialConfig)
        ElbeVia.startTracking()
        received("sessions").single()
    }

    @After
    fun clearDeviceValues() {
        AdvertisingIdClient.setAdvertisingId(null, false)
        AppSet.setAppSetId(null, 0)
        FirebaseInstallations.setInstallationId(null)
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingId(null, false)
        InstallReferrerClient.setReferrer(null, 0, 0)
        ReferrerDetails.setReferrer(null, 0, 0)
    }

    @Test
    fun theAdvertisingIdOfPlayServicesIsSentAndAnswered() {
        install("com.google.android.gms")
        AdvertisingIdClient.setAdvertisingId("ad-1", false)
        AppSet.setAppSetId("set-1", AppSetIdInfo.SCOPE_APP)
        FirebaseInstallations.setInstallationId("fid-1")
        val session = firstSession()
        assertEquals("ad-1", session.get("gps_adid").asString)
        assertTrue(session.get("gps_enabled").asBoolean)
        assertEquals("set-1", session.get("app_set_id").asString)
        assertEquals("app", session.get("app_set_scope").asString)
        assertEquals("fid-1", session.get("firebase_id").asString)
        assertEquals("ad-1", ElbeVia.getADID())
    }

    @Test
    fun theDeferredDeepLinkReachesTheListenerOnce() {
        install("com.google.android.gms")
        AdvertisingIdClient.setAdvertisingId("ad-2", false)
        server.registerDeferredLink("ad-2", "shop://promo/7")
        val links = mutableListOf<Uri?>()
        // Not awaited, so the listener is attached right after initialize returns and must still
        // receive the link.
        ElbeVia.initialize(app, config())
        ElbeVia.setOnDeeplinkListener { _, uri -> links.add(uri) }
        await { links.isNotEmpty() }
        assertEquals("shop://promo/7", ElbeVia.getDeferredDeeplink())
        ElbeVia.destroy()
        // A second initialization after destroy must neither look the link up again nor call the
        // listener twice. The 300 ms sleep gives a repeat time to show up.
        initialize()
        Thread.sleep(300)
        assertEquals(listOf(Uri.parse("shop://promo/7")), links)
        assertEquals(1, server.received("deferred_lookups").size)
    }

    @Test
    fun thePlayStoreReferrerComesFirst() {
        install("com.android.vending")
        // Both stores hold a referrer; Play's wins, and its install time 200 is sent unchanged as
        // "200".
        InstallReferrerClient.setReferrer("utm_source=play", 100, 200)
        install("com.farsitel.bazaar", 1_700_300)
        ReferrerDetails.setReferrer("utm_source=bazaar", 0, 0)
        val session = firstSession()
        assertEquals("utm_source=play", session.get("referrer").asString)
        assertEquals("200", session.get("referrer_install_time").asString)
        assertEquals("utm_source=play", ElbeVia.getReferrer())
    }

    @Test
    fun withoutPlayStoreTheBazaarReferrerIsUsed() {
        install("com.farsitel.bazaar", 1_700_300)
        // Here the install time 9,000 is expected as "9", and referrer_src must name cafebazaar.
        ReferrerDetails.setReferrer("utm_source=bazaar", 5_000, 9_000)
        val session = firstSession()
        assertEquals("cafebazaar", session.get("referrer_src").asString)
        assertEquals("9", session.get("referrer_install_time").asString)
        assertEquals("utm_source=bazaar", ElbeVia.getReferrer())
    }

    @Test
    fun theOaidOfAHuaweiDeviceIsSentWhenEnabled() {
        // With manufacturer HUAWEI and oaidEnabled, the HMS ad id is sent as oaid with oaid_src
        // "hms".
        ShadowBuild.setManufacturer("HUAWEI")
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setAdvertisingId("oaid-1", false)
        val session = firstSession(WTInitialConfig(TOKEN, SECRET, startTrackerAutomatically = false, oaidEnabled = true))
        assertEquals("oaid-1", session.get("oaid").asString)
        assertEquals("hms", session.get("oaid_src").asString)
    }

    @Test
    fun errorsReachSentry() {
        initialize()
        // The markup in the param fails validation, and makeEvent logs that error with its
        // exception. The test waits for a Sentry envelope naming it, sent to the DSN set in
        // SdkTestBase.
        ElbeVia.logEvent(WTEvent.defaultEvent("bad", mapOf("q" to EventParam("<script>x</script>"))))
        await { server.sentryEnvelopes().any { it.contains("WTEventValidationException") } }
    }
}
