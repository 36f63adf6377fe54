/*
 * Renders a six-line divination result from a loosely typed payload: a title block, a strip of
 * cast metadata, a row of four tabs, and the body of the chosen tab, with every value read through
 * BoardJson lookups. The tab shown comes from the caller's selected when it names a known tab,
 * otherwise from a saveable local string. Clicks go to onSelected when one is supplied, otherwise
 * they update the local state. Each tab body is its own private composable that reads its own
 * sub-object and shows a placeholder when that data is absent. Small shared helpers draw headings,
 * hairline dividers and empty states.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.FolioSeal

/**
 * Accent colour for the active tab and its underline, heading bars, the xunkong value, the 用神 cell
 * and the 趋势 label.
 */
private val liuyaoRed = Color(0xFFA63D2F)
/**
 * Tab labels in display order. They are also the only values accepted from the caller's selected,
 * and the strings matched by the when below. Renaming one means updating that when and the literal
 * default of localSelected too.
 */
private val liuyaoSections = listOf("卦象", "四柱", "用神", "断语")

/** LiuyaoBoardView 带 meta 的四分页。 */
@Composable
fun LiuyaoResultView(
    payload: FlexValue,
    selected: String? = null,
    onSelected: ((String) -> Unit)? = null,
) {
    val primary = BoardJson.dict(payload, "primary_hexagram")
    val changed = BoardJson.dict(payload, "changed_hexagram")
    // Both hexagram objects must be present and non-empty. If either is missing, only this message
    // is shown, with no meta strip and no tabs.
    if (primary?.asObject().isNullOrEmpty() || changed?.asObject().isNullOrEmpty()) {
        Text(
            text = "卦盘暂时无法展开，请稍后重试",
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
        )
        // Returning here also skips the rememberSaveable call below, so the local tab state exists
        // only while both hexagrams are present.
        return
    }
    // Defaults to the hexagram tab. rememberSaveable keeps the choice across configuration changes
    // and recreation.
    var localSelected by rememberSaveable { mutableStateOf("卦象") }
    // 外部传入的分页不在列表内时退回本地选择
    val section = selected?.takeIf { it in liuyaoSections } ?: localSelected
    // meta may be null and is passed on as is. Every reader below takes a nullable value.
    val meta = BoardJson.dict(payload, "meta")
    Column(
        modifier = Modifier.fillMaxWidth().testTag("liuyao-result"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                FolioSeal("爻", 11)
                Text("六爻卜卦 · 排盘结果", style = MXFont.heading(18).copy(letterSpacing = 1.5.sp), color = MXTheme.inkBlack)
            }
            val question = BoardJson.str(meta, "question")
            // Only whether a question exists matters here: it picks one of two fixed mottos. The
            // question text itself appears in the meta strip.
            Text(
                text = if (question.isNotEmpty()) "观卦察变 · 以象决疑" else "动静相参 · 观象察变",
                modifier = Modifier.padding(start = 46.dp),
                style = MXFont.body(13),
                color = MXTheme.textMuted,
            )
            Hairline()
        }
        LiuyaoMetaStrip(meta)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            liuyaoSections.forEach { item ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clickable {
                            // With a callback, the click leaves localSelected untouched. The
                            // highlighted tab then changes only once the caller passes the new
                            // label back as selected.
                            if (onSelected == null) localSelected = item else onSelected(item)
                        }
                        .testTag("liuyao-section-$item"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = item,
                        style = MXFont.body(14).copy(
                            fontWeight = if (section == item) FontWeight.SemiBold else FontWeight.Normal,
                            letterSpacing = 1.2.sp,
                        ),
                        color = if (section == item) liuyaoRed else MXTheme.textSecondary,
                    )
                    Spacer(Modifier.height(7.dp))
                    // The underline keeps its height even when transparent, so active and inactive
                    // tabs stay the same height and their labels line up.
                    Box(Modifier.fillMaxWidth().height(1.6.dp).background(if (section == item) liuyaoRed else Color.Transparent))
                }
            }
        }
        // The hexagram tab is the else branch, so any label that matches none of the others also
        // lands there.
        when (section) {
            "四柱" -> LiuyaoPillars(meta)
            "用神" -> LiuyaoYongShen(payload)
            "断语" -> LiuyaoAssessment(payload)
            else -> LiuyaoBoardView(payload)
        }
    }
}

@Composable
private fun LiuyaoMetaStrip(meta: FlexValue?) {
    val question = BoardJson.str(meta, "question")
    // Every 'T' becomes a space, then a trailing offset of the form +hh:mm or -hh:mm, or a final
    // Z, is stripped. For example, "T10:15:00-05:00" becomes " 10:15:00". Seconds and fractions
    // are kept, and an offset without a colon, such as +0800, is left in place.
    val castTime = BoardJson.str(meta, "cast_time").replace('T', ' ')
        .replace(Regex("([+-]\\d\\d:\\d\\d|Z)$"), "")
    // Unknown or empty method codes fall back to the same placeholder as a missing time.
    val method = when (BoardJson.str(meta, "cast_method")) {
        "manual" -> "手动指定"
        "time" -> "时间起卦"
        "coin" -> "金钱卦"
        "yarrow" -> "大衍筮法"
        else -> "未载"
    }
    // Three equal-weight cells, each a label over a value. Only the question gets its own
    // placeholder wording when empty.
    val cells = listOf(
        "问事" to question.ifEmpty { "随问起卦" },
        "起卦时间" to castTime.ifEmpty { "未载" },
        "方式" to method,
    )
    Column {
        Hairline()
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
            cells.forEachIndexed { index, cell ->
                if (index > 0) Box(Modifier.width(0.5.dp).height(42.dp).background(MXTheme.inkMedium.copy(alpha = 0.14f)))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(cell.first, style = MXFont.caption(11), color = MXTheme.textMuted)
                    // Long values are cut off after two lines.
                    Text(
                        cell.second,
                        style = MXFont.body(12),
                        color = MXTheme.inkBlack,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }
        }
        Hairline()
    }
}

@Composable
private fun LiuyaoPillars(meta: FlexValue?) {
    val pillars = BoardJson.dict(meta, "four_pillars")
    // A missing or empty four_pillars object replaces the whole tab, heading included, with the
    // placeholder.
    if (pillars?.asObject().isNullOrEmpty()) {
        EmptySection("四柱信息未载")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        SectionHeading("四柱定时")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is a display label and its payload key. A single missing pillar shows a
            // dash in its own cell without hiding the others.
            listOf("年" to "year", "月" to "month", "日" to "day", "时" to "hour").forEach { (label, key) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(MXTheme.inkBlack.copy(alpha = 0.025f))
                        .padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(label, style = MXFont.caption(10), color = MXTheme.textMuted)
                    Text(BoardJson.str(pillars, key).ifEmpty { "—" }, style = MXFont.heading(19), color = MXTheme.inkBlack)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
            Text("旬空", style = MXFont.caption(12), color = MXTheme.textMuted)
            Spacer(Modifier.weight(1f))
            Text(BoardJson.str(pillars, "xunkong").ifEmpty { "未载" }, style = MXFont.heading(16), color = liuyaoRed)
        }
        Hairline()
    }
}

@Composable
private fun LiuyaoYongShen(payload: FlexValue?) {
    val yongShen = BoardJson.dict(payload, "yong_shen")
    if (yongShen?.asObject().isNullOrEmpty()) {
        EmptySection("用神信息未载")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        SectionHeading("用神生克")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The cells read 原神 → 用神 ← 忌神 ← 仇神. Index 1 gets the right arrow, and indices 2 and 3
            // get left arrows. Arrows take their natural width and the four cells share the rest
            // equally. The 用神 cell reads the liu_qin key.
            listOf(
                "原神" to BoardJson.str(yongShen, "yuan_shen"),
                "用神" to BoardJson.str(yongShen, "liu_qin"),
                "忌神" to BoardJson.str(yongShen, "ji_shen"),
                "仇神" to BoardJson.str(yongShen, "chou_shen"),
            ).forEachIndexed { index, pair ->
                if (index > 0) Text(if (index == 1) "→" else "←", style = MXFont.body(12), color = MXTheme.textHint)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(pair.first, style = MXFont.caption(10), color = MXTheme.textMuted)
                    // Highlighting is keyed on the label string, so renaming "用神" above also
                    // requires changing this check.
                    Text(
                        pair.second.ifEmpty { "未载" },
                        style = MXFont.heading(13),
                        color = if (pair.first == "用神") liuyaoRed else MXTheme.inkBlack,
                    )
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The position is wrapped in 第…爻, so a missing value renders as 第—爻.
            Text("第${BoardJson.str(yongShen, "position").ifEmpty { "—" }}爻", style = MXFont.body(14), color = MXTheme.textSecondary)
            Spacer(Modifier.weight(1f))
            Text(BoardJson.str(yongShen, "wang_shuai").ifEmpty { "未载" }, style = MXFont.body(14), color = MXTheme.stoneBlue)
        }
        val note = BoardJson.str(yongShen, "note")
        // The note row is omitted entirely when empty, rather than showing a placeholder.
        if (note.isNotEmpty()) Text(note, style = MXFont.body(14), color = MXTheme.inkBlack)
    }
}

@Composable
private fun LiuyaoAssessment(payload: FlexValue?) {
    val assessment = BoardJson.dict(payload, "assessment")
    val interpretation = BoardJson.dict(payload, "interpretation")
    // Rows are collected in a fixed order: trend, summary, one 要点 row per key factor, timing, then
    // advice. Empty strings for the single-value fields are skipped.
    val rows = mutableListOf<Pair<String, String>>()
    BoardJson.str(assessment, "overall_trend").takeIf(String::isNotEmpty)?.let { rows += "趋势" to it }
    BoardJson.str(assessment, "summary").takeIf(String::isNotEmpty)?.let { rows += "总断" to it }
    BoardJson.strArray(assessment, "key_factors").forEach { rows += "要点" to it }
    BoardJson.str(assessment, "timing").takeIf(String::isNotEmpty)?.let { rows += "时机" to it }
    BoardJson.str(assessment, "advice").takeIf(String::isNotEmpty)?.let { rows += "建议" to it }
    // The fallback runs only when the assessment yields no rows at all. It joins the non-empty
    // interpretation notes with newlines into one 卦断 row. For example, with only focus_note and
    // primary_yao set, the row shows those two texts on two lines.
    if (rows.isEmpty()) {
        val fallback = listOf(
            BoardJson.str(interpretation, "moving_yao_count_note"),
            BoardJson.str(interpretation, "focus_note"),
            BoardJson.str(interpretation, "primary_yao"),
        ).filter(String::isNotEmpty).joinToString("\n")
        if (fallback.isNotEmpty()) rows += "卦断" to fallback
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        SectionHeading("断语")
        // Unlike the other tabs, the heading stays visible above the empty message here.
        if (rows.isEmpty()) {
            EmptySection("断语信息未载")
        } else {
            rows.forEach { (label, content) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
                    // Labels sit in a fixed 46dp column so that all contents start at the same x
                    // position. Only the trend label uses the accent colour.
                    Text(label, modifier = Modifier.width(46.dp), style = MXFont.heading(12), color = if (label == "趋势") liuyaoRed else MXTheme.textMuted)
                    Text(content, modifier = Modifier.weight(1f), style = MXFont.body(14), color = MXTheme.inkBlack)
                }
                // A divider follows every row, including the last.
                Hairline()
            }
        }
    }
}

@Composable
private fun SectionHeading(title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 18×2dp accent bar precedes the title.
        Box(Modifier.width(18.dp).height(2.dp).background(liuyaoRed))
        Text(title, modifier = Modifier.padding(start = 8.dp), style = MXFont.heading(15), color = MXTheme.inkBlack)
    }
}

@Composable
private fun Hairline() = Box(Modifier.fillMaxWidth().height(0.5.dp).background(MXTheme.inkMedium.copy(alpha = 0.13f)))

@Composable
private fun EmptySection(message: String) {
    // Fixed 120dp tall box with the message centred, whatever the message length.
    Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
        Text(message, style = MXFont.body(14), color = MXTheme.textMuted)
    }
}
