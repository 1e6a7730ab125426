/*
 * Models an analytics event with a type, a name, optional params and optional revenue data. Two
 * factories fill these in: defaultEvent sets DEFAULT with no revenue or currency, and revenueEvent
 * sets REVENUE and requires both.
 */
package io.elbevia.sdk.core.models

class WTEvent(
    internal val type: WTEventType,
    val name: String,
    val params: Map<String, EventParam>? = null,
    val revenue: Double?,
    val currency: RevenueCurrency?
) {
    companion object {

        @JvmStatic
        fun defaultEvent(
            name: String,
            params: Map<String, EventParam>? = null
        ): WTEvent {
            return WTEvent(WTEventType.DEFAULT, name, params, revenue = null, currency = null)
        }

        @JvmStatic
        fun revenueEvent(
            name: String,
            currency: RevenueCurrency,
            revenue: Double,
            params: Map<String, EventParam>? = null
        ): WTEvent {
            // Currency and revenue are non-null here, so a revenue event always carries both.
            return WTEvent(
                WTEventType.REVENUE,
                name,
                params,
                revenue = revenue,
                currency = currency
            )
        }

    }
}
