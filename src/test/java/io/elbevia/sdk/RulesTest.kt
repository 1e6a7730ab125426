/*
 * Checks single SDK rules in isolation: the stored environment and the baseUrl property, endpoint
 * paths from the stored config, the installed-packages hash, and event param validation.
 */
package io.elbevia.sdk

import android.content.pm.PackageInfo
import io.elbevia.sdk.core.core.WTSDKEnvironment
import io.elbevia.sdk.core.core.configs.SecureConfig
import io.elbevia.sdk.core.core.dto.WTConfig
import io.elbevia.sdk.core.core.dto.WTConfigEndpoints
import io.elbevia.sdk.core.core.fields_builder.WTAppInfoBuilder
import io.elbevia.sdk.core.models.EventParam
import io.elbevia.sdk.core.models.WTEventValidationException
import io.elbevia.sdk.core.models.WTEventValidator
import io.elbevia.sdk.core.resources.WTEndpoints
import io.elbevia.sdk.core.storage.WTStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : SdkTestBase() {
    /**
     * A getter, so each use reads the current singleton, which SdkTestBase resets between tests.
     */
    private val storage get() = WTStorageManager.getInstance(app)

    @Test
    fun theEnvironmentAndTheBaseUrlSetting() {
        assertEquals(WTSDKEnvironment.PRODUCTION, storage.sdkEnvironment)
        storage.sdkEnvironment = WTSDKEnvironment.STAGE
        assertEquals(WTSDKEnvironment.STAGE, storage.sdkEnvironment)
        // The elbevia.baseUrl property set by SdkTestBase overrides every environment; once it is
        // cleared, STAGE uses its own SecureConfig URL.
        assertEquals(server.baseUrl(), WTSDKEnvironment.STAGE.baseUrl)
        System.clearProperty("elbevia.baseUrl")
        assertEquals(SecureConfig.INSTANCE.getSTAGE_BASE_URL(), WTSDKEnvironment.STAGE.baseUrl)
    }

    @Test
    fun anEndpointComesFromTheStoredConfigElseItsDefault() {
        assertEquals("/api/v1/events", WTEndpoints.EVENTS.getApiEndpoint(storage))
        // Only events is overridden and heartbeat is null. EVENTS gives "/v2/events", while
        // HEARTBEAT and SDK_INFOS fall back to their /api/v1 defaults.
        val endpoints = WTConfigEndpoints.defaultValue.copy(events = "/v2/events", heartbeat = null)
        storage.config = WTConfig.defaultValue.copy(endpoints = endpoints)
        assertEquals("/v2/events", WTEndpoints.EVENTS.getApiEndpoint(storage))
        assertEquals("/api/v1/heartbeats", WTEndpoints.HEARTBEAT.getApiEndpoint(storage))
        assertEquals("/api/v1/sdk_infos", WTEndpoints.SDK_INFOS.getApiEndpoint(storage))
    }

    @Test
    fun thePackagesHashTellsAChange() {
        val builder = WTAppInfoBuilder.getInstance(app)
        // With no hash saved it reads as changed; after a save it doesn't, until a package is
        // installed.
        assertTrue(builder.hasInstalledAppsChanged())
        builder.saveInstalledAppsHash()
        assertFalse(builder.hasInstalledAppsChanged())
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = "com.example.other" })
        assertTrue(builder.hasInstalledAppsChanged())
    }

    @Test
    fun eventParamsAreValidated() {
        val validator = WTEventValidator.INSTANCE
        validator.validateParams(mapOf("level" to EventParam(3.0), "name" to EventParam("Ada Lovelace")))
        // Each of these must throw: a 51-character key, the key no_parameters, a URL-encoded
        // script tag, a UNION SELECT phrase and a sleep call.
        listOf(
            "x".repeat(51) to EventParam("v"),
            "no_parameters" to EventParam("v"),
            "k" to EventParam("%3Cscript%3Ealert(1)%3C%2Fscript%3E"),
            "k" to EventParam("a UNION SELECT b"),
            "k" to EventParam("sleep(5)")
        ).forEach { param ->
            assertThrows(WTEventValidationException::class.java) { validator.validateParams(mapOf(param)) }
        }
    }
}
