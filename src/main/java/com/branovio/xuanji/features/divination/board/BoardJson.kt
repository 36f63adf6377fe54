/*
 * Reads typed values out of loosely typed FlexValue objects, so a null object, missing key or
 * wrong type yields null, an empty string or an empty list instead of an error. str turns numbers
 * and booleans into text. The multi-key helpers scan their keys in order and take the first usable
 * array.
 */
package com.branovio.xuanji.features.divination.board

import com.branovio.xuanji.core.model.FlexValue

object BoardJson {

    fun str(obj: FlexValue?, key: String): String {
        val v = obj?.get(key) ?: return ""
        // A whole double prints without a fraction: 3.0 becomes "3", while 2.5 stays "2.5".
        // Doubles are tried before asInt.
        return v.asString()
            ?: v.asDouble()?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
            ?: v.asInt()?.toString()
            ?: v.asBoolean()?.toString()
            ?: ""
    }

    fun int(obj: FlexValue?, key: String): Int? = obj?.get(key)?.asInt()

    fun double(obj: FlexValue?, key: String): Double? = obj?.get(key)?.asDouble()

    fun bool(obj: FlexValue?, key: String): Boolean? = obj?.get(key)?.asBoolean()

    fun dict(obj: FlexValue?, key: String): FlexValue? = obj?.get(key)?.takeIf { it.asObject() != null }

    fun array(obj: FlexValue?, key: String): List<FlexValue> = obj?.get(key)?.asArray() ?: emptyList()

    fun strArray(obj: FlexValue?, key: String): List<String> =
        array(obj, key).mapNotNull { it.asString() }

    fun stringValues(obj: FlexValue?, vararg keys: String): List<String> =
        keys.asSequence()
            .flatMap { key ->
                sequence {
                    // Each key contributes both its string-array items and its scalar text. The
                    // merged result is deduplicated and sorted, so key order has no effect.
                    yieldAll(strArray(obj, key))
                    val scalar = str(obj, key)
                    if (scalar.isNotEmpty()) yield(scalar)
                }
            }
            .distinct()
            .sorted()
            .toList()

    /** Returns the first two entries of the first array under [keys] that has at least 2 elements,
     * or null if obj is null or no such array exists. */
    fun pairArray(obj: FlexValue?, vararg keys: String): Pair<String, String>? {
        val d = obj ?: return null
        for (k in keys) {
            val a = d[k]?.asArray() ?: continue
            if (a.size >= 2) return Pair(a[0].asString() ?: "—", a[1].asString() ?: "")
        }
        return null
    }

    fun passData(obj: FlexValue?, vararg keys: String): BoardPass {
        val d = obj ?: return BoardPass("", "", "", "")
        for (k in keys) {
            val a = d[k]?.asArray() ?: continue
            // Two elements are enough. Third and fourth default to empty, and a missing or
            // non-string first element becomes —.
            if (a.size >= 2) {
                return BoardPass(a.getOrNull(0)?.asString() ?: "—", a.getOrNull(1)?.asString() ?: "", a.getOrNull(2)?.asString() ?: "", a.getOrNull(3)?.asString() ?: "")
            }
        }
        return BoardPass("", "", "", "")
    }
}
