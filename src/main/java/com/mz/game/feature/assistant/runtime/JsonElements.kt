/*
 * Null-tolerant Gson readers that turn a possibly absent or JSON-null element into a Kotlin value,
 * giving null instead of throwing when the shape does not fit. The JsonObject overloads look up a
 * key and delegate to the element versions, so a missing key and an explicit JSON null behave
 * alike.
 */
package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun JsonElement?.isNullish(): Boolean = this == null || isJsonNull

internal fun JsonElement?.stringOrNull(): String? = when {
    this == null || isJsonNull -> null
    isJsonPrimitive -> {
        val primitive = asJsonPrimitive
        when {
            primitive.isString -> primitive.asString
            // Numbers and booleans come back as their text, so 3 gives "3" and true gives "true".
            primitive.isNumber || primitive.isBoolean -> primitive.asString
            else -> null
        }
    }
    // Arrays of text parts are concatenated; object parts contribute "text" or "content".
    isJsonArray -> asJsonArray
        .mapNotNull { element ->
            when {
                element.isJsonPrimitive -> element.stringOrNull()
                // Object parts prefer "text" and fall back to "content" only when "text" is absent
                // or not readable as a string.
                element.isJsonObject -> element.asJsonObject.stringOrNull("text")
                    ?: element.asJsonObject.stringOrNull("content")
                else -> null
            }
        }
        .joinToString("")
        .takeIf { it.isNotEmpty() }
    else -> null
}

internal fun JsonElement?.intOrNull(): Int? = if (this == null || isJsonNull) {
    null
} else if (isJsonPrimitive) {
    // runCatching turns a failed conversion, such as the string "abc", into null instead of an
    // exception.
    runCatching { asInt }.getOrNull()
} else {
    null
}

internal fun JsonElement?.doubleOrNull(): Double? = if (this == null || isJsonNull) {
    null
} else if (isJsonPrimitive) {
    runCatching { asDouble }.getOrNull()
} else {
    null
}

internal fun JsonElement?.boolOrNull(): Boolean? = if (this == null || isJsonNull) {
    null
} else if (isJsonPrimitive) {
    runCatching { asBoolean }.getOrNull()
} else {
    null
}

/**
 * A primitive or array yields null rather than throwing.
 */
internal fun JsonElement?.asObjectOrNull(): JsonObject? = this?.takeIf(JsonElement::isJsonObject)?.asJsonObject

internal fun JsonElement?.asArrayOrNull(): JsonArray? = this?.takeIf(JsonElement::isJsonArray)?.asJsonArray

internal fun JsonObject.stringOrNull(key: String): String? = get(key).stringOrNull()

internal fun JsonObject.intOrNull(key: String): Int? = get(key).intOrNull()

internal fun JsonObject.doubleOrNull(key: String): Double? = get(key).doubleOrNull()

internal fun JsonObject.boolOrNull(key: String): Boolean? = get(key).boolOrNull()

internal fun JsonObject.objOrNull(key: String): JsonObject? = get(key).asObjectOrNull()

internal fun JsonObject.arrOrNull(key: String): JsonArray? = get(key).asArrayOrNull()

/**
 * Gives callers a fresh empty array to iterate when the array is absent.
 */
internal fun JsonArray?.orEmptyArray(): JsonArray = this ?: JsonArray()
