/*
 * Draws one palace cell of a nine-palace board onto a Compose DrawScope, reading fields from
 * FlexValue data through BoardJson and rendering text through ZiweiCellPainter helpers. drawCell
 * always draws the border and then the top-left direction label. After that it takes one of three
 * paths: the center cell goes to drawCenter, a missing palace gets a placeholder dash, and any
 * other palace gets its stems, star, door and deity laid out. All sizes scale with the cell width,
 * and doorTone supplies the door coloring for both the cells and the center summary.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

/** 奇门九宫单格绘制（宫位淡数字 / 地盘干圆标 / 星·门·神 / 天盘干 / 中宫值符·值使概览 / 门吉凶着色） */
object QimenCellPainter {

    /**
     * Matching is by substring, so a door such as 开门 matches 开, and the keys list both simplified
     * and traditional forms.
     */
    private val favorableDoorKeys = listOf("生", "开", "開", "休")
    private val adverseDoorKeys = listOf("伤", "傷", "死", "惊", "驚")

    /**
     * Favorable keys are checked first, so a string hitting both lists gets stoneBlue. A string
     * hitting neither, such as 景门, falls to textPrimary.
     */
    fun doorTone(door: String): Color = when {
        favorableDoorKeys.any { door.contains(it) } -> MXTheme.stoneBlue
        adverseDoorKeys.any { door.contains(it) } -> MXTheme.cinnabar
        else -> MXTheme.textPrimary
    }

    /**
     * 单格：细边框、左上方位数字、右上地盘干圆标、左侧星/门/神、右侧天盘干；
     * 中宫绘概览，无宫位数据时画占位横线。
     */
    fun drawCell(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        location: String,
        num: String,
        palace: FlexValue?,
        isCenter: Boolean,
        payload: FlexValue,
    ) {
        val w = scope.size.width
        val h = scope.size.height

        // With no explicit size the rect spans the whole scope, giving a faint hairline border.
        scope.drawRect(
            color = MXTheme.inkCharcoal.copy(alpha = 0.18f),
            style = Stroke(width = 0.5f),
        )

        // 方位 + 宫数（左上）
        if (location.isNotEmpty()) {
            // Text size and vertical offset both use w*0.055f, so at w=100 the label is 5.5 units
            // high and placed at (5, 9.5).
            ZiweiCellPainter.drawTextAtTopLeft(
                scope,
                textMeasurer,
                location + num,
                Offset(5f, 4f + w * 0.055f),
                w * 0.055f,
                MXTheme.inkBlack.copy(alpha = 0.25f),
            )
        }

        // Only the border and label come before this return, so the center cell never reads
        // palace.
        if (isCenter) {
            drawCenter(scope, textMeasurer, payload, w)
            return
        }
        if (palace == null) {
            ZiweiCellPainter.drawCenteredText(
                scope, textMeasurer, "—", Offset(w / 2, h / 2), w * 0.09f,
                MXTheme.inkBlack.copy(alpha = 0.25f),
            )
            return
        }

        // 右上 地盘干（描边圆 + 半透明底）
        val earth = BoardJson.str(palace, "earth_stem")
        if (earth.isNotEmpty()) {
            // The circle hugs the top-right corner. At w=100 this gives r=11, a center at (85, 17)
            // and a text size of about 9.
            val r = w * 0.11f
            val cx = w - r - 4f
            val cy = 6f + r
            scope.drawCircle(
                Color(0xFF406680).copy(alpha = 0.3f), r, Offset(cx, cy),
                style = Stroke(width = 0.5f),
            )
            scope.drawCircle(MXTheme.paperCream.copy(alpha = 0.46f), r, Offset(cx, cy))
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                earth,
                Offset(cx, cy),
                r * 0.82f,
                Color(0xFF8B7355),
            )
        }

        // Full names win, and the short keys are read only when the full key yields an empty
        // string.
        val star = BoardJson.str(palace, "star_full").ifEmpty { BoardJson.str(palace, "star") }
        val door = BoardJson.str(palace, "door")
        val god = BoardJson.str(palace, "deity").ifEmpty { BoardJson.str(palace, "god") }
        val heaven = BoardJson.str(palace, "heaven_stem")

        val bodyFont = w * 0.13f
        val smallFont = w * 0.105f
        val leftCx = w * 0.3f
        // y is the running position for the left column and advances only for items that are
        // drawn, so a missing star lifts the door and deity up.
        var y = h * 0.42f

        // 星（辅/心/芮 着暖色）
        if (star.isNotEmpty()) {
            val starTone =
                if (listOf("辅", "心", "芮").any { star.contains(it) }) Color(0xFFA74D3C) else MXTheme.inkBlack.copy(alpha = 0.8f)
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                star.ifEmpty { "—" },
                Offset(leftCx, y),
                bodyFont,
                starTone,
            )
            // At w=h=100 (bodyFont 13), the star sits at y=42, the door at 56.95 and the deity at
            // 71.51 after the 1.12 step.
            y += bodyFont * 1.15f
        }
        // 门
        if (door.isNotEmpty()) {
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                door.ifEmpty { "—" },
                Offset(leftCx, y),
                bodyFont,
                doorTone(door),
            )
            y += bodyFont * 1.12f
        }
        // 神
        if (god.isNotEmpty()) {
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                god.ifEmpty { "—" },
                Offset(leftCx, y),
                smallFont,
                MXTheme.inkBlack.copy(alpha = 0.65f),
            )
        }

        // 右侧 天盘干
        if (heaven.isNotEmpty()) {
            // The heaven stem is placed at 84% of the width and 62% of the height, independent of
            // the left column's y.
            ZiweiCellPainter.drawCenteredText(
                scope,
                textMeasurer,
                heaven,
                Offset(w - w * 0.16f, h * 0.62f),
                bodyFont,
                MXTheme.inkBlack.copy(alpha = 0.8f),
            )
        }
    }

    /**
     * Lays out the center summary top-down using only cellW, so vertical positions also scale with
     * the width.
     */
    private fun drawCenter(scope: DrawScope, textMeasurer: TextMeasurer, payload: FlexValue, cellW: Float) {
        // Missing star or door values show 未载 instead of a blank.
        val zhifuZhishi = BoardJson.dict(payload, "zhifu_zhishi")
        val zhifu = BoardJson.str(zhifuZhishi, "zhifu_star").ifEmpty { "未载" }
        val zhishi = BoardJson.str(zhifuZhishi, "zhishi_door").ifEmpty { "未载" }
        val labelFont = cellW * 0.074f
        val titleFont = cellW * 0.095f

        var lineY = cellW * 0.2f
        ZiweiCellPainter.drawTextAtTopLeft(
            scope, textMeasurer, "局势概览",
            Offset(cellW * 0.08f, lineY),
            titleFont, MXTheme.textSecondary.copy(alpha = 0.8f),
        )
        lineY += titleFont * 1.5f

        // 一行：标签 + 紧随其后的值，随后下移一行
        fun centerRow(label: String, value: String, valueColor: Color) {
            ZiweiCellPainter.drawTextAtTopLeft(
                scope, textMeasurer, label, Offset(cellW * 0.08f, lineY),
                labelFont, MXTheme.textMuted,
            )
            // The value starts after an estimated label width. For 值符 at cellW=100, labelFont is
            // 7.4 and x is 8 + 2*7.4*1.05 + 4 = 27.54.
            ZiweiCellPainter.drawTextAtTopLeft(
                scope, textMeasurer, value,
                Offset(cellW * 0.08f + label.length * labelFont * 1.05f + 4f, lineY),
                labelFont, valueColor,
            )
            // centerRow captures lineY, so each call pushes the next row down by 1.45 label
            // heights.
            lineY += labelFont * 1.45f
        }

        centerRow("值符", zhifu, MXTheme.cinnabar)
        // The duty door takes its tone from doorTone, so the 未载 fallback shows in textPrimary.
        centerRow("值使", zhishi, doorTone(zhishi))
        // This row is fixed text and is not read from payload.
        centerRow("三吉门", "开 · 休 · 生", MXTheme.stoneBlue)

        ZiweiCellPainter.drawTextAtTopLeft(
            scope, textMeasurer, "轻点查看全局 ›",
            Offset(cellW * 0.08f, lineY + 2f),
            labelFont * 0.85f, MXTheme.textMuted,
        )
    }
}
