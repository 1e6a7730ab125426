package io.elbevia.sdk.core.core.fields_builder

interface IFieldsBuilder {
    suspend fun build(isTakingLongTime: Boolean = false): Map<String, Any>
}
