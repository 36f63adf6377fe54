/*
 * Paints a square Liuren disc: the twelve edge cells of a 4x4 grid each show an earth branch with
 * its heaven-plate value and general, and the central 2x2 block shows a title and date details.
 * Values come from the payload through BoardJson, and text goes through
 * ZiweiCellPainter.drawCenteredText. Cells are drawn first, then the centre block, then the outer
 * frame on top.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

/**
 * 六壬天地盤：外圈地支网格 + 中央天地盤信息。
 */
object LiurenDiscPainter {
    /**
     * Cell geometry follows the scope's size, so a non-square canvas yields non-square cells,
     * while the centre text offsets scale with density only.
     */
    fun drawSquareDisc(scope: DrawScope, textMeasurer: TextMeasurer, payload: FlexValue) = with(scope) {
        val w = size.width
        val h = size.height
        // A 400x320 canvas gives 100x80 cells.
        val colW = w / 4f
        val rowH = h / 4f

        // Both maps are looked up by the branch strings of the layout grid.
        val heavenPlate = BoardJson.dict(payload, "地转天盘")
        val generals = BoardJson.dict(payload, "地转天将")

        for (r in 0..3) {
            for (c in 0..3) {
                val branch = LiurenLayout.squareEarthBranchRows[r][c]
                // 中间四格留给中央信息区
                if (branch.isEmpty()) continue
                // With 100x80 cells, row 3, column 2 starts at (200, 240).
                val x = c * colW
                val y = r * rowH
                drawRect(
                    MXTheme.paperCream.copy(alpha = 0.58f),
                    Offset(x, y),
                    Size(colW, rowH),
                )
                drawRect(
                    MXTheme.inkBlack.copy(alpha = 0.5f),
                    Offset(x, y),
                    Size(colW, rowH),
                    style = Stroke(width = density * 0.7f),
                )
                // Empty results from these lookups count as no value.
                val liuShen = BoardJson.str(generals, branch)
                val tianPan = BoardJson.str(heavenPlate, branch)
                val cx = x + colW / 2f
                if (liuShen.isNotEmpty()) {
                    // Font size floors at 9, so a 100-wide cell gets 13 and a 50-wide cell gets 9
                    // instead of 6.5.
                    ZiweiCellPainter.drawCenteredText(scope, textMeasurer, liuShen, Offset(cx, y + rowH * 0.16f), maxOf(9f, colW * 0.13f), MXTheme.cinnabar)
                }
                // When the heaven-plate value is empty, the cell's own branch is shown so the
                // middle label is never blank.
                ZiweiCellPainter.drawCenteredText(
                    scope,
                    textMeasurer,
                    tianPan.ifEmpty { branch },
                    Offset(cx, y + rowH * 0.48f),
                    maxOf(20f, colW * 0.34f),
                    MXTheme.inkBlack,
                )
                ZiweiCellPainter.drawCenteredText(
                    scope,
                    textMeasurer,
                    branch,
                    Offset(cx, y + rowH * 0.84f),
                    maxOf(9f, colW * 0.13f),
                    MXTheme.stoneBlue,
                )
            }
        }

        // Covers exactly the four skipped centre cells, from (colW, rowH) across two cells each
        // way.
        drawRect(
            MXTheme.paperCream.copy(alpha = 0.7f),
            Offset(colW, rowH),
            Size(colW * 2f, rowH * 2f),
        )
        drawRect(
            MXTheme.inkBlack.copy(alpha = 0.5f),
            Offset(colW, rowH),
            Size(colW * 2f, rowH * 2f),
            style = Stroke(width = density * 0.7f),
        )
        val mid = Offset(w / 2f, h / 2f)
        // Centre lines sit at -29, -8, +13 and +32 density units from the middle; an empty line is
        // skipped and leaves a gap rather than shifting the rest.
        ZiweiCellPainter.drawCenteredText(
            scope,
            textMeasurer,
            "天地盘",
            Offset(mid.x, mid.y - 29f * density),
            14f * density,
            MXTheme.inkBlack,
        )
        // Two non-empty parts give "A · B", one gives that part alone, and none gives an empty
        // string, so no line is drawn.
        val solarTerm = listOf(BoardJson.str(payload, "节气"), BoardJson.str(payload, "农历月"))
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        if (solarTerm.isNotEmpty()) {
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                solarTerm,
                Offset(mid.x, mid.y - 8f * density),
                9f * density,
                MXTheme.inkBlack.copy(alpha = 0.7f),
            )
        }
        val dayHour = BoardJson.str(payload, "日时干支")
        if (dayHour.isNotEmpty()) {
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                dayHour,
                Offset(mid.x, mid.y + 13f * density),
                9f * density,
                MXTheme.cinnabar,
            )
        }
        val dayHorse = BoardJson.str(payload, "日马")
        if (dayHorse.isNotEmpty()) {
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                "日马 $dayHorse",
                Offset(mid.x, mid.y + 32f * density),
                8f * density,
                MXTheme.stoneBlue,
            )
        }

        // Drawn last so the thicker frame covers the thin outer cell borders.
        drawRect(
            MXTheme.inkBlack.copy(alpha = 0.74f),
            Offset.Zero,
            size,
            style = Stroke(width = density * 1.1f),
        )
    }
}
