/*
 * Paints a Taiyi divination disc onto a Compose DrawScope from a FlexValue payload. draw calls the
 * layer painters in a fixed order, and each one places its parts from the canvas centre and a
 * single scale factor (shorter side ÷ 220). Every radius is therefore written in base units and
 * converted through polarPoint or pointAt. Fixed text such as branches, corners, palace names and
 * trigrams comes from TaiyiLayout. Doors, the Taiyi palace, the four generals and the three
 * markers are read as strings from the payload through BoardJson, and an empty or unmatched value
 * drops the related text or replaces it with a dash. All text is centred by
 * ZiweiCellPainter.drawCenteredText, with font sizes multiplied by fontScalePx.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 太乙盘绘制：以 220×220 为基准视口，按实际画布等比缩放，圆心为画布中点。
 *
 * 分层（径向距中心，基准单位，已按实际画布等比换算）：
 *  - 12 地支  r=104（外圈）
 *  - 4 隅支   r=104 + 四隅角度
 *  - 宫名 + 八门 r=80
 *  - 八卦象   r=51.5
 *  - 四将     r=25.84（同角锚点各自切向散开）
 *  - 中心圆盘 r=29.64
 *  - 文/始/目 标记 r=100.5 起外推
 *
 * 所有字号按画布等比缩放 = 基准像素 × min(scale, 1.22×density)。
 */
object TaiyiDiscPainter {
    /**
     * Reference viewport side; the radius constants below are in these units, e.g. R_PALACE 95 on
     * a canvas whose shorter side is 440 px becomes 190 px.
     */
    private const val BASE = 220f
    private const val R_TRIGRAM = 65f
    private const val R_PALACE = 95f
    private const val R_INNER = 38f

    /**
     * Reads the payload only and keeps no state between calls, so each call redraws the whole disc
     * from the payload.
     */
    fun draw(scope: DrawScope, textMeasurer: TextMeasurer, payload: FlexValue) {
        // Later calls paint over earlier ones, so changing this order changes which layer shows
        // where they overlap: the opaque centre disc goes before the generals, whose labels sit on it.
        scope.drawRingsAndRadials()
        scope.drawBranches(textMeasurer)
        scope.drawCorners(textMeasurer)
        scope.drawPalacesAndDoors(textMeasurer, payload)
        scope.drawTrigrams(textMeasurer)
        scope.drawCenterTaiji()
        scope.drawGenerals(textMeasurer, payload)
        scope.drawMarkers(textMeasurer, payload)
    }

    // ========== 基础坐标 ==========

    private fun DrawScope.centerOf(): Offset = Offset(size.width / 2f, size.height / 2f)

    /**
     * Uses the shorter side so that a base radius of 110 fits inside the canvas; e.g. 600×440 px
     * gives 2.0.
     */
    private fun DrawScope.scaleFactor(): Float =
        min(size.width, size.height) / BASE

    /**
     * Caps text growth: at density 2.5 the cap is 3.05, so on a canvas with scale 4 a 12-unit
     * label is drawn at 36.6 px instead of 48.
     */
    private fun DrawScope.fontScalePx(): Float = min(scaleFactor(), density * 1.22f)

    private fun DrawScope.polarPoint(angleDeg: Double, radiusBase: Float): Offset {
        val s = scaleFactor()
        return pointAt(angleDeg, radiusBase * s)
    }

    /**
     * Angles are degrees from the positive x axis; because screen y grows downward, positive
     * angles turn clockwise and −90° points straight up.
     */
    private fun DrawScope.pointAt(angleDeg: Double, radiusPx: Float): Offset {
        val c = centerOf()
        val rad = Math.toRadians(angleDeg)
        return Offset(c.x + (cos(rad) * radiusPx).toFloat(), c.y + (sin(rad) * radiusPx).toFloat())
    }

    // ========== 底环 ==========

    private fun DrawScope.drawRingsAndRadials() {
        val c = centerOf()
        val s = scaleFactor()
        // r=38 内盘 / r=65 八卦带 / r=95 八宫带
        for (rBase in listOf(R_INNER, R_TRIGRAM, R_PALACE)) {
            // The palace ring is the outer boundary and gets a darker, wider stroke; stroke widths
            // follow density, not canvas scale, so lines stay thin on large discs.
            val a = if (rBase == R_PALACE) 0.7f else 0.28f
            val sw = if (rBase == R_PALACE) 1.2f else 0.5f
            drawCircle(
                color = MXTheme.inkBlack.copy(alpha = a),
                radius = rBase * s,
                center = c,
                style = Stroke(width = sw * density),
            )
        }
        // 8 条径向分隔线 r=38→r=95，每 45° 一条，偏置 22°
        for (i in 0 until 8) {
            // Gives 22°, 67°, … 337°; each spoke spans only the band from the inner disc to the
            // palace ring.
            val angle = (i * 45 + 22).toDouble()
            val p1 = pointAt(angle, R_INNER * s)
            val p2 = pointAt(angle, R_PALACE * s)
            drawLine(
                color = MXTheme.inkMedium.copy(alpha = 0.18f),
                start = p1,
                end = p2,
                strokeWidth = 0.5f * density,
            )
        }
    }

    // ========== 地支 ==========

    private fun DrawScope.drawBranches(tm: TextMeasurer) {
        val fontScale = fontScalePx()
        // Same radius as the corner labels, so branches and corners share one outer ring.
        val r = 104f
        TaiyiLayout.branches.forEachIndexed { i, s ->
            val d = -90.0 + i * 30
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                s,
                polarPoint(d, r),
                12f * fontScale,
                MXTheme.inkBlack.copy(alpha = 0.82f),
            )
        }
    }

    private fun DrawScope.drawCorners(tm: TextMeasurer) {
        val fontScale = fontScalePx()
        // cornerAngles is read with the same index as corners, so the two lists must stay aligned,
        // with cornerAngles at least as long.
        TaiyiLayout.corners.forEachIndexed { i, s ->
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                s,
                polarPoint(TaiyiLayout.cornerAngles[i], 104f),
                11f * fontScale,
                Color(0xFFB8953A),
            )
        }
    }

    // ========== 宫名 + 八门 ==========

    private fun DrawScope.drawPalacesAndDoors(tm: TextMeasurer, payload: FlexValue) {
        val s = scaleFactor()
        val doors = TaiyiLayout.doorDistribution(payload)
        // Name and door are stacked 6.5 font units above and below this midpoint of the palace
        // band.
        val midR = (R_PALACE + R_TRIGRAM) / 2f   // 80，宫名 + 门同组
        val fontScale = fontScalePx()
        val taiyiPalaceKey = taiyiPalaceKeyOf(payload)
        // 跳过 key "5"，不画宫名/八门。
        for ((key, name) in TaiyiLayout.palaceNames.filterKeys { it != "5" }) {
            // A palace without an angle is skipped silently.
            val ang = TaiyiLayout.palaceAngles[key] ?: continue
            val isTaiyi = key == taiyiPalaceKey
            // doorDistribution uses the same palace keys; an empty string means no door, and only
            // the name is drawn.
            val door = BoardJson.str(doors, key)
            val c = pointAt(ang, midR * s)
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                name,
                Offset(c.x, c.y - fontScale * 6.5f),
                10f * fontScale,
                if (isTaiyi) MXTheme.cinnabar else MXTheme.inkBlack.copy(alpha = 0.82f),
            )
            if (door.isNotEmpty()) {
                ZiweiCellPainter.drawCenteredText(
                    this,
                    tm,
                    door,
                    Offset(c.x, c.y + fontScale * 6.5f),
                    11f * fontScale,
                    if (isTaiyi) MXTheme.cinnabar else MXTheme.inkBlack.copy(alpha = 0.7f),
                )
            }
        }
    }

    /** 解析太乙所在宫位键：原始键、宫名反查、宫名前后缀容错；失配返回 null。 */
    private fun taiyiPalaceKeyOf(payload: FlexValue): String? {
        // The key returned may be one this painter filters out or has no angle for; in that case
        // no palace name turns cinnabar.
        val raw = BoardJson.str(payload, "taiyi_palace")
        if (raw.isEmpty()) return null
        // 优先：原始即是 key
        if (TaiyiLayout.palaceNames.containsKey(raw)) return raw
        // 名字反查
        val keyByName = TaiyiLayout.palaceNames.entries.firstOrNull { it.value == raw }?.key
        if (keyByName != null) return keyByName
        // 容错：宫名以 raw 开头或结尾
        for (key in TaiyiLayout.palaceAngles.keys) {
            val n = TaiyiLayout.palaceNames[key] ?: continue
            if (n == raw || n.endsWith(raw) || n.startsWith(raw)) return key
        }
        return null
    }

    // ========== 八卦 ==========

    private fun DrawScope.drawTrigrams(tm: TextMeasurer) {
        val s = scaleFactor()
        val fontScale = fontScalePx()
        // 八卦带与内盘的中点 51.5
        val r = (R_TRIGRAM + R_INNER) / 2f
        TaiyiLayout.trigrams.forEach { (sym, name, angle) ->
            val c = pointAt(angle, r * s)
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                sym,
                Offset(c.x, c.y - fontScale * 7.5f),
                17f * fontScale,
                MXTheme.inkBlack.copy(alpha = 0.8f),
            )
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                name,
                Offset(c.x, c.y + fontScale * 7.5f),
                8f * fontScale,
                MXTheme.inkMedium.copy(alpha = 0.6f),
            )
        }
    }

    // ========== 四将 ==========

    private fun DrawScope.drawGenerals(tm: TextMeasurer, payload: FlexValue) {
        val s = scaleFactor()
        val fontScale = fontScalePx()
        val items = listOf(
            Triple("主將", BoardJson.str(payload, "host_general"), MXTheme.stoneBlue),
            Triple("客將", BoardJson.str(payload, "guest_general"), Color(0xFFC62828)),
            Triple("定將", BoardJson.str(payload, "set_general"), Color(0xFFB8953A)),
            Triple("太乙", BoardJson.str(payload, "taiyi_gong"), MXTheme.cinnabar),
        )
        // 太乙按起式「太乙宫位」取宫角，前三将按 host_general/guest_general/set_general 取宫角。
        // 同角锚点按切向再散开。
        data class Entry(val label: String, val value: String, val color: Color, val angle: Double?)
        val entries = items.map { (label, value, color) ->
            val angle = if (label == "太乙") {
                // Taiyi is placed by its resolved palace key, while the other three pass their raw
                // value straight to palaceAngle; a null angle skips the entry entirely, label and
                // value alike.
                taiyiPalaceKeyOf(payload)?.let { key -> TaiyiLayout.palaceAngle(key) }
            } else {
                TaiyiLayout.palaceAngle(value)
            }
            Entry(label, value, color, angle)
        }
        for (entry in entries) {
            val angleDeg = entry.angle ?: continue
            val peers = entries.filter { it.angle == entry.angle }
            val order = peers.indexOf(entry)
            // Centres the group on the anchor in 26-unit steps, in the order of items: one entry
            // gives 0, two give −13 and +13, three give −26, 0 and +26.
            val tangent = ((order * 2) - max(peers.size - 1, 0)) * 13f * s
            // anchor: r=25.84 处宫角
            val anchor = polarPoint(angleDeg, 25.84f)
            val rad = Math.toRadians(angleDeg)
            // (−sin, cos) is the clockwise tangent at this angle, so the spread runs along the
            // circle; e.g. at −90° a positive tangent moves the text right.
            val shift = Offset(-(sin(rad) * tangent).toFloat(), (cos(rad) * tangent).toFloat())
            val p = Offset(anchor.x + shift.x, anchor.y + shift.y)
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                entry.label,
                Offset(p.x, p.y - fontScale * 6f),
                9f * fontScale,
                entry.color,
            )
            // An empty value still draws the label, with a dash in place of the value.
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                entry.value.ifEmpty { "—" },
                Offset(p.x, p.y + fontScale * 6f),
                9f * fontScale,
                MXTheme.inkBlack.copy(alpha = 0.82f),
            )
        }
    }

    // ========== 中心圆盘 ==========

    /** 中心圆盘：底圆 + 外圈描边 + 中心淡色填充，半径 29.64 × scale。 */
    private fun DrawScope.drawCenterTaiji() {
        val c = centerOf()
        val s = scaleFactor()
        // The disc and its outline use 1.02 × this, about 30.23 base units; the tint uses 0.76 ×,
        // about 22.53.
        val bigR = s * 29.64f
        // 底圆 + 外圈描边
        drawCircle(
            color = MXTheme.paperCream.copy(alpha = 0.96f),
            radius = bigR * 1.02f,
            center = c,
        )
        // Drawn after the cream fill at the same radius, so the outline rims the disc and is not
        // covered by it.
        drawCircle(
            color = Color(0xFF9B7D45).copy(alpha = 0.78f),
            radius = bigR * 1.02f,
            center = c,
            style = Stroke(width = 0.9f * density),
        )
        // 中心极淡填充，不抢戏
        drawCircle(
            color = Color(0xFF9B7D45).copy(alpha = 0.14f),
            radius = bigR * 0.76f,
            center = c,
        )
    }

    // ========== 文/始/目 标记 ==========

    private fun DrawScope.drawMarkers(tm: TextMeasurer, payload: FlexValue) {
        val s = scaleFactor()
        val fontScale = fontScalePx()
        // skyeyes / sf / se 按方位取角，半径自 100.5 起按偏移外推
        val markers = listOf(
            Quadruple("文", BoardJson.str(payload, "skyeyes"), Color(0xFF2E7D32), 0f),
            Quadruple("始", BoardJson.str(payload, "sf"), MXTheme.stoneBlue, 12f),
            Quadruple("目", BoardJson.str(payload, "se"), Color(0xFFB8953A), 24f),
        )
        markers.forEach { (glyph, value, color, rOffset) ->
            if (value.isEmpty()) return@forEach
            // directionAngle returns null for an unrecognised direction, and that marker is then
            // skipped.
            val angle = TaiyiLayout.directionAngle(value) ?: return@forEach
            // Base radii are 100.5, 103.86 and 107.22. Markers that share a direction also spread
            // along the circle in that order, 18 base units apart (the squares are 17 wide), so no
            // square covers another marker's glyph; the tangent is (−sin, cos), as for the generals.
            val r = 0.28f * rOffset + 100.5f
            val peers = markers.filter { TaiyiLayout.directionAngle(it.value) == angle }
            // Counting peers with a smaller offset ranks them 0, 1, 2 in list order; e.g. if 文 and
            // 目 share a direction they get −9·s and +9·s.
            val tangent = (peers.count { it.extraOffset < rOffset } * 2 - (peers.size - 1)) * 9f * s
            val rad = Math.toRadians(angle)
            val p = polarPoint(angle, r).let { Offset(it.x - (sin(rad) * tangent).toFloat(), it.y + (cos(rad) * tangent).toFloat()) }
            // Half-side of the square in base units scaled by the canvas, not the font cap, so on
            // large discs the square keeps growing while the glyph stops at the cap.
            val size = 8.5f * s
            val rectColor = color.copy(alpha = 0.94f)
            // Markers are painted last, so at nearby angles their squares cover the branch and
            // corner glyphs on the 104 ring.
            drawRoundRect(
                color = rectColor,
                topLeft = Offset(p.x - size, p.y - size),
                size = androidx.compose.ui.geometry.Size(size * 2f, size * 2f),
                cornerRadius = CornerRadius(2f * s, 2f * s),
            )
            ZiweiCellPainter.drawCenteredText(
                this,
                tm,
                glyph,
                p,
                9f * fontScale,
                MXTheme.paperCream,
            )
        }
    }
}
