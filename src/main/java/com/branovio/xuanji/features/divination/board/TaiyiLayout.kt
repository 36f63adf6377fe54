/*
 * Holds fixed lookup tables for laying out a Taiyi board: palace keys mapped to names and to
 * angles in degrees, branch and corner keys mapped to angles, trigram glyphs with their angles,
 * and the branch and corner sequences. Callers read angles through palaceAngle and directionAngle,
 * and doorDistribution picks the eight-door data out of a payload.
 */
package com.branovio.xuanji.features.divination.board

import com.branovio.xuanji.core.model.FlexValue

/**
 * 太乙布局常数。
 */
object TaiyiLayout {

    /** 宫位 → 名称 */
    val palaceNames: Map<String, String> = mapOf(
        "1" to "乾一",
        "2" to "离二",
        "3" to "艮三",
        "4" to "震四",
        "5" to "中五",
        "6" to "兑六",
        "7" to "坤七",
        "8" to "坎八",
        "9" to "巽九",
    )

    /** 宫位 → 角度（度） */
    val palaceAngles: Map<String, Double> = mapOf(
        "8" to -90.0,
        "3" to -135.0,
        "4" to 180.0,
        "9" to 135.0,
        "2" to 90.0,
        "7" to 45.0,
        "6" to 0.0,
        "1" to -45.0,
    )

    /** 方位 → 角度 */
    val directionAngles: Map<String, Double> = mapOf(
        "子" to -90.0, "丑" to -120.0, "寅" to -150.0, "卯" to 180.0,
        "辰" to 150.0, "巳" to 120.0, "午" to 90.0, "未" to 60.0,
        "申" to 30.0, "酉" to 0.0, "戌" to -30.0, "亥" to -60.0,
        "乾" to -45.0, "艮" to -135.0, "巽" to 135.0, "坤" to 45.0,
    )

    /** 八卦符号 (symbol, name, angle) */
    val trigrams: List<Triple<String, String, Double>> = listOf(
        Triple("☵", "坎", -90.0),
        Triple("☰", "乾", -45.0),
        Triple("☱", "兑", 0.0),
        Triple("☷", "坤", 45.0),
        Triple("☲", "离", 90.0),
        Triple("☴", "巽", 135.0),
        Triple("☳", "震", 180.0),
        Triple("☶", "艮", -135.0),
    )

    /** 十二地支宫 */
    val branches: List<String> = listOf("子", "亥", "戌", "酉", "申", "未", "午", "巳", "辰", "卯", "寅", "丑")

    /** 四维 → 角度 */
    val corners: List<String> = listOf("乾", "艮", "巽", "坤")
    /**
     * Paired by index with corners, so corners[i] sits at cornerAngles[i]; the values match the
     * same four keys in directionAngles.
     */
    val cornerAngles: List<Double> = listOf(-45.0, -135.0, 135.0, 45.0)

    /**
     * Returns null for any key without an angle, including "5", which has a name but no entry in
     * palaceAngles.
     */
    fun palaceAngle(key: String): Double? = palaceAngles[key]
    fun directionAngle(value: String): Double? = directionAngles[value]

    /** 八门分布数据：优先取 `eight_doors_dist`，为空时回退到 `八門系統.分佈`。 */
    fun doorDistribution(payload: FlexValue): FlexValue? {
        val canonical = BoardJson.dict(payload, "eight_doors_dist")
        // The canonical field wins only when it is a non-empty object; a missing, non-object or
        // empty value falls through.
        if (canonical?.asObject()?.isNotEmpty() == true) return canonical
        val system = BoardJson.dict(payload, "八門系統")
        // The fallback result is returned as is, so the caller still has to handle null.
        return BoardJson.dict(system, "分佈")
    }

}
