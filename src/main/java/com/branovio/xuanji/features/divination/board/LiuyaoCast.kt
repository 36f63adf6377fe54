/*
 * Casts one line from three coin values, classifying sums 6 to 9 as yang or moving.
 */
package com.branovio.xuanji.features.divination.board

import kotlin.random.Random

/** 六爻铜钱起卦。 */
object LiuyaoCast {
    val yaoLabels: List<String> = listOf("初爻", "二爻", "三爻", "四爻", "五爻", "上爻")

    fun tossYao(): Int {
        var sum = 0
        // Each coin adds 2 or 3, so 3+3+2 gives 8, a still yin line.
        repeat(3) { sum += listOf(2, 3).random(Random) }
        return sum
    }

    fun isYang(value: Int): Boolean = value == 7 || value == 9
    fun isMoving(value: Int): Boolean = value == 6 || value == 9

    fun label(value: Int): String = when (value) {
        6 -> "老阴 6"
        7 -> "少阳 7"
        8 -> "少阴 8"
        9 -> "老阳 9"
        else -> "—"
    }
}
