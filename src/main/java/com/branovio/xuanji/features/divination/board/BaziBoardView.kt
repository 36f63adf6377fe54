/*
 * Draws a Bazi four-pillar chart from a FlexValue payload as a bordered table, with a bottom sheet
 * of per-pillar details, plus a separate bar list of five-element weights. BaziBoardView gets
 * pillars and spirits from BaziDisplayData, then draws a header row of pillar labels and one
 * TableRow per attribute. Every row walks the same pillar list, so the columns line up. Tapping a
 * header stores that pillar's key in saveable state, which opens the sheet, and dismissing or
 * closing the sheet clears it. compact hides the ten-god line, every row after 地支 and the reading
 * notes. BaziElementBars reads element_score and draws bars only when all five scores are usable.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import kotlin.math.roundToInt

@Composable
fun BaziBoardView(
    payload: FlexValue,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val pillars = BaziDisplayData.pillars(payload)
    val spirits = BaziDisplayData.spirits(payload)
    // Stores the pillar key rather than the pillar, so rememberSaveable can keep it across
    // recreation; the sheet looks the key up again in the current pillars.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // The 天干 and 地支 rows read the stem and branch as the first and last character, so any pillar whose
    // ganzhi is not exactly two characters hides the whole board. An empty pillar list passes this
    // check and draws only the label column.
    val invalid = pillars.any { it.ganzhi.length != 2 }
    if (invalid) {
        DetailText("四柱字段不完整，请重新排盘或查看原档案。")
        return
    }
    Column(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(width = 0.7.dp, color = MXTheme.folioRule)
                .background(MXTheme.paperWhite)
                .testTag("bazi-continuous-table")
        ) {
            // IntrinsicSize.Min sizes the row to its tallest child, so the label box and each
            // column can use fillMaxHeight and their backgrounds span the full row height.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                Box(Modifier.width(42.dp).fillMaxHeight().background(MXTheme.paperWarm.copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
                    Text("四柱", style = MXFont.body(12), color = MXTheme.textSecondary)
                }
                pillars.forEach { pillar ->
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .background(if (pillar.key == "day") MXTheme.inkJade.copy(alpha = 0.08f) else MXTheme.paperWhite),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { selected = pillar.key }.testTag("bazi-pillar-${pillar.key}").padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(pillar.label, style = MXFont.heading(13))
                                Icon(Icons.Default.ExpandMore, contentDescription = "查看${pillar.label}详情", modifier = Modifier.size(14.dp), tint = MXTheme.textSecondary)
                            }
                            // A blank ten-god shows 暂无, and the day pillar's ten-god is drawn in
                            // cinnabar.
                            if (!compact) Text(pillar.tenGod.ifBlank { "暂无" }, style = MXFont.body(12), color = if (pillar.key == "day") MXTheme.cinnabar else MXTheme.textSecondary)
                        }
                    }
                }
            }
            // Each cell takes one character of the two-character ganzhi; for "甲子" this row shows 甲
            // and the next row shows 子.
            TableRow("天干", pillars, true) { it.ganzhi.take(1) }
            TableRow("地支", pillars, true) { it.ganzhi.takeLast(1) }
            if (!compact) {
                // Writes one "stem tenGod" line per hidden stem; a pillar with no hidden stems
                // joins to an empty string and shows 暂无.
                TableRow("藏干\n副星", pillars) { pillar ->
                    pillar.hidden.joinToString("\n") { "${it.stem} ${it.tenGod}" }.ifBlank { "暂无" }
                }
                TableRow("星运", pillars) { it.starLuck.ifBlank { "未提供" } }
                TableRow("自坐", pillars) { it.selfSitting.ifBlank { "未提供" } }
                TableRow("旬空", pillars) { it.xunKong.ifBlank { "未提供" } }
                TableRow("纳音", pillars) { it.nayin.ifBlank { "暂无" } }
                // Keeps only non-void spirits that match this pillar, with duplicate names
                // removed. A blank result shows 未提供 when the payload has no spirits at all, and 无
                // when spirits exist but none fall on this pillar.
                TableRow("实见\n神煞", pillars) { pillar ->
                    spirits.filter { !it.isVoid && it.matches(pillar) }.map { it.name }.distinct().joinToString("\n")
                        .ifBlank { if (spirits.isEmpty()) "未提供" else "无" }
                }
            }
        }
        if (!compact) {
            // The state is remembered inside the non-compact branch, so it only exists while
            // compact is false.
            var explain by rememberSaveable { mutableStateOf(false) }
            DetailAction(if (explain) "收起读盘说明" else "如何读盘 · 查看说明", onClick = { explain = !explain }, modifier = Modifier.padding(top = 10.dp).fillMaxWidth())
            if (explain) DetailText("点年、月、日、时柱查看完整细节。星运以日干为基准，自坐以本柱天干为基准；旬空是该柱所在旬的空支，不代表所有空支都在命局实见。", muted = true, modifier = Modifier.padding(top = 8.dp))
            // A null from professional means the record lacks the extended fields, such as 星运 and
            // 自坐, so a note explains why those cells read 未提供.
            if (BaziDisplayData.professional(payload) == null) {
                DetailText("此记录尚无星运、自坐等扩展字段。原盘仍完整保留；服务端更新后，新排命盘可显示这些内容。", muted = true, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
    // If the saved key matches no current pillar, nothing is shown, but selected keeps its value.
    // Because the invalid check returns early, the sheet never opens for an invalid board.
    val pillar = selected?.let { key -> pillars.firstOrNull { it.key == key } }
    pillar?.let { p ->
        ModalBottomSheet(onDismissRequest = { selected = null }, containerColor = MXTheme.paperWhite) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                DetailHeading("${p.label} · ${p.ganzhi}")
                // The sheet lists each hidden stem with its element and ten-god, one per line,
                // giving more than the table cell shows.
                DetailFields(listOf("十神" to p.tenGod, "阴阳五行" to p.nature, "藏干副星" to p.hidden.joinToString("\n") { "${it.stem}${it.element} · ${it.tenGod}" }, "星运" to p.starLuck, "自坐" to p.selfSitting, "旬空" to p.xunKong, "纳音" to p.nayin))
                DetailHeading("本柱实见神煞")
                // Uses the same filter as the 实见神煞 row, but joins names with 、 and does not remove
                // duplicates.
                val hit = spirits.filter { !it.isVoid && it.matches(p) }.joinToString("、") { it.name }
                DetailText(hit.ifBlank { "当前结果未记录实见神煞" })
                DetailAction("关闭柱详情", onClick = { selected = null })
            }
        }
    }
}

/**
 * Draws a divider, a 42dp label box and one equal-weight cell per pillar, matching the header
 * widths. When prominent is set, the row uses 27sp heading text with less padding and shows the
 * day pillar in cinnabar.
 */
@Composable
private fun TableRow(label: String, pillars: List<BaziPillar>, prominent: Boolean = false, value: (BaziPillar) -> String) {
    HorizontalDivider(thickness = 0.5.dp, color = MXTheme.folioRule.copy(alpha = 0.65f))
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Box(Modifier.width(42.dp).fillMaxHeight().background(MXTheme.paperWarm.copy(alpha = 0.55f)).padding(horizontal = 2.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
            Text(label, color = MXTheme.textSecondary, style = MXFont.body(12).copy(lineHeight = 17.sp), textAlign = TextAlign.Center)
        }
        pillars.forEach { pillar ->
            Box(Modifier.weight(1f).fillMaxHeight().background(if (pillar.key == "day") MXTheme.inkJade.copy(alpha = 0.045f) else Color.Transparent).padding(horizontal = 2.dp, vertical = if (prominent) 4.dp else 8.dp), contentAlignment = Alignment.TopCenter) {
                Text(
                    value(pillar),
                    color = if (prominent && pillar.key == "day") MXTheme.cinnabar else MXTheme.inkBlack,
                    textAlign = TextAlign.Center,
                    style = if (prominent) MXFont.heading(27).copy(lineHeight = 34.sp) else MXFont.body(13).copy(lineHeight = 20.sp)
                )
            }
        }
    }
}

@Composable
fun BaziElementBars(payload: FlexValue, modifier: Modifier = Modifier, showTitle: Boolean = true) {
    // Scores are looked up by element character, so the payload's element_score keys must be 木, 火,
    // 土, 金 and 水.
    val scores = BoardJson.dict(payload, "element_score")
    val elements = listOf("木" to Color(0xFF3F7162), "火" to MXTheme.cinnabar, "土" to Color(0xFFAD8C52), "金" to Color(0xFF78858A), "水" to Color(0xFF3B7395))
    // Any score that is missing, not finite or negative becomes null here.
    val values = elements.map { (name, _) -> BoardJson.double(scores, name)?.takeIf { it.isFinite() && it >= 0 } }
    // Bars are drawn only when all five values are present and their total is above zero;
    // otherwise a note says missing scores are not replaced with zero.
    if (values.any { it == null } || values.filterNotNull().sum() <= 0) {
        DetailText("五行数据尚不完整，不以零值替代缺失项。", muted = true); return
    }
    val total = values.filterNotNull().sum()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (showTitle) DetailHeading("五行力量")
        elements.forEachIndexed { index, (name, color) ->
            val value = values[index]!!
            // Each element is rounded on its own. For scores 2, 3, 1, 4, 0 the total is 10, so 木
            // shows 20%. For scores 1, 1, 1, 0, 0 each of the first three shows 33%, which sums to
            // 99.
            val pct = (value / total * 100).roundToInt()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DetailText(name)
                // The progress is the element's share of the total, so it always falls between 0
                // and 1.
                LinearProgressIndicator(progress = { (value / total).toFloat() }, modifier = Modifier.weight(1f).height(6.dp), color = color, trackColor = MXTheme.paperWarm)
                DetailText("$pct%", muted = true)
                // Shows the raw weight as formatted by BaziDisplayData.number, next to the
                // relative percentage.
                DetailText("权重 ${BaziDisplayData.number(value)}", muted = true)
            }
        }
        DetailText("百分比仅表示此盘五行权重的相对占比。", muted = true)
    }
}
