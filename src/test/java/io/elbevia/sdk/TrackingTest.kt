package io.elbevia.sdk

import io.elbevia.sdk.core.ElbeVia
import org.junit.Assert.assertEquals
import org.junit.Test

class TrackingTest : SdkTestBase() {

    @Test
    fun startTrackingSendsSdkClickAndSession() {
        initialize()
        ElbeVia.startTracking()
        val click = received("sdk_clicks").single()
        val session = received("sessions").first()
        assertEquals(TOKEN, click.get("app_token").asString)
        assertEquals(click.get("uuid"), session.get("uuid"))
    }
}
