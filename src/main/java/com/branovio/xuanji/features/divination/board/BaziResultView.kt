/*
 * Renders a Bazi chart result, held in a loosely typed FlexValue payload, as a tabbed Compose
 * screen. BaziResultView tracks the current tab and passes the payload to one of five private
 * section composables. Each section reads its fields through BoardJson and BaziDisplayData and
 * lays them out with the shared Detail composables. The tab can be controlled by the caller
 * through selected and onSelected, or kept in local saveable state. The fortune section also keeps
 * its own saveable choice of luck period and year, and missing fields appear as blank values or
 * explanatory notes.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

/**
 * Tab labels in display order. BaziResultView also uses this list to ignore any caller-supplied
 * selection that is not one of these labels. Each label needs a matching branch in its when block,
 * or the tab shows no body.
 */
private val baziSections = listOf("四柱", "五行", "大运", "神煞", "资料")

/**
 * Shows the heading, the tab strip and the body of the current tab. When onSelected is given, a
 * tap is only reported to the caller and local state is left unchanged. The caller must then pass
 * the new value back through selected for the visible tab to switch.
 */
@Composable
fun BaziResultView(
    payload: FlexValue,
    selected: String? = null,
    onSelected: ((String) -> Unit)? = null
) {
    // Local fallback selection, saved across configuration changes. It starts on the first tab and
    // is used only when selected is null or not a known label.
    var section by rememberSaveable {
        mutableStateOf("四柱")
    }
    // Example: selected = "大运" takes precedence over any local value. Selected = null, or a label
    // outside baziSections, falls back to section.
    val current = selected?.takeIf { it in baziSections } ?: section

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bazi-result"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        DetailHeading("四柱八字 · 专业命盘")

        DetailTabs(
            tabs = baziSections,
            current = current,
            tag = "bazi-section"
        ) { selectedSection ->
            if (onSelected != null) {
                onSelected(selectedSection)
            } else {
                section = selectedSection
            }
        }

        // The when has no else branch, so a value outside the five labels would render only the
        // heading and the tabs.
        when (current) {
            "四柱" -> BaziBoardView(payload = payload)
            "五行" -> BaziElementsSection(payload)
            "大运" -> BaziFortune(payload)
            "神煞" -> BaziRelations(payload)
            "资料" -> BaziBirthInfo(payload)
        }
    }
}

/**
 * Fills the five-elements tab: element bars, day-master strength, pattern and useful-god fields,
 * then the climate-adjustment notes. Its children are emitted directly into the caller's Column,
 * so BaziResultView's 16 dp spacing applies between them.
 */
@Composable
private fun BaziElementsSection(payload: FlexValue) {
    BaziElementBars(payload)

    val strength = BoardJson.dict(payload, "day_master_strength")
    val geJu = BoardJson.dict(payload, "ge_ju")
    val yongShen = BoardJson.dict(payload, "yong_shen")

    DetailHeading("日主旺衰")
    DetailFields(
        listOf(
            "强弱" to BoardJson.str(strength, "level"),
            "原始分值" to BaziDisplayData.number(BoardJson.double(strength, "score")),
            "月令状态" to BoardJson.str(strength, "de_ling_desc"),
            "生扶力量" to BaziDisplayData.number(BoardJson.double(strength, "support_score")),
            "克泄力量" to BaziDisplayData.number(BoardJson.double(strength, "drain_score"))
        )
    )
    DetailText(
        text = "这是引擎的强弱原始分，不是百分制，也不是人生运势评分。",
        muted = true
    )

    // Detail rows appear only for listed keys that are present in details, in this fixed order;
    // other keys are ignored. Example: a details map holding 财星数量 and an unlisted key yields
    // exactly one row.
    BoardJson.dict(strength, "details")?.asObject()?.let { map ->
        DetailFields(
            listOf("得令得分", "生扶力量", "克制力量", "财星数量", "官杀数量", "印星数量")
                .filter(map::containsKey)
                .map { key -> key to BoardJson.str(BoardJson.dict(strength, "details"), key) }
        )
    }

    HorizontalDivider(color = MXTheme.folioRule)
    DetailHeading("格局与取用")
    // Composite values join only their non-blank parts with a middle dot, so a missing part leaves
    // no stray separator. For example, ge_shen "正官", a blank ge_shen_god and position "月干" become
    // "正官 · 月干".
    DetailFields(
        listOf(
            "格局" to BoardJson.str(geJu, "ge_ju"),
            "格神" to listOf(
                BoardJson.str(geJu, "ge_shen"),
                BoardJson.str(geJu, "ge_shen_god"),
                BoardJson.str(geJu, "position")
            ).filter(String::isNotBlank).joinToString(" · "),
            "是否透干" to when (BoardJson.bool(geJu, "tou_gan")) {
                true -> "透干"
                false -> "未透干"
                // A missing tou_gan flag gives an empty value rather than a negative answer; the
                // same pattern applies to tiaohou_priority below.
                null -> ""
            },
            "立格依据" to BoardJson.str(geJu, "note")
        )
    )
    DetailFields(
        listOf(
            "取用方法" to BoardJson.str(yongShen, "method"),
            "扶抑依据" to BoardJson.str(yongShen, "basis"),
            "用神" to listOf(
                BoardJson.str(yongShen, "yong_shen"),
                BoardJson.str(yongShen, "yong_shen_god")
            ).filter(String::isNotBlank).joinToString(" · "),
            "喜神" to listOf(
                BoardJson.str(yongShen, "xi_shen"),
                BoardJson.str(yongShen, "xi_shen_god")
            ).filter(String::isNotBlank).joinToString(" · "),
            "忌神" to BoardJson.strArray(yongShen, "ji_shen").joinToString("、")
        )
    )

    DetailHeading("调候依据")
    DetailFields(
        listOf(
            "月令气候" to BoardJson.str(yongShen, "climate"),
            "调候取用" to listOf(
                BoardJson.str(yongShen, "tiaohou_stem"),
                BoardJson.str(yongShen, "tiaohou_element"),
                BoardJson.str(yongShen, "tiaohou_god")
            ).filter(String::isNotBlank).joinToString(" · "),
            "调候优先" to when (BoardJson.bool(yongShen, "tiaohou_priority")) {
                true -> "是"
                false -> "否"
                null -> ""
            }
        )
    )
    // Each optional note is drawn only when non-blank, so an absent note leaves no empty text
    // block.
    BoardJson.str(yongShen, "tiaohou_note").takeIf(String::isNotBlank)?.let {
        DetailText(it)
    }
    BoardJson.str(yongShen, "tiaohou_classic_note").takeIf(String::isNotBlank)?.let {
        DetailText("经典参考：$it", muted = true)
    }
    BoardJson.str(yongShen, "summary").takeIf(String::isNotBlank)?.let {
        DetailText(it)
    }
}

/**
 * Shows the luck-period start data, then a horizontally scrolling row of luck periods and a row of
 * years, each followed by the detail card for the chosen entry. A choice is remembered by the
 * entry's index or year string, not by its position in the list.
 */
@Composable
private fun BaziFortune(payload: FlexValue) {
    val dayun = BoardJson.array(payload, "dayun")
    val liunian = BoardJson.array(payload, "liunian")
    // Null means nothing has been chosen yet, so the first entry is shown as active.
    var selectedDayun by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    var selectedYear by rememberSaveable {
        mutableStateOf<String?>(null)
    }

    DetailHeading("大运排盘")
    val startAge = BoardJson.int(payload, "dayun_start_age")
    val startMonths = BoardJson.int(payload, "dayun_start_months")
    val direction = when (BoardJson.bool(payload, "dayun_forward")) {
        true -> "顺排"
        false -> "逆排"
        null -> "方向未提供"
    }
    // Example: startAge 3, startMonths 4 and dayun_forward true give "3岁4个月起运 · 顺排". A missing
    // month count drops only the month part.
    DetailText(
        text = if (startAge == null) {
            "起运年龄未提供"
        } else {
            "${startAge}岁" +
                (startMonths?.let { "${it}个月" } ?: "") +
                "起运 · $direction"
        }
    )
    DetailText(
        text = BoardJson.str(payload, "dayun_start_detail").ifBlank { "起运依据未提供" },
        muted = true
    )

    if (dayun.isEmpty()) {
        DetailText("当前记录暂无大运数据。")
    } else {
        // If the saved index matches no entry, for instance after the payload changes, the first
        // period is used. This guarantees the card has an item whenever the list is non-empty, and
        // first() cannot fail here.
        val activeDayun = dayun.firstOrNull {
            BoardJson.str(it, "index") == selectedDayun
        } ?: dayun.first()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            dayun.forEach { item ->
                val index = BoardJson.str(item, "index")
                // The label puts the ganzhi and the age range on two lines. The test tag and the
                // click both use the index string, so entries with duplicate indexes would share a
                // tag and a selection.
                DetailAction(
                    label = "${BoardJson.str(item, "ganzhi")}\n" +
                        "${BoardJson.str(item, "start_age")}–${BoardJson.str(item, "end_age")}岁",
                    selected = item == activeDayun,
                    modifier = Modifier.testTag("bazi-dayun-$index"),
                    onClick = { selectedDayun = index }
                )
            }
        }
        DetailText(
            "左右滑动选择大运；下方显示所选大运详情。",
            muted = true
        )
        FortuneDetail(payload, "dayun", "index", activeDayun)
    }

    HorizontalDivider(color = MXTheme.folioRule)
    DetailHeading("流年细盘")
    if (liunian.isEmpty()) {
        DetailText("当前记录暂无流年数据。")
    } else {
        // Uses the same fallback as the luck periods: an unknown saved year selects the first
        // year.
        val activeYear = liunian.firstOrNull {
            BoardJson.str(it, "year") == selectedYear
        } ?: liunian.first()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            liunian.forEach { item ->
                val year = BoardJson.str(item, "year")
                DetailAction(
                    label = "$year\n${BoardJson.str(item, "ganzhi")}",
                    selected = item == activeYear,
                    modifier = Modifier.testTag("bazi-year-$year"),
                    onClick = { selectedYear = year }
                )
            }
        }
        FortuneDetail(payload, "liunian", "year", activeYear)
        DetailText(
            text = "按此次排盘返回的年份范围展示。流月、流日、流时和岁运专属神煞尚未由当前接口提供，不以本命神煞替代。",
            muted = true
        )
    }
}

/**
 * Draws the bordered detail card for one luck period or year. Extra fields come from
 * BaziDisplayData.fortuneExtra, which receives the payload, the group, the key field name and the
 * item. When it returns null, the extended rows stay blank and a notice is shown. The callers pass
 * the group "dayun" or "liunian"; it also sets the test tag and decides whether the 立春 row
 * appears.
 */
@Composable
private fun FortuneDetail(
    payload: FlexValue,
    group: String,
    keyName: String,
    item: FlexValue
) {
    val extra = BaziDisplayData.fortuneExtra(payload, group, keyName, item)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.7.dp, MXTheme.folioRule)
            .padding(12.dp)
            .testTag("bazi-$group-detail"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        DetailHeading(BoardJson.str(item, "ganzhi"))
        // The 藏干副星 row has one line per hidden stem, showing stem and element together, then a
        // middle dot and the ten god, e.g. "甲木 · 正财".
        DetailFields(
            listOf(
                "纳音" to BoardJson.str(item, "nayin"),
                "十神" to BoardJson.str(extra, "ten_god"),
                "藏干副星" to BaziDisplayData.hidden(BoardJson.array(extra, "hidden_stems"))
                    .joinToString("\n") { hidden ->
                        "${hidden.stem}${hidden.element} · ${hidden.tenGod}"
                    },
                "星运" to BoardJson.str(extra, "star_luck"),
                "自坐" to BoardJson.str(extra, "self_sitting"),
                "旬空" to BoardJson.str(extra, "xun_kong")
            )
        )
        if (group == "liunian") {
            DetailFields(
                listOf("立春交节" to BoardJson.str(item, "lichun"))
            )
        }
        if (extra == null) {
            DetailText(
                "此记录未保存岁运扩展字段。服务端更新后重新排盘可获取，原档案不会被覆盖。",
                muted = true
            )
        }
    }
}

/**
 * Lists each spirit star with the pillars where it actually appears, then lists the branch
 * relations. A pillar counts as seen when spirit.matches accepts it; otherwise the spirit's
 * candidates are shown instead.
 */
@Composable
private fun BaziRelations(payload: FlexValue) {
    val pillars = BaziDisplayData.pillars(payload)
    val spirits = BaziDisplayData.spirits(payload)

    DetailHeading("神煞与实见位置")
    DetailText(
        "区分查表得到的候选位置与四柱中实际出现的位置；候选不等于命中。",
        muted = true
    )
    // The empty notice does not stop the loop that follows; with no spirits the loop simply draws
    // nothing.
    if (spirits.isEmpty()) {
        DetailText("当前结果未提供神煞信息。")
    }
    spirits.forEach { spirit ->
        val actual = pillars.filter(spirit::matches)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(0.6.dp, MXTheme.folioRule)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            DetailText(spirit.name)
            // When no pillar matches, the text falls back in order: the joined candidate branches,
            // then the spirit's target, then 未提供.
            DetailText(
                text = if (actual.isEmpty()) {
                    "四柱未见 · 候选 ${
                        spirit.branches.joinToString("、").ifBlank {
                            spirit.target.ifBlank { "未提供" }
                        }
                    }"
                } else {
                    "实见 ${actual.joinToString("、") { "${it.label}·${it.ganzhi}" }}"
                },
                muted = true
            )
            if (spirit.type.isNotBlank()) {
                DetailText(spirit.type, muted = true)
            }
            if (spirit.note.isNotBlank()) {
                DetailText(spirit.note, muted = true)
            }
        }
    }

    DetailHeading("刑冲合害")
    val relations = BoardJson.array(payload, "branch_relations")
    if (relations.isEmpty()) {
        DetailText("当前结果未记录地支关系。")
    }
    // Each relation record becomes one line of text through BaziDisplayData.relation, in payload
    // order.
    relations.forEach { relation ->
        DetailText(BaziDisplayData.relation(relation))
    }
}

/**
 * Shows birth time, solar-term boundaries and auxiliary palaces, taken from the professional block
 * returned by BaziDisplayData.professional, plus a few top-level payload fields. When that block
 * is null, only the top-level rows can carry values, and a closing notice says the details were
 * not stored.
 */
@Composable
private fun BaziBirthInfo(payload: FlexValue) {
    val professional = BaziDisplayData.professional(payload)
    val birthInfo = BoardJson.dict(professional, "birth_info")

    DetailHeading("排盘资料与历法")
    // Replacing T turns a value shaped like yyyy-MM-ddTHH:mm into yyyy-MM-dd HH:mm for display.
    // Gender values other than male or female show blank.
    DetailFields(
        listOf(
            "出生时间" to BoardJson.str(payload, "birth_datetime").replace('T', ' '),
            "计算用时" to BoardJson.str(payload, "true_solar_datetime").replace('T', ' '),
            "农历" to BoardJson.str(birthInfo, "lunar_date"),
            "生肖" to BoardJson.str(payload, "zodiac"),
            "性别" to when (BoardJson.str(birthInfo, "gender")) {
                "male" -> "男"
                "female" -> "女"
                else -> ""
            }
        )
    )
    // Each neighbouring solar term shows its name and time joined by a middle dot, dropping
    // whichever of the two is blank.
    DetailFields(
        listOf(
            "前一节" to listOf("name", "datetime")
                .map { BoardJson.str(BoardJson.dict(birthInfo, "previous_jie"), it) }
                .filter(String::isNotBlank)
                .joinToString(" · "),
            "后一节" to listOf("name", "datetime")
                .map { BoardJson.str(BoardJson.dict(birthInfo, "next_jie"), it) }
                .filter(String::isNotBlank)
                .joinToString(" · ")
        )
    )
    professional?.let { values ->
        val convention = BoardJson.dict(values, "convention")
        DetailText(
            text = "${BoardJson.str(convention, "year_boundary")}换年 · " +
                "${BoardJson.str(convention, "month_boundary")}换月",
            muted = true
        )
        // Only an explicit true selects the corrected-time wording; false and a missing flag both
        // show the no-correction text.
        DetailText(
            text = if (BoardJson.bool(convention, "longitude_correction") == true) {
                "计算用时沿用后端经度与真太阳时校正；节气时刻按服务端历法口径显示。"
            } else {
                "此次未使用经度校正。"
            },
            muted = true
        )
    }

    DetailHeading("胎元 · 胎息 · 命身宫")
    // Each pair is a key followed by a label. The map turns the label into the row title and joins
    // the ganzhi and nayin of the nested record as the value.
    DetailFields(
        listOf(
            "tai_yuan" to "胎元",
            "tai_xi" to "胎息",
            "ming_gong" to "命宫",
            "shen_gong" to "身宫"
        ).map { (key, label) ->
            label to listOf(
                BoardJson.str(BoardJson.dict(birthInfo, key), "ganzhi"),
                BoardJson.str(BoardJson.dict(birthInfo, key), "nayin")
            ).filter(String::isNotBlank).joinToString(" · ")
        }
    )

    if (professional == null) {
        DetailText(
            "这些历法细项未存入此记录。需后端支持扩展字段；不会在手机端另算一套或伪造结果。",
            muted = true
        )
    }
    DetailText(
        "命理内容用于传统文化研究与自我理解，不用于医疗、投资等现实决策。",
        muted = true
    )
}
