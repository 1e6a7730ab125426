package io.elbevia.example

import android.app.Application
import io.elbevia.backend.BackendServer
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.WTInitialConfig
import io.elbevia.sdk.core.models.WTLogLevel
import io.elbevia.sdk.core.resources.WTLoggerOutput

/** An app that uses the SDK: it points it at its backend, initializes it and listens for links. */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        System.setProperty("elbevia.baseUrl", backend.baseUrl())
        System.setProperty("elbevia.sentryDsn", backend.sentryDsn())
        ElbeVia.initialize(this, WTInitialConfig(APP_TOKEN, CLIENT_SECRET))
        ElbeVia.addLoggerOutput(WTLoggerOutput { level, _, message, _ ->
            if (level == WTLogLevel.INFO) println("sdk says:   $message")
        })
        ElbeVia.setOnDeeplinkListener { error, deeplink ->
            println("listener:   ${error?.message ?: deeplink}")
        }
    }

    companion object {
        const val APP_TOKEN = "example-app-token"
        const val CLIENT_SECRET = "example-client-secret"

        /** The backend this app talks to; the host that runs the example starts it. */
        lateinit var backend: BackendServer
    }
}
