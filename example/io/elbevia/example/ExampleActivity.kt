package io.elbevia.example

import android.app.Activity
import android.os.Bundle
import io.elbevia.sdk.core.ElbeVia
import io.elbevia.sdk.core.models.RevenueCurrency
import io.elbevia.sdk.core.models.WTEvent

/** The app's screen: opened by the launcher or by an app link, which the SDK picks up itself. */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ElbeVia.logEvent(WTEvent.defaultEvent("screen_open"))
    }

    fun purchase() = ElbeVia.logEvent(WTEvent.revenueEvent("purchase", RevenueCurrency.EUR, 4.99))
}
