package com.branovio.xuanji.features.archive

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Reads of a value that may be absent or not an object; a missing or non-object entry reads as an empty object. */
internal fun obj(value: JsonElement?, key: String): JsonObject = (value as? JsonObject)?.get(key) as? JsonObject ?: JsonObject(emptyMap())

/** The objects of an array; other entries and a missing array are skipped. */
internal fun objects(value: JsonElement?, key: String): List<JsonObject> =
    ((value as? JsonObject)?.get(key) as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

internal fun strings(value: JsonElement?, key: String): List<String> =
    ((value as? JsonObject)?.get(key) as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { item -> item !is JsonNull }?.content }

internal fun number(value: JsonElement?, key: String): Double? = ((value as? JsonObject)?.get(key) as? JsonPrimitive)?.doubleOrNull

internal fun JsonObject.obj(key: String): JsonObject = obj(this, key)

internal fun JsonObject.objects(key: String): List<JsonObject> = objects(this, key)

internal fun JsonObject.number(key: String): Double? = number(this, key)

/** The artifact rows of a chart list page. */
internal fun JsonObject.chartList(): List<JsonObject> = objects(this, "artifacts")
