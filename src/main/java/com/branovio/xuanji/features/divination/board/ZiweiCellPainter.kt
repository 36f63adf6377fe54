/*
 * Paints one cell of a twelve-palace Ziwei board, and the board's centre summary, onto a Compose
 * DrawScope using only the scope's size and density and a caller-supplied TextMeasurer.
 * drawPalaceCell lays down the background and frame first. For a non-null palace it then draws up
 * to five star columns along the top, and the da-xun, branch and palace-name badge along the
 * bottom. drawCenterSummary stacks its rows downward with a running y cursor. Both send all text
 * through drawCenteredText or drawTextAtTopLeft, which measure in SongtiBoardFont and skip empty
 * strings. The object keeps no state between calls.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText

import com.branovio.xuanji.core.design.MXTheme

/**
 * 紫微斗数十二宫的宣纸风格绘制：
 * - 星曜分列排布于宫格上部
 * - 亮度标签标在星名下方
 * - 四化标在亮度标签下方
 * - 宫名用徽章突出（命宫为朱砂底）
 * - 宫格底部以细线分割
 */
object ZiweiCellPainter {

    /**
     * 绘制一个完整宫位单元（12 宫之一）
     *
     * @param scope DrawScope
     * @param textMeasurer TextMeasurer
     * @param palace 该宫位数据，可能为 null（空宫）
     * @param isMain 是否为命宫（命宫有朱砂高亮）
     */
    fun drawPalaceCell(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        palace: ZiweiPalace?,
        isMain: Boolean,
    ) {
        // Font sizes are fractions of base, the shorter side, with pixel floors. For example, a
        // 120 by 150 px cell has base 120, so the star font is max(11.4, 15) = 15 px.
        with(scope) {
            val w = size.width
            val h = size.height
            val base = minOf(w, h) // 以短边为基准缩放比例
            // d turns dp amounts into pixels for paddings, while stroke widths such as 0.5f and 1f
            // are raw pixels.
            val d = density

            // ── 1. 底色（身宫微青，其他透明） ──
            if (palace?.isBodyPalace == true) {
                // The tint fills the whole cell and is drawn before everything else, so the frame
                // and text sit on top of it.
                drawRect(color = MXTheme.stoneBlue.copy(alpha = 0.04f), Offset.Zero, size)
            }

            // ── 2. 外框线 ──
            drawRect(
                color = if (palace?.isBodyPalace == true) MXTheme.stoneBlue.copy(alpha = 0.45f)
                else ZiweiBoardColors.paperBorder,
                topLeft = Offset.Zero,
                size = size,
                style = Stroke(
                    width = if (palace?.isBodyPalace == true) 1f else 0.5f,
                    pathEffect = if (palace?.isBodyPalace == true) PathEffect.dashPathEffect(floatArrayOf(3f, 2f), 0f) else null,
                ),
            )

            // 命宫淡红内框
            if (isMain) {
                // This traces the same rectangle as the outer frame and blends over it, so the
                // main palace's edge reads reddish whether or not it is also the body palace.
                drawRect(
                    color = MXTheme.cinnabar.copy(alpha = 0.50f),
                    topLeft = Offset(0f, 0f),
                    size = size,
                    style = Stroke(width = 1f),
                )
            }

            // 空宫直接返回
            if (palace == null) return

            // ── 3. 星曜分列排布 ──
            // 最多取 3 颗主星、2 颗辅星，不足 5 颗时以杂曜补足；为空时只显示占位符。
            val entryStars = buildList {
                // Inside buildList, size means the list's own size, not the DrawScope size. With 2
                // major stars and 1 minor star, size is 3, so 2 adjective stars are added.
                addAll(palace.majorStars.take(3))
                addAll(palace.minorStars.take(2))
                if (size < 5) {
                    addAll(palace.adjectiveStars.take(5 - size))
                }
            }
            // The floors keep star names at 15 px or more and brightness labels at 10 px or more
            // in small cells.
            val starFs = maxOf(base * 0.095f, 15f)
            val brightnessFs = maxOf(base * 0.065f, 10f)
            // With no stars, a faint dash marks the cell at 30% of its height.
            if (entryStars.isEmpty()) {
                drawCenteredText(
                    scope,
                    textMeasurer,
                    "—",
                    Offset(w / 2f, h * 0.30f),
                    starFs,
                    MXTheme.inkBlack.copy(alpha = 0.25f),
                )
            } else {
                val horizontalPadding = 3f * d
                // Columns share the width left after 3dp padding on each side. At w = 120 and d =
                // 2 with 5 stars, columnW is 21.6 and the first centre is at 16.8.
                val columnW = (w - horizontalPadding * 2f) / entryStars.size
                entryStars.forEachIndexed { index, star ->
                    val cx = horizontalPadding + index * columnW + columnW / 2f
                    // All names share one top line, and each name is centred 0.62 × starFs below
                    // it.
                    val textTop = h * 0.05f
                    drawCenteredText(
                        scope,
                        textMeasurer,
                        star.name,
                        Offset(cx, textTop + starFs * 0.62f),
                        starFs,
                        MXTheme.inkBlack.copy(alpha = if (star.isMajor) 0.86f else 0.66f),
                    )
                    // belowY starts just under the star name and moves down after the pill, so the
                    // mutagen sits under the pill when there is one and directly under the name
                    // when there is not.
                    var belowY = textTop + starFs * 1.24f
                    val brightnessLabel = ZiweiBoardColors.brightnessLabel(star.brightness)
                    // An empty label means that brightness has no text, so neither pill nor label
                    // is drawn.
                    if (brightnessLabel.isNotEmpty()) {
                        // Pill width is estimated from the character count. A one-character label
                        // at 10 px gives a pill 14.5 px wide and 15 px tall.
                        val pillW = brightnessLabel.length * brightnessFs * 1.15f + 3f
                        val pillH = brightnessFs * 1.5f
                        val pillColor = ZiweiBoardColors.brightnessBg(star.brightness)
                        drawRoundRect(
                            color = pillColor,
                            topLeft = Offset(cx - pillW / 2f, belowY),
                            size = Size(pillW, pillH),
                            cornerRadius = CornerRadius(2f, 2f),
                        )
                        drawCenteredText(
                            scope,
                            textMeasurer,
                            brightnessLabel,
                            Offset(cx, belowY + pillH / 2f),
                            brightnessFs,
                            ZiweiBoardColors.brightnessColor(star.brightness),
                        )
                        belowY += pillH + 2f
                    }
                    // A null or empty mutagen draws nothing. Otherwise it is centred 0.7 ×
                    // brightnessFs below belowY.
                    star.mutagen?.takeIf { it.isNotEmpty() }?.let { mg ->
                        drawCenteredText(
                            scope,
                            textMeasurer,
                            mg,
                            Offset(cx, belowY + brightnessFs * 0.70f),
                            brightnessFs,
                            ZiweiBoardColors.sihuaColor(mg),
                        )
                    }
                }
            }

            // ── 4. 底部：大限、宫支与宫名 ──
            // 分隔线
            val divY = h - base * 0.22f
            // The divider sits 22% of base above the bottom edge and separates the star area from
            // the bottom row.
            drawLine(
                color = ZiweiBoardColors.paperDivider,
                start = Offset(0f, divY),
                end = Offset(w, divY),
                strokeWidth = 0.5f,
            )

            val branchFs = maxOf(base * 0.090f, 13f)
            val gongFs = maxOf(base * 0.105f, 15f)
            val daxunFs = maxOf(base * 0.070f, 10f)
            // bottomY is the reference line for the whole bottom row, 5% of base above the cell's
            // bottom.
            val bottomY = h - base * 0.05f

            // Da-xun goes one daxunFs above the branch, whose top is 1.1 × branchFs above bottomY,
            // so the two rows stack without overlapping.
            palace.daXun?.takeIf { it.isNotEmpty() }?.let { daXun ->
                drawTextAtTopLeft(scope, textMeasurer, daXun, Offset(d * 5f, bottomY - branchFs * 1.1f - daxunFs), daxunFs, MXTheme.inkBlack.copy(alpha = 0.45f))
            }
            // The branch shares the 5dp left inset with da-xun, so the two rows left-align.
            drawTextAtTopLeft(
                scope, textMeasurer, palace.branch,
                Offset(d * 5f, bottomY - branchFs * 1.1f),
                branchFs, MXTheme.inkBlack.copy(alpha = 0.65f),
            )

            val gongText = if (palace.gridKey != "命宫") palace.gridKey else "命宫"
            // Badge width is the estimated text width plus 4dp padding on each side. Two CJK
            // characters at 15 px with d = 2 give 30 + 16 = 46.
            val boxW = measureTextWidth(gongText, gongFs) + d * 4f * 2f
            // The badge is right-aligned 5dp from the edge and runs from 1.7 × branchFs above
            // bottomY to 0.45 × gongFs below it.
            val boxRect = Rect(
                left = w - boxW - d * 5f,
                top = bottomY - branchFs * 1.7f,
                right = w - d * 5f,
                bottom = bottomY + gongFs * 0.45f,
            )

            // Only the main palace gets the filled cinnabar badge, which is why its text switches
            // to white. Other palaces show plain ink text.
            if (isMain) {
                drawRoundRect(
                    color = MXTheme.cinnabar,
                    topLeft = boxRect.topLeft,
                    size = boxRect.size,
                    cornerRadius = CornerRadius(3f, 3f),
                )
            }
            drawCenteredText(
                scope,
                textMeasurer,
                gongText,
                Offset((boxRect.left + boxRect.right) / 2f, (boxRect.top + boxRect.bottom) / 2f),
                gongFs,
                if (isMain) Color.White else MXTheme.inkBlack,
            )
        }
    }

    // ═════════════════════════════════════════════════════════
    // 中宫概要（命主身主、八字、四化等）
    // ═════════════════════════════════════════════════════════

    /** 绘制中宫概要信息 */
    fun drawCenterSummary(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        data: ZiweiChartData,
    ) {
        // Each row's font is a fraction of the height clamped to a range. The y cursor then
        // advances by a multiple of that row's font. At h = 300 the title is 31.5 px, the labels
        // 21 px and the star names 36 px.
        with(scope) {
            val w = size.width
            val h = size.height

            val cx = w / 2f
            // half equals cx. Left-column items centre at w/4 and right-column items at 3w/4.
            val half = w / 2f
            var y = h * 0.05f

            // 标题
            val titleFs = (h * 0.105f).coerceIn(17f, 34f)
            drawCenteredText(scope, textMeasurer, "命盘概要", Offset(cx, y), titleFs, MXTheme.inkBlack.copy(alpha = 0.45f))
            y += titleFs * 1.15f

            // 两列：命主 / 身主
            val labelFs = (h * 0.070f).coerceIn(11f, 22f)
            drawCenteredText(scope, textMeasurer, "命主", Offset(half * 0.5f, y), labelFs, MXTheme.textMuted.copy(alpha = 0.8f))
            drawCenteredText(scope, textMeasurer, "身主", Offset(w - half * 0.5f, y), labelFs, MXTheme.textMuted.copy(alpha = 0.8f))
            y += labelFs * 1.2f

            // Empty master names show a dash instead of being skipped, so both columns keep the
            // same rows.
            val ms = data.soulMaster.ifEmpty { "—" }
            val bs = data.bodyMaster.ifEmpty { "—" }
            val starFs = (h * 0.120f).coerceIn(19f, 38f)
            drawCenteredText(scope, textMeasurer, ms, Offset(half * 0.5f, y), starFs, MXTheme.cinnabar.copy(alpha = 0.9f))
            drawCenteredText(scope, textMeasurer, bs, Offset(w - half * 0.5f, y), starFs, Color(0xFF406680).copy(alpha = 0.9f))
            y += starFs * 1.10f

            // 命宫 / 身宫
            val gongFs = (h * 0.065f).coerceIn(10f, 20f)
            drawCenteredText(scope, textMeasurer, data.mingGong.ifEmpty { "—" }, Offset(half * 0.5f, y), gongFs, MXTheme.textHint.copy(alpha = 0.8f))
            drawCenteredText(scope, textMeasurer, data.shenGong.ifEmpty { "—" }, Offset(w - half * 0.5f, y), gongFs, MXTheme.textHint.copy(alpha = 0.8f))

            // 分隔线
            drawLine(
                color = ZiweiBoardColors.paperDivider,
                start = Offset(half, h * 0.18f), end = Offset(half, y + gongFs * 0.6f),
                strokeWidth = 0.5f,
            )
            // The vertical divider above runs at mid-width from 18% of the height to just below
            // the palace row, splitting the two columns.
            y += gongFs * 1.6f

            // 八字（如果有）
            val bazi = data.bazi.split(" ").filter { it.isNotEmpty() }
            // Splitting on single spaces and dropping empty pieces keeps repeated spaces from
            // adding blank pillars. An empty bazi string skips the row and does not advance y.
            if (bazi.isNotEmpty()) {
                // Pillars are spaced evenly. Four pillars at w = 400 centre at 80, 160, 240 and
                // 320.
                bazi.forEachIndexed { i, pillar ->
                    val px = (i + 1f) / (bazi.size + 1f) * w
                    drawCenteredText(scope, textMeasurer, pillar, Offset(px, y), gongFs * 1.15f, MXTheme.inkBlack.copy(alpha = 0.75f))
                }
                y += gongFs * 1.8f
            }

            // 生肖
            if (data.zodiac.isNotEmpty()) {
                drawCenteredText(scope, textMeasurer, "生肖·${data.zodiac}", Offset(cx, y), gongFs,
                    Color(0xFF8B7355).copy(alpha = 0.75f))
                y += gongFs * 1.6f
            }

            // 四化
            if (data.sihua.isNotEmpty()) {
                val badgeW = gongFs * 3.2f
                val gap = gongFs * 0.5f
                // The start is chosen so the row of badges, each badgeW + gap wide, is centred. At
                // gongFs 10 with 4 entries, x starts at cx − 74 + 5.
                var x = cx - data.sihua.size * (badgeW + gap) / 2f + gap
                data.sihua.forEach { sh ->
                    val label = ZiweiBoardColors.sihuaIcon(sh.mutagen)
                    val color = ZiweiBoardColors.sihuaColor(sh.mutagen).copy(alpha = 0.85f)
                    // The icon is centred 0.5 × gongFs into the badge and the star name 1.9 ×
                    // gongFs in.
                    drawCenteredText(scope, textMeasurer, label, Offset(x + gongFs * 0.5f, y), gongFs, color)
                    drawCenteredText(scope, textMeasurer, sh.star, Offset(x + gongFs * 1.9f, y), gongFs, color)
                    x += badgeW + gap
                }
                y += gongFs * 1.7f
            }

            // 主辅杂统计
            val stats = listOf(
                "${data.totalMajors}主" to MXTheme.cinnabar.copy(alpha = 0.8f),
                "${data.totalMinors}辅" to Color(0xFF8B7355).copy(alpha = 0.8f),
                "${data.totalAdjectives}杂" to Color(0xFF6B8A4A).copy(alpha = 0.8f),
            )
            // The three stats take fixed slots of 2.6 × gongFs, and x starts at the centre of the
            // first slot.
            val statsTotalW = gongFs * 2.6f * stats.size
            var x = (w - statsTotalW) / 2f + gongFs * 1.3f
            stats.forEach { (text, color) ->
                drawCenteredText(scope, textMeasurer, text, Offset(x, y), gongFs, color)
                x += gongFs * 2.6f
            }

            // 五行局
            if (data.fiveElementsClass.isNotEmpty()) {
                // x is now one slot past the last stat, so the five-elements class is drawn to its
                // right on the same row. At w = 300 and gongFs 13, x ends at 217.6 and the text
                // centres at 237.9.
                drawCenteredText(scope, textMeasurer, data.fiveElementsClass, Offset(x + gongFs * 2.6f * 0.6f, y), gongFs,
                    MXTheme.textHint.copy(alpha = 0.9f))
            }
        }
    }

    // ═════════════════════════════════════════════════════════
    // 工具函数
    // ═════════════════════════════════════════════════════════

    /** 居中绘制文字（以指定点为中心） */
    internal fun drawCenteredText(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        text: String,
        center: Offset,
        fontSizePx: Float,
        color: Color,
    ) {
        // Empty text returns before measuring, so callers may pass empty values freely.
        if (text.isEmpty()) return
        // The pixel size is converted to sp through the scope's density, so the text renders at
        // the requested pixel size.
        val layout = textMeasurer.measure(
            AnnotatedString(text),
            TextStyle(
                color = color,
                fontSize = with(scope) { fontSizePx.toSp() },
                fontFamily = SongtiBoardFont,
            ),
        )
        // Shifting by half the measured layout size puts the text's centre on center, vertically
        // as well as horizontally.
        scope.drawText(
            layout,
            topLeft = Offset(
                center.x - layout.size.width / 2f,
                center.y - layout.size.height / 2f,
            ),
        )
    }

    /** 以给定左上角绘制文字 */
    internal fun drawTextAtTopLeft(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        text: String,
        topLeft: Offset,
        fontSizePx: Float,
        color: Color,
    ) {
        if (text.isEmpty()) return
        val layout = textMeasurer.measure(
            AnnotatedString(text),
            TextStyle(
                color = color,
                fontSize = with(scope) { fontSizePx.toSp() },
                fontFamily = SongtiBoardFont,
            ),
        )
        // Unlike drawCenteredText, the layout's own top-left is placed at the given point with no
        // centring.
        scope.drawText(layout, topLeft = topLeft)
    }

    /** 粗略估算文字宽度（CJK 字符按整字宽，其余按 0.55 倍） */
    internal fun measureTextWidth(text: String, fontSizePx: Float): Float {
        var width = 0f
        for (ch in text) {
            // Characters at or above 0x2E80 count as full width. "命宫" at 15 px estimates 30, and
            // "A1" estimates 16.5.
            width += if (ch.code >= 0x2E80) fontSizePx else fontSizePx * 0.55f
        }
        return width
    }
}
