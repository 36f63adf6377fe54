/*
 * Assigns each of the twelve palace names a fixed cell on a 4×4 grid, filling only the outer ring.
 */
package com.branovio.xuanji.features.divination.board

/**
 * 紫微 4×4 格局：12 宫按宫名排在外圈，中央 2×2（row,col ∈ {1,2}）空出。
 */
object ZiweiGridLayout {

    data class Item(val name: String, val row: Int, val col: Int)

    /**
     * Listed row by row, so 命宫 lands at the bottom-right cell (3,3).
     */
    val layout =
        listOf(
            Item("迁移", 0, 0), Item("疾厄", 0, 1), Item("财帛", 0, 2), Item("子女", 0, 3),
            Item("交友", 1, 0), Item("夫妻", 1, 3),
            Item("官禄", 2, 0), Item("兄弟", 2, 3),
            Item("田宅", 3, 0), Item("福德", 3, 1), Item("父母", 3, 2), Item("命宫", 3, 3),
        )
}
