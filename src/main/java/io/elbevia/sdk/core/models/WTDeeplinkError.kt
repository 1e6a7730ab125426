package io.elbevia.sdk.core.models

/**
 * Handed to the deep-link listener, in place of a link, when a received link can't be read.
 */
class WTDeeplinkError(message: String) : Exception(message)
