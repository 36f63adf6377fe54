/*
 * Places the twelve branches clockwise around the grid's edge; empty strings mark centre cells.
 */
package com.branovio.xuanji.features.divination.board

/**
 * 六壬天地盘四列地支，空串为中央信息区。
 */
object LiurenLayout {
    val squareEarthBranchRows: List<List<String>> = listOf(
        listOf("辰", "巳", "午", "未"),
        listOf("卯", "", "", "申"),
        listOf("寅", "", "", "酉"),
        listOf("丑", "子", "亥", "戌"),
    )
}
