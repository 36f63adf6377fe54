/*
 * Holds one board slot: palace number, direction label, shown number, grid row and column.
 */
package com.branovio.xuanji.features.divination.board

data class QimenGridItem(val no: Int, val location: String, val num: String, val row: Int, val col: Int)
