/*
 * Robolectric tests that drive the ElbeVia SDK through its public calls and check which endpoints
 * of the SdkTestBase server get requests and what their JSON bodies hold. Most tests initialize (a
 * config request, then an auth request), often start tracking, then call one SDK method and wait
 * for the matching request with received(path) or received(path, count). A check that something
 * was not sent sleeps briefly first, because the SDK works off the test thread. Restart tests call
 * destroy and resetSingletons, then expect stored state to carry over.
 */
package io.elbevia.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.core.configs.SecureConfig
import io.elbevia.sdk.core.models.EventParam
import io.elbevia.sdk.core.models.RevenueCurrency
import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.network.WTApiClient
import io.elbevia.sdk.core.resources.WTLoggerOutput
import io.elbevia.sdk.core.storage.WTStorageManager
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TrackingTest : SdkTestBase() {

    /**
     * Ends by taking the session request, so callers begin after tracking has reached the server.
     */
    private fun startTracking() {
        initialize()
        ElbeVia.startTracking()
        received("sessions")
    }

    @Test
    fun initializeConfiguresAndAuthorizes() {
        initialize()
        // single() also fails if config or auth went out more than once.
        assertEquals(TOKEN, received("config").single().get("app_token").asString)
        assertEquals(SECRET, received("auth").single().get("client_secret").asString)
        assertTrue(ElbeVia.isEnabled)
    }

    @Test
    fun blankCredentialsAreRefused() {
        ElbeVia.initialize(app, WTInitialConfig(" ", SECRET))
        ElbeVia.initialize(app, WTInitialConfig(TOKEN, ""))
        // A whitespace-only token and an empty secret are each refused; the sleep gives any
        // background start time to reach the server before checking that no config came.
        Thread.sleep(300)
        assertFalse(ElbeVia.isInitialized)
        assertTrue(server.received("config").isEmpty())
    }

    @Test
    fun disabledByServerStartsNothing() {
        server.setSdkEnabled(TOKEN, false)
        ElbeVia.initialize(app, config())
        // Waiting for config first shows the server's answer was read, so the missing auth means
        // the SDK stopped there.
        received("config")
        Thread.sleep(300)
        assertFalse(ElbeVia.isInitialized)
        assertTrue(server.received("auth").isEmpty())
    }

    @Test
    fun startTrackingSendsTheSdkClickOnce() {
        startTracking()
        val click = received("sdk_clicks").single()
        assertEquals(TOKEN, click.get("app_token").asString)
        assertEquals(click.get("uuid"), received("sessions").single().get("uuid"))
        // An empty record store means the click was sent and answered, not just queued, so after
        // restart only the SDK's memory of it keeps the click count at one.
        await { WTStorageManager.getInstance(app).requestRecords.isEmpty() } // answers handled
        ElbeVia.destroy()
        resetSingletons() // the app starts again
        startTracking()
        received("sessions", 2)
        assertEquals(1, server.received("sdk_clicks").size)
    }

    @Test
    fun returnAfterTheSessionIntervalStartsANewSession() {
        server.setIntervals(1, 1, 21600)
        startTracking()
        val first = received("sessions").single()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Thread.sleep(1200) // a tick marks the app active
        activity.pause().stop()
        // idleFor runs delayed main-looper work posted on pause and stop; the real sleep after it
        // lets wall-clock time pass before the return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(1500)
        activity.start()
        val second = received("sessions", 2)[1]
        assertEquals(2, second.get("session_count").asInt)
        // The second session's cs_id must be the next_cs_id handed out with the first.
        assertEquals(first.get("next_cs_id"), second.get("cs_id"))
        assertTrue(second.get("last_interval").asInt >= 1)
        activity.pause().stop().destroy()
    }

    @Test
    fun eventsAreSentWithTheirParams() {
        startTracking()
        ElbeVia.logEvent(WTEvent.defaultEvent("signup", mapOf("plan" to EventParam("gold"))))
        ElbeVia.logEvent(WTEvent.revenueEvent("purchase", RevenueCurrency.IRR, 12.5))
        // The events may arrive in either order, so they are sorted by name: "purchase" comes
        // before "signup", putting the revenue event at 0 and the default event at 1.
        val events = received("events", 2).map { it.getAsJsonObject("event") }.sortedBy { it.get("event_name").asString }
        assertEquals("gold", events[1].getAsJsonObject("event_params").get("plan").asString)
        assertEquals("default", events[1].get("event_type").asString)
        assertEquals("IRR", events[0].get("currency").asString)
        // A delta of 0.0 demands an exact match, which holds because 12.5 is exact in binary
        // floating point.
        assertEquals(12.5, events[0].get("revenue").asDouble, 0.0)
    }

    @Test
    fun anEventWithARefusedParamIsNotSent() {
        startTracking()
        // The quote and OR clause in this value get the whole event refused; "good" must be the
        // only event, and the sleep gives a late "bad" time to show up.
        ElbeVia.logEvent(WTEvent.defaultEvent("bad", mapOf("q" to EventParam("1' OR 1=1"))))
        ElbeVia.logEvent(WTEvent.defaultEvent("good"))
        assertEquals("good", received("events").single().getAsJsonObject("event").get("event_name").asString)
        Thread.sleep(300)
        assertEquals(1, server.received("events").size)
    }

    @Test
    fun aPushTokenIsSentOnce() {
        startTracking()
        ElbeVia.setFCMToken("token-1")
        // Repeating the same token must not send a second request; the sleep lets a duplicate
        // arrive before counting.
        ElbeVia.setFCMToken("token-1")
        assertEquals("token-1", received("push_tokens").single().get("push_token").asString)
        Thread.sleep(300)
        assertEquals(1, server.received("push_tokens").size)
    }

    @Test
    fun anAppLinkReachesTheListenerAndIsMatched() {
        val links = mutableListOf<Uri?>()
        startTracking()
        // Set before the activity is built, so the listener can get the link from its launch
        // intent, with no error.
        ElbeVia.setOnDeeplinkListener { error, uri -> assertNull(error); links.add(uri) }
        val link = "https://shop.example/item?wt_click_id=c42"
        val activity = Robolectric.buildActivity(Activity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        await { links.isNotEmpty() }
        assertEquals(link, links.single().toString())
        // The same link must reach click_matches and be kept as the last deeplink.
        assertEquals(link, received("click_matches").single().get("deeplink").asString)
        assertEquals(link, ElbeVia.getLastDeeplink())
        activity.pause().stop().destroy()
    }

    @Test
    fun setPackagesInfoSendsTheInstalledPackages() {
        startTracking()
        received("package_infos") // sent by itself: the list is new
        ElbeVia.setPackagesInfo()
        val report = received("package_infos", 2)[1]
        // Robolectric installs the app under test, so its own package must be listed.
        assertTrue(report.getAsJsonArray("installed_packages").any { it.asString == app.packageName })
    }

    @Test
    fun setEnabledFollowsTheServerConfig() {
        initialize()
        // While disabled, startTracking must send no session within the 300 ms wait.
        ElbeVia.setEnabled(false)
        assertFalse(ElbeVia.isEnabled)
        ElbeVia.startTracking()
        Thread.sleep(300)
        assertTrue(server.received("sessions").isEmpty())
        ElbeVia.setEnabled(true)
        assertTrue(ElbeVia.isEnabled)
    }

    @Test
    fun clearDataAndStopForgetsTheDevice() {
        startTracking()
        ElbeVia.clearDataAndStop()
        assertFalse(ElbeVia.isInitialized)
        assertFalse(ElbeVia.isEnabled)
        assertNull(ElbeVia.getLastDeeplink())
    }

    @Test
    fun aQueuedRequestSurvivesARestart() {
        initialize()
        ElbeVia.logEvent(WTEvent.defaultEvent("offline"))
        Thread.sleep(500) // queued and stored; the queue is not started
        ElbeVia.destroy()
        resetSingletons() // the process ends
        startTracking()
        assertEquals("offline", received("events").single().getAsJsonObject("event").get("event_name").asString)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheRequestRetried() {
        startTracking()
        // Counting after startup isolates the revoke: one 401 must cause exactly one new auth
        // before the event is sent.
        val auths = server.authCount()
        server.revokeTokens()
        ElbeVia.logEvent(WTEvent.defaultEvent("after_revoke"))
        received("events")
        assertEquals(auths + 1, server.authCount())
    }

    @Test
    fun requestsThatGet401TogetherShareOneRefresh() {
        initialize()
        val auths = server.authCount()
        server.revokeTokens()
        // Three calls meet the revoked token at once; each must end with a null second value, with
        // only one new auth among them.
        val results = runBlocking {
            (1..3).map { async(Dispatchers.IO) { WTApiClient.getInstance(app).doCallRequest("api/v1/events", hashMapOf()) } }.awaitAll()
        }
        assertEquals(listOf(null, null, null), results.map { it.second })
        assertEquals(auths + 1, server.authCount())
    }

    @Test
    fun aServerThatKeepsAnswering401EndsTheRequest() {
        initialize()
        server.setDataStatus(401)
        // The 10 s cap turns endless retrying into null, which fails at !! instead of hanging.
        val result = runBlocking { withTimeoutOrNull(10_000) { WTApiClient.getInstance(app).doCallRequest("api/v1/events", hashMapOf()) } }
        assertNotNull(result!!.second)
    }

    @Test
    fun aRetryableErrorIsSentAgainAfterAWait() {
        startTracking()
        await { WTStorageManager.getInstance(app).requestRecords.isEmpty() }
        server.setDataStatus(503)
        ElbeVia.logEvent(WTEvent.defaultEvent("later"))
        received("events")
        // One second after the 503, still one attempt, so the retry is not immediate; after 200, a
        // second arrives.
        Thread.sleep(1000)
        assertEquals(1, server.received("events").size)
        server.setDataStatus(200)
        received("events", 2)
    }

    @Test
    fun loggerOutputsGetWhatTheLogLevelLetsThrough() {
        initialize()
        val messages = mutableListOf<String>()
        ElbeVia.addLoggerOutput(WTLoggerOutput { _, _, message, _ -> messages.add(message) })
        ElbeVia.setLogLevel(WTLogLevel.ERROR)
        ElbeVia.initialize(app, config()) // warns that it is initialized already
        // At ERROR level the already-initialized warning is dropped; at WARNING it arrives exactly
        // once, so nothing from the first call was held back.
        assertTrue(messages.isEmpty())
        ElbeVia.setLogLevel(WTLogLevel.WARNING)
        ElbeVia.initialize(app, config())
        assertEquals(listOf("SDK already initialized!"), messages)
    }

    @Test
    fun notificationPayloadsAreToldApart() {
        initialize()
        assertFalse(ElbeVia.isElbeViaNotificationPayload(mapOf("title" to "hi")))
        // Only a map holding the SecureConfig key counts as an ElbeVia payload.
        assertTrue(ElbeVia.isElbeViaNotificationPayload(mapOf(SecureConfig.INSTANCE.getNOTIFICATION_KEY() to "x")))
    }
}
