/*
 * Turns a loosely typed bazi chart payload into display values for the board. pillars walks four
 * fixed positions. For each one it reads the ganzhi, ten god, hidden stems, nayin and elements
 * from parallel dictionaries. It adds star luck, self sitting and xun kong only from a
 * professional section marked available. spirits, fortuneExtra and relation shape other rows, and
 * number formats decimals.
 */
package com.branovio.xuanji.features.divination.board

import com.branovio.xuanji.core.model.FlexValue
import java.math.BigDecimal
import java.math.RoundingMode

internal object BaziDisplayData {
    val positions = listOf(
        "year" to "年柱",
        "month" to "月柱",
        "day" to "日柱",
        "hour" to "时柱",
    )

    /**
     * Rounds half up to two places, then drops trailing zeros: 2.675 gives "2.68", 2.50 gives
     * "2.5" and 10.0 gives "10", where toPlainString avoids "1E+1"; null, NaN and infinities give
     * an empty string.
     */
    fun number(value: Double?): String {
        val finite = value.takeIf { it != null && it.isFinite() } ?: return ""
        return BigDecimal.valueOf(finite).setScale(2, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()
    }

    /**
     * Yields the section only when its status is "available", so pillars and fortuneExtra ignore
     * it in any other state.
     */
    fun professional(payload: FlexValue): FlexValue? =
        BoardJson.dict(payload, "professional")?.takeIf { BoardJson.str(it, "status") == "available" }

    fun pillars(payload: FlexValue): List<BaziPillar> = positions.mapIndexed { index, (key, label) ->
        val ganzhi = BoardJson.str(BoardJson.dict(payload, "pillars"), key)
        // Professional details are only used when they describe the same ganzhi as the basic chart.
        val professionalPillar = BoardJson.dict(BoardJson.dict(professional(payload), "pillars"), key)
            ?.takeIf { BoardJson.str(it, "ganzhi") == ganzhi }
        // Element labels feed nature: stem yin-yang plus element, e.g. "阳" and "木" give "阳木",
        // joined to the branch half with " · " after blank halves are dropped.
        val elements = BoardJson.dict(BoardJson.dict(payload, "pillar_labels"), key)
        BaziPillar(
            key = key,
            label = label,
            ganzhi = ganzhi,
            tenGod = BoardJson.str(BoardJson.dict(payload, "ten_gods_cn"), listOf("年干", "月干", "日干", "时干")[index]),
            hidden = hidden(BoardJson.array(BoardJson.dict(payload, "hidden_stems"), key)),
            nayin = BoardJson.str(BoardJson.dict(payload, "nayin"), key),
            starLuck = BoardJson.str(professionalPillar, "star_luck"),
            selfSitting = BoardJson.str(professionalPillar, "self_sitting"),
            xunKong = BoardJson.str(professionalPillar, "xun_kong"),
            nature = listOf(
                "${BoardJson.str(elements, "stem_yinyang")}${BoardJson.str(elements, "stem_element")}",
                "${BoardJson.str(elements, "branch_yinyang")}${BoardJson.str(elements, "branch_element")}",
            ).filter(String::isNotBlank).joinToString(" · "),
        )
    }

    fun hidden(values: List<FlexValue>) = values.map {
        BaziHidden(BoardJson.str(it, "stem"), BoardJson.str(it, "element"), BoardJson.str(it, "ten_god"))
    }

    /**
     * hits is null when hit_branches is not an array and skips non-string entries; rows with a
     * blank name are dropped after mapping.
     */
    fun spirits(payload: FlexValue): List<BaziSpirit> = BoardJson.array(payload, "shensha").map {
        BaziSpirit(
            name = BoardJson.str(it, "name"),
            target = BoardJson.str(it, "location"),
            hits = it.get("hit_branches").asArray()?.mapNotNull { branch -> branch.asString() },
            branches = BoardJson.strArray(it, "branches"),
            type = BoardJson.str(it, "type"),
            note = listOf(BoardJson.str(it, "noble_label"), BoardJson.str(it, "noble"))
                .filter(String::isNotBlank).joinToString(" · "),
        )
    }.filter { it.name.isNotBlank() }

    /**
     * Returns the first professional entry under key whose idKey value and ganzhi both equal the
     * row's, or null when none matches.
     */
    fun fortuneExtra(payload: FlexValue, key: String, idKey: String, row: FlexValue) =
        BoardJson.array(professional(payload), key).firstOrNull {
            BoardJson.str(it, idKey) == BoardJson.str(row, idKey) && BoardJson.str(it, "ganzhi") == BoardJson.str(row, "ganzhi")
        }

    fun relation(row: FlexValue): String {
        val type = BoardJson.str(row, "type")
        // Title shape depends on type: ["申","子","辰"] with 三合 gives "申子辰 · 三合", 自刑 on 午 gives "午 ·
        // 自刑", and other types join branch_a and branch_b as "子丑 · 六合"; a non-blank element then
        // appends, e.g. " · 土".
        val title = if (type == "三合" || type == "半三合") {
            "${BoardJson.strArray(row, "branches").joinToString("")} · $type"
        } else if (type == "自刑") {
            "${BoardJson.str(row, "branch")} · 自刑"
        } else {
            "${BoardJson.str(row, "branch_a")}${BoardJson.str(row, "branch_b")} · $type"
        }
        return title + BoardJson.str(row, "element").takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty()
    }
}
