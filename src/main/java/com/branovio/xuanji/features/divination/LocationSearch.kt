/*
 * Normalizes location text (NFKC, root-locale lowercase) and turns it into capped word lists, hex
 * code-point tokens or LIKE-escaped patterns.
 */
package com.branovio.xuanji.features.divination

import java.text.Normalizer
import java.util.Locale

object LocationSearch {
    fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)

    /**
     * Input is cut to 256 chars before normalizing; "  New  York " yields [new, york].
     */
    fun words(value: String): List<String> = normalize(value.take(256)).trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(8)

    // Single code points first ("u<hex>"), then adjacent pairs ("b<hex>x<hex>"), whitespace skipped
    fun tokens(value: String): String {
        val code = normalize(value).codePoints().toArray()
        // The linked set drops repeated tokens and keeps first-seen order; "aa" gives "u61
        // b61x61".
        val units = linkedSetOf<String>()
        for (point in code) {
            if (!Character.isWhitespace(point)) units += "u" + point.toString(16)
        }
        for ((first, second) in code.toList().zipWithNext()) {
            if (!Character.isWhitespace(first) && !Character.isWhitespace(second)) {
                units += "b" + first.toString(16) + "x" + second.toString(16)
            }
        }
        return units.joinToString(" ")
    }

    /**
     * Backslash is escaped first so the escapes added for % and _ stay single.
     */
    fun like(value: String): String = value
        .replace("\\", "\\\\")
        .replace("%", "\\%")
        .replace("_", "\\_")
}
