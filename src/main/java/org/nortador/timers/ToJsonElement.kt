/*
 * Converts any value into a kotlinx JSON tree. Null, numbers, booleans and strings map to
 * primitives, and lists recurse item by item. Any other type goes through the serializer found for
 * its runtime class.
 */
package org.nortador.timers

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

fun Any?.toJsonElement(): JsonElement {
    return when (this) {
        null -> JsonNull
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        is List<*> -> JsonArray(this.map { item -> item.toJsonElement() })
        else -> Json.encodeToJsonElement(serializer(javaClass), this)
    }
}
