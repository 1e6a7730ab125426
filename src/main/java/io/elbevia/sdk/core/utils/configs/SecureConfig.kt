/*
 * Serves named string settings through getters that each pass their stored literal to one private
 * decoder on every access, with no caching, so every read repeats the decoding.
 */
package io.elbevia.sdk.core.utils.configs

import android.util.Base64

object SecureConfig {
    // Base64-decodes the value and XORs every byte with a fixed key.
    private fun decode(encoded: String): String {
        val decoded = Base64.decode(encoded, Base64.DEFAULT)
        val xorKey = 0x5A

        // XOR with the same key twice restores a byte, and String() then reads the result in the
        // platform default charset.
        val deobfuscated = decoded.map { (it.toInt() xor xorKey).toByte() }.toByteArray()
        return String(deobfuscated)
    }

    val DEBUG_BASE_URL: String
        get() = decode("")

    val STAGE_BASE_URL: String
        get() = decode("")

    val PRODUCTION_BASE_URL: String
        get() = decode("")


    val CONFIG_API_URL: String
        get() = decode("")

    val SENTRY_DSN: String
        get() = decode("")

    val SENTRY_DSN_DEV: String
        get() = decode("")

    val SDK_HASH: String
        get() = decode("")
}
