/*
 * Provides a shared lenient JSON parser and nullable accessors that turn primitives into numbers
 * or booleans. On missing, JSON-null or malformed values they return null rather than throwing.
 */
package dev.nymph.auto.core.importer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 宽松 JSON：忽略未知键，允许非标准字面量。 */
val LenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * Content is trimmed first, so " 12 " gives 12.
 */
val JsonPrimitive?.intOrNull: Int? get() = this?.contentOrNull?.trim()?.toIntOrNull()
val JsonPrimitive?.longOrNull: Long? get() = this?.contentOrNull?.trim()?.toLongOrNull()
val JsonPrimitive?.doubleOrNull: Double? get() = this?.contentOrNull?.trim()?.toDoubleOrNull()
/**
 * Only 1, 0 and case-insensitive true or false are mapped; "yes" gives null.
 */
val JsonPrimitive?.booleanOrNull: Boolean? get() = when (this?.contentOrNull?.trim()?.lowercase()) {
    "1", "true" -> true
    "0", "false" -> false
    else -> null
}

val JsonElement?.asPrimitive: JsonPrimitive? get() = this as? JsonPrimitive
val JsonElement?.asObject: JsonObject? get() = this as? JsonObject
