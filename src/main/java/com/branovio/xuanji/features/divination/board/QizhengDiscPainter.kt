/*
 * Paints a circular star chart onto a Compose DrawScope in one call to draw. Layers go from the
 * outer rings inward: a background disc and ring outlines, optional degree ticks and fenye
 * sectors, the mansion ring, the house ring, optional sky curves and ancient stars, the planets,
 * and a central hub. Every position comes from point, which turns a longitude into an offset on a
 * ring, or from skyPoint, which also maps latitude to a radius. Optional layers are switched by
 * fixed strings in visibleLayers. Later drawing covers earlier drawing, so the call order sets
 * what sits on top.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object QizhengDiscPainter {
    /**
     * Planets are drawn and labelled in this order, and each one's label placement depends on the
     * planets placed before it.
     */
    private val starOrder = listOf("日", "月", "水", "金", "火", "木", "土", "罗睺", "计都", "月孛", "紫气")
    private val mansionNames = listOf("角", "亢", "氐", "房", "心", "尾", "箕", "斗", "牛", "女", "虚", "危", "室", "壁", "奎", "娄", "胃", "昴", "毕", "觜", "参", "井", "鬼", "柳", "星", "张", "翼", "轸")
    private val antiqueGold = Color(0xFF9B7D45L)

    /**
     * Names not listed here, such as 罗睺 and 月孛, fall through to inkCharcoal.
     */
    private fun starColor(name: String): Color = when (name) {
        "日", "火" -> MXTheme.cinnabar
        "月", "水", "计都" -> MXTheme.stoneBlue
        "木", "紫气" -> Color(0xFF2E7D32L)
        "金" -> Color(0xFF8B744BL)
        "土" -> Color(0xFF6F6251L)
        else -> MXTheme.inkCharcoal
    }

    /**
     * Angles run clockwise from straight up because x uses sin and y subtracts cos while screen y
     * grows downward: with center (100,100), 90° and radius 50 give (150,100).
     */
    private fun point(center: Offset, degrees: Double, radiusPx: Float): Offset {
        val r = Math.toRadians(degrees)
        return Offset(center.x + (sin(r) * radiusPx).toFloat(), center.y - (cos(r) * radiusPx).toFloat())
    }

    fun draw(
        scope: DrawScope,
        textMeasurer: TextMeasurer,
        payload: FlexValue,
        stars: FlexValue?,
        mansionsRaw: List<FlexValue>,
        housesRaw: FlexValue?,
        sunMansion: String,
        lifePalaceMansion: String,
        visibleLayers: Set<String>,
        readableLabels: Boolean = false
    ) {
        // Radii are fractions of the shorter side, so the disc scales with the canvas, but pixel
        // offsets used later, such as tick lengths, stay fixed whatever the size.
        val size = min(scope.size.width, scope.size.height)
        val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
        val rFenye = size * 0.492f
        val rMansion = size * 0.405f
        val rHouse = size * 0.302f
        val rPlanet = size * 0.238f
        val rEcliptic = size * 0.190f
        val rPolar = size * 0.046f
        val ink = MXTheme.inkMedium

        // A faint filled disc behind everything else.
        scope.drawCircle(MXTheme.paperCream.copy(alpha = 0.22f), rFenye, center)
        // The float equality works because rFenye is the same value placed in the list, so only
        // the outer ring gets the thicker 0.9 stroke.
        listOf(rFenye, rMansion, rHouse, rPlanet, rEcliptic).forEach { radius ->
            scope.drawCircle(
                antiqueGold.copy(alpha = 0.42f), radius, center,
                style = Stroke(width = if (radius == rFenye) 0.9f else 0.55f)
            )
        }

        if ("现代度" in visibleLayers) {
            // Seventy-two ticks run inward from the outer ring, and those at multiples of 10° are
            // 8px long and darker, the rest 4px.
            for (degree in 0 until 360 step 5) {
                val major = degree % 10 == 0
                val start = point(center, degree.toDouble(), rFenye - if (major) 8f else 4f)
                val end = point(center, degree.toDouble(), rFenye)
                scope.drawLine(ink.copy(alpha = if (major) 0.5f else 0.24f), start, end, strokeWidth = if (major) 0.7f else 0.35f)
            }
        }

        if ("分野" in visibleLayers) {
            BoardJson.array(payload, "fenye").forEach { sector ->
                val mid = BoardJson.double(sector, "mid_lon") ?: return@forEach
                val state = BoardJson.str(sector, "state")
                val branch = BoardJson.str(sector, "branch")
                // The boundary tick sits 15° before each sector's mid_lon and reaches 18px in from
                // the outer ring.
                scope.drawLine(ink.copy(alpha = 0.2f), point(center, mid - 15.0, rFenye - 18f), point(center, mid - 15.0, rFenye), strokeWidth = 0.4f)
                // State text sits close to the rim, and branch text sits further in.
                ZiweiCellPainter.drawCenteredText(scope, textMeasurer, state, point(center, mid, rFenye - size * 0.019f), size * 0.014f, MXTheme.inkBlack)
                ZiweiCellPainter.drawCenteredText(scope, textMeasurer, branch, point(center, mid, rFenye - size * 0.041f), size * 0.013f, MXTheme.cinnabar)
            }
        }

        // Entries lacking start or width are dropped, while a missing name is kept.
        val mansions = mansionsRaw.mapNotNull { item ->
            Triple(BoardJson.str(item, "name"), BoardJson.double(item, "start") ?: return@mapNotNull null, BoardJson.double(item, "width") ?: return@mapNotNull null)
        }
        mansions.forEach { (name, start, width) ->
            val mid = start + width / 2.0
            scope.drawLine(ink.copy(alpha = 0.36f), point(center, start, rMansion), point(center, start, rFenye), strokeWidth = 0.55f)
            // The label sits 58% of the way from the mansion ring to the outer ring, uses a fixed
            // 14sp when readableLabels is set, otherwise scales with size, and turns cinnabar for
            // sunMansion.
            ZiweiCellPainter.drawCenteredText(scope, textMeasurer, name, point(center, mid, rMansion + (rFenye - rMansion) * 0.58f), if (readableLabels) with(scope) { 14.sp.toPx() } else size * 0.024f, if (name == sunMansion) MXTheme.cinnabar else MXTheme.inkBlack)
            if ("宿度" in visibleLayers) {
                // Ticks fall every 360/365.25°: width 12 gives 12.175, truncated to 12, so i runs
                // 0..12 and draws 13 ticks, the last at about 11.83° past start; every fifth tick
                // is 4px instead of 2px.
                val count = max(1, (width * 365.25 / 360.0).toInt())
                for (i in 0..count) {
                    val degree = start + (i * 360.0 / 365.25)
                    scope.drawLine(ink.copy(alpha = 0.25f), point(center, degree, rMansion), point(center, degree, rMansion + if (i % 5 == 0) 4f else 2f), strokeWidth = 0.3f)
                }
            }
        }

        // Houses come from the object's values in map order, and entries missing either longitude
        // are skipped.
        housesRaw?.asObject()?.values?.map(::FlexValue)?.forEach { house ->
            val name = BoardJson.str(house, "palace_name")
            val start = BoardJson.double(house, "start_longitude") ?: return@forEach
            val end = BoardJson.double(house, "end_longitude") ?: return@forEach
            // Wraps across 0°: start 350 and end 20 give (20 − 350 + 360) % 360 = 30.
            val width = (end - start + 360.0) % 360.0
            val isLife = name == "命宫"
            scope.drawLine(if (isLife) MXTheme.cinnabar.copy(alpha = 0.55f) else ink.copy(alpha = 0.28f), point(center, start, rHouse), point(center, start, rMansion), strokeWidth = if (isLife) 0.9f else 0.45f)
            // The label goes midway between the house and mansion rings at the house's
            // mid-longitude, with 宫 removed from the name.
            ZiweiCellPainter.drawCenteredText(scope, textMeasurer, name.replace("宫", ""), point(center, start + width / 2.0, (rHouse + rMansion) / 2f), if (readableLabels) with(scope) { 12.sp.toPx() } else size * 0.023f, if (isLife) MXTheme.cinnabar else MXTheme.inkBlack)
        }

        if ("黄道" in visibleLayers) {
            scope.drawCircle(
                Color(0xFF8B744BL).copy(alpha = 0.58f), rEcliptic, center,
                style = Stroke(width = 0.7f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f)))
            )
        }
        if ("赤道" in visibleLayers) {
            skyPath(scope, rEcliptic, rPolar, center, BoardJson.array(payload, "equator_path"), MXTheme.stoneBlue.copy(alpha = 0.62f), 0.65f, floatArrayOf(2f, 2f))
        }
        if ("银河" in visibleLayers) {
            val galaxy = BoardJson.array(payload, "galaxy_band")
            // The galaxy is stroked twice, a wide faint band under a thin dashed line.
            skyPath(scope, rEcliptic, rPolar, center, galaxy, MXTheme.stoneBlue.copy(alpha = 0.20f), 3.0f)
            skyPath(scope, rEcliptic, rPolar, center, galaxy, MXTheme.stoneBlue.copy(alpha = 0.50f), 0.5f, floatArrayOf(2f, 2f))
        }
        if ("恒显恒隐" in visibleLayers) {
            // Nothing is drawn when the circumpolar object is absent.
            BoardJson.dict(payload, "circumpolar")?.let { cp ->
                skyPath(scope, rEcliptic, rPolar, center, BoardJson.array(cp, "always_visible_path"), MXTheme.cinnabar.copy(alpha = 0.50f), 0.6f, floatArrayOf(3f, 2f))
                skyPath(scope, rEcliptic, rPolar, center, BoardJson.array(cp, "never_visible_path"), ink.copy(alpha = 0.42f), 0.55f, floatArrayOf(3f, 2f))
            }
        }
        if ("星官线" in visibleLayers) {
            BoardJson.array(payload, "asterism_lines").forEach { line ->
                skyPath(scope, rEcliptic, rPolar, center, BoardJson.array(line, "coords"), ink.copy(alpha = 0.26f), 0.45f)
            }
        }
        if ("古星" in visibleLayers || "距星" in visibleLayers) {
            BoardJson.array(payload, "ancient_stars").forEach { star ->
                val determinative = BoardJson.str(star, "is_determinative") == "true"
                val p = skyPoint(rEcliptic, rPolar, center, star) ?: return@forEach
                // A missing magnitude defaults to 6.0, above the 5.2 cutoff, so such a star gets
                // no dot but can still get a determinative marker.
                val magnitude = BoardJson.double(star, "magnitude") ?: 6.0
                if ("古星" in visibleLayers && magnitude <= 5.2) {
                    val school = BoardJson.str(star, "school")
                    val color = when (school) {
                        "甘德" -> MXTheme.cinnabar
                        "石" -> MXTheme.stoneBlue
                        else -> antiqueGold
                    }
                    // Brighter stars get bigger dots: magnitude 0 gives 2.2, magnitude 5.2 gives
                    // about 0.74, and 0.55 is the floor.
                    scope.drawCircle(color.copy(alpha = 0.68f), max(0.55f, 2.2f - magnitude.toFloat() * 0.28f), p)
                    if ("亮星名" in visibleLayers && magnitude <= 2.5) {
                        // The name is offset 5px right and 4px up from the dot.
                        ZiweiCellPainter.drawCenteredText(scope, textMeasurer, BoardJson.str(star, "name"), Offset(p.x + 5f, p.y - 4f), size * 0.0105f, color)
                    }
                }
                if (determinative && "距星" in visibleLayers) {
                    // A missing longitude puts the marker at 0°, straight up.
                    val longitude = BoardJson.double(star, "longitude") ?: 0.0
                    // The marker sits just outside the mansion ring, not at the star's sky
                    // position.
                    val anchor = point(center, longitude, rMansion + 4f)
                    scope.drawCircle(MXTheme.cinnabar.copy(alpha = 0.84f), 2.2f, anchor)
                }
            }
        }

        // Holds longitude and inner-label flag for each planet already drawn, for the closeness
        // check below.
        val labeledPlanets = mutableListOf<Pair<Double, Boolean>>()
        starOrder.forEach { name ->
            val star = stars?.get(name)?.takeIf { it.asObject() != null } ?: return@forEach
            val longitude = BoardJson.double(star, "longitude") ?: return@forEach
            val color = starColor(name)
            val p = point(center, longitude, rPlanet)
            // A faint spoke runs from the polar ring out to the planet.
            scope.drawLine(color.copy(alpha = 0.14f), point(center, longitude, rPolar), point(center, longitude, rPlanet), strokeWidth = 0.35f)
            // The planet is drawn as a soft halo, an outline ring and a solid core.
            scope.drawCircle(color.copy(alpha = 0.12f), size * 0.0145f, p)
            scope.drawCircle(color.copy(alpha = 0.72f), size * 0.0112f, p, style = Stroke(width = 0.7f))
            scope.drawCircle(color, size * 0.007f, p)
            // With readable labels, a planet within 16° of an outer-labelled one gets its label moved inward.
            val nearInner = labeledPlanets.asReversed().firstOrNull { abs(((longitude - it.first + 540) % 360) - 180) < 16.0 }
            // The fold gives the short-way gap in 0–180°: 5 against 355 gives |(190 % 360) − 180|
            // = 10. The search starts from the latest entry, and the label goes inner only when
            // that match is outer, so a run of close planets alternates outer, inner, outer.
            val inner = readableLabels && nearInner != null && !nearInner.second
            // Every planet is recorded, even without readable labels, where inner is always false.
            labeledPlanets += longitude to inner
            var labelPoint = point(center, longitude, if (inner) rPlanet - size * 0.065f else rPlanet + size * 0.055f)
            if (readableLabels) {
                // The leader line links the planet to its pushed-out label, only in readable mode.
                scope.drawLine(color.copy(alpha = 0.50f), p, labelPoint, strokeWidth = with(scope) { 0.6.dp.toPx() })
            }
            if (!readableLabels) {
                // Without readable labels the computed point is replaced by a closer fixed radius
                // and no leader line is drawn.
                labelPoint = point(center, longitude, rPlanet + size * 0.033f)
            }
            ZiweiCellPainter.drawCenteredText(scope, textMeasurer, name, labelPoint, if (readableLabels) with(scope) { 14.sp.toPx() } else size * 0.0225f, color)
        }

        // Twenty-four ticks, one every 15°, around the hub.
        var degree = 0.0
        while (degree < 360.0) {
            scope.drawLine(antiqueGold.copy(alpha = 0.62f), point(center, degree, rPolar * 0.92f), point(center, degree, rPolar * 1.45f), strokeWidth = 0.55f)
            degree += 15.0
        }
        // This opaque disc covers the inner part of the hub ticks and the planet spokes' inner
        // ends, leaving the ticks visible only from 1.02 to 1.45 rPolar.
        scope.drawCircle(MXTheme.paperCream.copy(alpha = 0.96f), rPolar * 1.02f, center)
        scope.drawCircle(antiqueGold.copy(alpha = 0.78f), rPolar * 1.02f, center, style = Stroke(width = 0.9f))
        scope.drawCircle(antiqueGold.copy(alpha = 0.14f), rPolar * 0.76f, center)
        // 命宫 sits just above center and the mansion name with 宿 just below.
        ZiweiCellPainter.drawCenteredText(scope, textMeasurer, "命宫", Offset(center.x, center.y - size * 0.011f), size * 0.027f, MXTheme.inkBlack)
        ZiweiCellPainter.drawCenteredText(scope, textMeasurer, "${lifePalaceMansion}宿", Offset(center.x, center.y + size * 0.020f), size * 0.018f, MXTheme.cinnabar)
    }

    // Latitude 0° lies on the ecliptic ring, 90° on the polar ring.
    private fun skyPoint(rEcliptic: Float, rPolar: Float, center: Offset, item: FlexValue): Offset? {
        // A null here drops the point from skyPath and skips the star in draw.
        val longitude = BoardJson.double(item, "longitude") ?: return null
        val latitude = BoardJson.double(item, "latitude") ?: return null
        // Linear in latitude: with rEcliptic 100 and rPolar 20, latitude 45 gives 60, while −45
        // gives 140, outside the ecliptic ring.
        val radius = rEcliptic - (latitude / 90.0).toFloat() * (rEcliptic - rPolar)
        return point(center, longitude, radius)
    }

    private fun skyPath(
        scope: DrawScope,
        rEcliptic: Float,
        rPolar: Float,
        center: Offset,
        values: List<FlexValue>,
        color: Color,
        strokeWidth: Float,
        intervals: FloatArray? = null,
    ) {
        val points = values.mapNotNull { skyPoint(rEcliptic, rPolar, center, it) }
        // Fewer than two usable points draw nothing.
        if (points.size < 2) return
        // The points form an open polyline in list order, not closed back to the start.
        val path = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }
        // The stroke is solid unless intervals are given, which make it dashed.
        scope.drawPath(
            path,
            color,
            style = Stroke(width = strokeWidth, pathEffect = intervals?.let { PathEffect.dashPathEffect(it) }),
        )
    }
}
