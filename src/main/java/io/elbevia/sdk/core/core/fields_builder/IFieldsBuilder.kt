/*
 * Contract for suspending builders that return a request's fields; includeMotion defaults to
 * false.
 */
package io.elbevia.sdk.core.core.fields_builder

interface IFieldsBuilder {
    suspend fun build(includeMotion: Boolean = false): Map<String, Any>
}
