package com.branovio.xuanji.core.network

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns "" for a missing, null or non-primitive value. Strings come back unquoted.
 */
fun JsonObject.text(key: String): String =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

/** The same read for a value that may be absent or not an object: "" then. */
fun text(value: JsonElement?, key: String): String = (value as? JsonObject)?.text(key).orEmpty()
