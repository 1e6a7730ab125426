/*
 * Runs the example app end to end under Robolectric. startBackend starts the BackendServer and
 * registers the app's token and secret. The test opens ExampleActivity through an app link that
 * carries wt_click_id, logs a purchase and sets a push token. It then prints the main fields of
 * every request the backend received, endpoint by endpoint, and finally destroys the SDK and stops
 * the backend.
 */
package io.elbevia.example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.startup.InitializationProvider
import io.elbevia.backend.BackendServer
import io.elbevia.sdk.core.ElbeVia
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the example app under Robolectric, the host, against the backend stand-in, and prints what
 * the backend received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {

    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java) // the host starts WorkManager
        shadowOf(Looper.getMainLooper()).idle() // what the app posted runs before its first screen
        val link = "https://shop.example/item/42?wt_click_id=demo-click"
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setup().get()
        activity.purchase()
        ElbeVia.setFCMToken("demo-fcm-token")

        val backend = ExampleApp.backend
        // Polls for at most 30 s, idling the main looper every 50 ms so that posted work runs. It
        // stops once two events (screen_open and the purchase), a push token and a click match
        // have arrived. On timeout it prints whatever arrived and asserts nothing.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end &&
            (backend.received("events").size < 2 || backend.received("push_tokens").isEmpty() ||
                backend.received("click_matches").isEmpty())
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        (listOf("config") + BackendServer.ENDPOINTS).forEach { endpoint ->
            backend.received(endpoint).forEach { body ->
                val fields = MAIN_FIELDS.filter { body.has(it) && !body.get(it).isJsonNull }
                    .joinToString(", ") { "$it=${body.get(it)}" }
                // padEnd(16) puts each endpoint name in a fixed-width column; for example,
                // "config" is followed by ten spaces.
                println("backend got ${endpoint.padEnd(16)} $fields")
            }
        }
        ElbeVia.destroy()
        backend.stop()
    }

    companion object {
        private val MAIN_FIELDS = listOf(
            "app_token", "uuid", "wise_id", "cs_id", "session_count", "deeplink", "event", "push_token", "trigger"
        )

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Runs before Robolectric creates ExampleApp, whose onCreate reads this lateinit
            // property.
            ExampleApp.backend = BackendServer().start()
            ExampleApp.backend.addApp(ExampleApp.APP_TOKEN, ExampleApp.CLIENT_SECRET)
        }
    }
}
