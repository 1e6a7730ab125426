/*
 * Maps store identifiers to fixed store objects, with Custom wrapping any other string; fromString
 * and each value give the string form, so a known value round-trips to the same object.
 */
package io.elbevia.sdk.core.models

sealed class WTStoreName {
    abstract val value: String
    companion object {
        fun fromString(value: String): WTStoreName {
            // Matching is exact and case-sensitive, so "PlayStore" or " playstore" becomes Custom.
            return when (value) {
                "playstore" -> PlayStore
                "cafebazaar" -> CafeBazaar
                "myket" -> Myket
                "other" -> Other
                else -> Custom(value)  // Custom store names handled dynamically
            }
        }
    }

    data object PlayStore : WTStoreName() {
        override val value: String get() = "playstore"
    }

    data object CafeBazaar : WTStoreName() {
        override val value: String get() = "cafebazaar"
    }

    data object Myket : WTStoreName() {
        override val value: String get() = "myket"
    }

    data object Other : WTStoreName() {
        override val value: String get() = "other"
    }

    data class Custom(val name: String) : WTStoreName() {
        /**
         * name keeps its spaces, so Custom(" x ").value is "x", but equality still compares the
         * untrimmed name.
         */
        override val value: String get() = name.trim() // Use trimmed name as the value
    }
}
