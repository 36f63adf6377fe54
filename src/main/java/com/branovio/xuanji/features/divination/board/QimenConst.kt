/*
 * Maps each of the nine palace numbers to a direction label and a row and column on a 3x3 grid,
 * listed row by row from the top-left.
 */
package com.branovio.xuanji.features.divination.board

object QimenConst {

    /** 九宫显示顺序：东南(4) 南(9) 西南(2) / 东(3) 中(5) 西(7) / 东北(8) 北(1) 西北(6) */
    val palaceOrder: List<QimenGridItem> = listOf(
        QimenGridItem(4, "东南", "4", 0, 0), QimenGridItem(9, "南", "9", 0, 1), QimenGridItem(2, "西南", "2", 0, 2),
        QimenGridItem(3, "东", "3", 1, 0), QimenGridItem(5, "", "5", 1, 1), QimenGridItem(7, "西", "7", 1, 2),
        QimenGridItem(8, "东北", "8", 2, 0), QimenGridItem(1, "北", "1", 2, 1), QimenGridItem(6, "西北", "6", 2, 2),
    )
}
