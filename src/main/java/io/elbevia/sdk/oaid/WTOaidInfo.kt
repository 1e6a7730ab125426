/*
 * Carries one OAID lookup result with its source, tracking flag and attempt.
 */
package io.elbevia.sdk.oaid

internal data class WTOaidInfo(val oaid: String?, val src: String, val trackingEnabled: Boolean, val attempt: Int)
