/*
 * Extends the base SDK field map with one event. super.build supplies the shared fields, and a
 * nested "event" map carries the name, stored event count, lowercase type and the optional params,
 * currency and revenue. An instance needs an event, supplied through copyWithEvent, before build
 * is called.
 */
package io.elbevia.sdk.core.core.fields_builder

import io.elbevia.sdk.core.models.WTEvent
import io.elbevia.sdk.core.storage.WTStorageManager
import android.content.Context
import java.util.HashMap
import java.util.Locale

internal class WTEventsFieldsBuilder(
    private val context: Context,
    private val event: WTEvent? = null,
    private val storage: WTStorageManager  = WTStorageManager.getInstance(context)
) : WTSdkFieldsBuilder(context , storage) {

    override suspend fun build(includeMotion: Boolean): Map<String, Any> {

        // Throws if this instance was made without an event.
        val event = this.event!!

        // The base fields map is extended in place with the nested event fields
        val baseFields = super.build(includeMotion) as HashMap<String, Any>

        // Lowercasing with Locale.ROOT keeps the type stable on any device locale; REVENUE becomes
        // "revenue".
        val eventFields = hashMapOf<String, Any>(
            "event_name" to event.name,
            "event_count" to storage.eventCount,
            "event_type" to event.type.name.lowercase(Locale.ROOT)
        )

        // Each param is replaced by the result of its value() call, and the keys are kept. A null
        // params map, currency or revenue simply leaves its key out.
        event.params?.let { eventParams ->
            eventFields["event_params"] =
                eventParams.mapValues { (_, v) -> v.value() }
        }

        event.currency?.let {
            eventFields["currency"] = it.name
        }

        event.revenue?.let {
            eventFields["revenue"] = it
        }

        // The event fields sit under one key, so they cannot overwrite a base field with the same
        // name.
        baseFields["event"] = eventFields

        return baseFields
    }

    fun copyWithEvent(event: WTEvent): WTEventsFieldsBuilder {
        return WTEventsFieldsBuilder(context, event, storage)
    }
}
