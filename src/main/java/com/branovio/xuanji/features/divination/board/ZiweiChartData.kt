/*
 * Turns a loosely typed chart payload into an immutable Ziwei chart model, then offers palace
 * lookups and star totals over it. from() builds palaces first, trying fallback keys for each
 * field, and gives up with null if the payload is null, the palaces array is absent or no entry
 * parses. Only after that does it read the sihua list, take the ming and shen branches from the
 * parsed palaces, and add info pairs, flights and patterns. palaceGridKey turns full palace names
 * into the grid keys that palaceMap uses.
 */
package com.branovio.xuanji.features.divination.board

import com.branovio.xuanji.core.model.FlexValue

/**
 * gridKey in each palace keeps the raw name from the payload, so palaceMap normalizes it when it
 * indexes the palaces.
 */
data class ZiweiChartData(
    val palaces: List<ZiweiPalace>,
    val mingGong: String,
    val shenGong: String,
    val soulMaster: String,
    val bodyMaster: String,
    val fiveElementsClass: String,
    val bazi: String,
    val zodiac: String,
    val sihua: List<ZiweiSihua>,
    val information: List<Pair<String, String>> = emptyList(),
    val flights: List<ZiweiFlight> = emptyList(),
    val patterns: List<ZiweiPattern> = emptyList()
) {
    /**
     * Built once at construction. associateBy keeps the last palace when two names share a grid
     * key, as "仆役宫" and "交友宫" both do.
     */
    val palaceMap: Map<String, ZiweiPalace> =
        palaces.associateBy { palaceGridKey(it.gridKey) }

    /** 网格键 -> 宫位，另含与网格键不同的原始键 */
    val palaceMapMarked: Map<String, ZiweiPalace>
        get() {
            // The getter rebuilds this map on every access and copies palaceMap, so palaceMap
            // itself never changes.
            val m = palaceMap.toMutableMap()
            // "财帛宫" ends up under both "财帛" and "财帛宫". "命宫" equals its grid key, so it is stored
            // once.
            palaces.forEach { p ->
                if (palaceGridKey(p.gridKey) != p.gridKey) m[p.gridKey] = p
            }
            return m
        }

    /**
     * These totals are summed again on every read.
     */
    val totalMajors: Int get() = palaces.sumOf { it.majorStars.size }
    val totalMinors: Int get() = palaces.sumOf { it.minorStars.size }
    val totalAdjectives: Int get() = palaces.sumOf { it.adjectiveStars.size }

    companion object {
        /** 宫位全名 -> 网格键 */
        fun palaceGridKey(fullName: String): String {
            var s = fullName
            // "命宫" keeps its suffix, while "夫妻宫" becomes "夫妻".
            if (s.endsWith("宫") && s != "命宫") s = s.removeSuffix("宫")
            // This runs after the suffix is removed, so "仆役宫" becomes "仆役" and then "交友".
            if (s == "仆役") s = "交友"
            return s
        }

        fun from(payload: FlexValue?): ZiweiChartData? {
            payload ?: return null
            // A missing palaces value, or one that is not an array, rejects the whole chart.
            val rawPalaces = payload["palaces"].asArray() ?: return null
            var mingGong = ""
            var shenGong = ""
            val parsed = rawPalaces.mapIndexedNotNull { idx, v ->
                val p = v.asObject()?.let(::FlexValue) ?: return@mapIndexedNotNull null
                // idx counts positions in the raw array, including skipped non-object entries, so
                // the fallback id follows payload order.
                val id = BoardJson.int(p, "palace_id") ?: BoardJson.int(p, "index") ?: idx
                val name = BoardJson.str(p, "name")
                // The last fallback takes the final character of stem_branch when it has at least
                // two characters, so "甲子" gives "子".
                val branch = BoardJson.str(p, "branch").ifEmpty { BoardJson.str(p, "earthly_branch") }
                    .ifEmpty { BoardJson.str(p, "stem_branch").takeIf { it.length >= 2 }?.takeLast(1) ?: "" }
                val major = parseStars(p, "major_stars", true)
                val minor = parseStars(p, "minor_stars", false)
                val adj = parseStars(p, "adjective_stars", false)
                // A decadal_range of [2, 11] becomes "2–11". With fewer than two ints daXun is
                // null.
                val dx = BoardJson.str(p, "da_xun").ifEmpty {
                    val r = p["decadal_range"].asArray()?.mapNotNull { it.asInt() } ?: emptyList()
                    if (r.size >= 2) "${r[0]}–${r[1]}" else null
                }
                // The opposite palace's name and branch are joined with a space and trimmed into
                // the "对宫" detail.
                val opposite = BoardJson.dict(p, "opposite")
                // Details keep entries with empty values. stemBranch falls back to the resolved
                // branch when it is blank.
                ZiweiPalace(
                    id = id,
                    gridKey = name,
                    branch = branch,
                    majorStars = major,
                    minorStars = minor,
                    adjectiveStars = adj,
                    daXun = dx,
                    isBodyPalace = BoardJson.bool(p, "is_body_palace") ?: false,
                    stemBranch = BoardJson.str(p, "stem_branch").ifBlank { branch },
                    isOriginalPalace = BoardJson.bool(p, "is_original_palace") ?: false,
                    details = listOf(
                        "大限干支" to (BoardJson.str(p, "decadal_stem") + BoardJson.str(p, "decadal_branch")),
                        "小限年龄" to BoardJson.array(p, "ages").mapNotNull { it.asInt() }.joinToString("、"),
                        "长生十二神" to BoardJson.str(p, "changsheng12"),
                        "博士十二神" to BoardJson.str(p, "boshi12").ifBlank { BoardJson.str(p, "bosho12") },
                        "将前十二神" to BoardJson.str(p, "jiangqian12"),
                        "岁前十二神" to BoardJson.str(p, "suiqian12"),
                        "对宫" to (BoardJson.str(opposite, "name") + " " + BoardJson.str(opposite, "branch")).trim(),
                        "三合宫" to BoardJson.array(p, "trine").joinToString("、") { t ->
                            BoardJson.str(t, "name") + " " + BoardJson.str(t, "branch")
                        }
                    )
                )
            }
            // Null here means the array held no object entries.
            if (parsed.isEmpty()) return null

            // Non-object entries are skipped, and a missing array yields an empty list. mutagen
            // falls back to "type" and palace to "palace".
            val sihua = payload["sihua"].asArray()?.mapNotNull { v ->
                val s = v.asObject()?.let(::FlexValue) ?: return@mapNotNull null
                ZiweiSihua(
                    ZiweiStarNames.cn(BoardJson.str(s, "star")),
                    BoardJson.str(s, "mutagen").ifEmpty { BoardJson.str(s, "type") },
                    BoardJson.str(s, "palace_name").ifEmpty { BoardJson.str(s, "palace") }
                )
            } ?: emptyList()

            // Runs after parsing. The last match wins, mingGong needs a raw name of exactly "命宫",
            // and both stay empty when nothing matches.
            parsed.forEach {
                if (it.gridKey == "命宫") mingGong = it.branch
                if (it.isBodyPalace) shenGong = it.branch
            }

            // bazi falls back to chinese_date. Gender maps only "male" and "female", and any other
            // value shows as empty.
            return ZiweiChartData(
                palaces = parsed,
                mingGong = mingGong,
                shenGong = shenGong,
                soulMaster = ZiweiStarNames.cn(BoardJson.str(payload, "soul")),
                bodyMaster = ZiweiStarNames.cn(BoardJson.str(payload, "body")),
                fiveElementsClass = BoardJson.str(payload, "five_elements_class"),
                bazi = BoardJson.str(payload, "bazi").ifEmpty { BoardJson.str(payload, "chinese_date") },
                zodiac = BoardJson.str(payload, "zodiac"),
                sihua = sihua,
                information = listOf(
                    "命宫" to mingGong,
                    "身宫" to shenGong,
                    "计算时间" to BoardJson.str(payload, "birth_datetime"),
                    "农历" to BoardJson.str(payload, "lunar_date"),
                    "干支" to BoardJson.str(payload, "chinese_date"),
                    "生肖" to BoardJson.str(payload, "zodiac"),
                    "时辰" to (BoardJson.str(payload, "time") + " " + BoardJson.str(payload, "time_range")).trim(),
                    "性别" to when (BoardJson.str(payload, "gender")) { "male" -> "男"; "female" -> "女"; else -> "" },
                    "流派" to BoardJson.str(payload, "method_name"),
                    "盘型" to BoardJson.str(payload, "chart_type_name"),
                    "历法" to BoardJson.str(payload, "calendar_type_name")
                ),
                flights = BoardJson.array(BoardJson.dict(payload, "fei_xing"), "flights").map { f ->
                    ZiweiFlight(
                        BoardJson.str(f, "from_palace"), BoardJson.str(f, "to_palace"),
                        BoardJson.str(f, "stem"), ZiweiStarNames.cn(BoardJson.str(f, "star")),
                        BoardJson.str(f, "hua_type"), BoardJson.bool(f, "is_self_hua") ?: false
                    )
                },
                patterns = BoardJson.array(payload, "patterns").map { p ->
                    ZiweiPattern(
                        BoardJson.str(p, "name"), BoardJson.str(p, "description"),
                        BoardJson.str(p, "level"), BoardJson.str(p, "status")
                    )
                }
            )
        }

        /**
         * A missing key gives an empty list. The major flag marks every star in the list, and an
         * empty mutagen is stored as null so only real mutagens show up.
         */
        private fun parseStars(p: FlexValue, key: String, major: Boolean): List<ZiweiStar> =
            (p[key].asArray().orEmpty()).mapNotNull { v ->
                val s = v.asObject()?.let(::FlexValue) ?: return@mapNotNull null
                ZiweiStar(
                    name = ZiweiStarNames.cn(BoardJson.str(s, "name")),
                    brightness = BoardJson.str(s, "brightness"),
                    mutagen = BoardJson.str(s, "mutagen").takeIf { it.isNotEmpty() },
                    isMajor = major
                )
            }
    }
}
