/*
 * Maps 1 to 10 to Chinese numerals; anything else becomes decimal digits.
 */
package com.branovio.xuanji.features.divination.board

fun chineseNum(n: Int): String {
    val s = listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
    return if (n - 1 in s.indices) s[n - 1] else n.toString()
}
