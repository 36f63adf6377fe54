/*
 * Wraps any JSON element so loosely shaped backend fields can be read through lenient typed
 * accessors that return null on a mismatched shape. The companion builders go the other way,
 * wrapping Kotlin values, maps and lists so they can be nested into new JSON.
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 宽松 JSON 值：用于后端形状高度多变的字段。
 *
 * 底层直接以 [JsonElement] 持有任意 JSON，读取时提供便捷访问器。
 */
@Serializable
data class FlexValue(val element: JsonElement = JsonNull) {

    val isNull: Boolean get() = element is JsonNull

    /**
     * Only quoted JSON strings count: the number 5 gives null here, though toString would give
     * "5".
     */
    fun asString(): String? = (element as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun asDouble(): Double? {
        val p = element as? JsonPrimitive ?: return null
        // Quoted numbers are parsed too, so "3.5" and 3.5 both give 3.5; non-numeric text gives
        // null.
        return if (p.isString) p.content.toDoubleOrNull() else p.doubleOrNull
    }

    /**
     * Non-integral values fall back through Double and truncate toward zero, so 2.9 gives 2;
     * values beyond Int range clamp, so 3000000000 gives Int.MAX_VALUE.
     */
    fun asInt(): Int? = (element as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }

    /**
     * Same fallback as asInt but within Long range, so 2.9 gives 2.
     */
    fun asLong(): Long? = (element as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }

    fun asBoolean(): Boolean? = (element as? JsonPrimitive)?.booleanOrNull

    fun asObject(): JsonObject? = element as? JsonObject

    fun asArray(): List<FlexValue>? = (element as? JsonArray)?.map { FlexValue(it) }

    /**
     * A missing key or a non-object receiver gives a JsonNull wrapper rather than null, so lookups
     * like v["a"]["b"] chain without checks.
     */
    operator fun get(key: String): FlexValue = FlexValue((element as? JsonObject)?.get(key) ?: JsonNull)

    /**
     * Display form, not JSON: null becomes empty, strings lose their quotes, and containers show
     * only a size or sorted keys, so {b:1,a:2} prints {a,b}.
     */
    override fun toString(): String = when (val e = element) {
        is JsonNull -> ""
        is JsonPrimitive -> e.content
        is JsonArray -> "[${e.size}]"
        is JsonObject -> "{${e.keys.sorted().joinToString(",")}}"
    }

    companion object {
        val NULL = FlexValue(JsonNull)

        /**
         * Null input returns the shared NULL instance; the Number and Boolean overloads do the
         * same.
         */
        fun of(value: String?): FlexValue = value?.let { FlexValue(JsonPrimitive(it)) } ?: NULL

        fun of(value: Number?): FlexValue = value?.let { FlexValue(JsonPrimitive(it)) } ?: NULL

        fun of(value: Boolean?): FlexValue = value?.let { FlexValue(JsonPrimitive(it)) } ?: NULL

        /**
         * Unwraps each value to its raw element and keeps the map's key order in the resulting
         * object.
         */
        fun obj(map: Map<String, FlexValue>): FlexValue = FlexValue(JsonObject(map.mapValues { it.value.element }))

        fun list(items: List<FlexValue>): FlexValue = FlexValue(JsonArray(items.map { it.element }))

        fun from(element: JsonElement?): FlexValue = element?.let { FlexValue(it) } ?: NULL
    }
}
