/*
 * Renders a Da Liu Ren result payload as one of three sections, chosen by a bottom tab row.
 * LiurenResultView decides the visible section from the caller's selection or its own saved state.
 * It then hands the same payload to the lessons, board or patterns renderer. The lessons view
 * reads the three passes through BoardJson with simplified and traditional key pairs. The patterns
 * view merges two string lists with a flattened spirits object into name and detail cards laid out
 * two per row. Missing text shows as a dash, and empty groups are skipped.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 大六壬结果页底部切换的三个段落。 */
private val liurenSections = listOf("课传", "天地盘", "神煞")

/**
 * 大六壬结果：课传 / 天地盘 / 神煞 由底部切换栏选择，默认显示天地盘。
 * selected 为有效段名时以其为准；点击时有 onSelected 则交给它，否则记在本地状态里。
 */
@Composable
fun LiurenResultView(payload: FlexValue, selected: String? = null, onSelected: ((String) -> Unit)? = null) {
    // rememberSaveable keeps the local choice across recomposition and configuration changes; it
    // starts on 天地盘.
    var localSelected by rememberSaveable { mutableStateOf("天地盘") }
    // A selected value outside liurenSections, including null or an unknown name, falls back to
    // localSelected, so callers cannot push the view into an unrendered section.
    val activeSelected = selected?.takeIf { it in liurenSections } ?: localSelected
    // When onSelected is present, invoke returns Unit, so the elvis branch never runs and local
    // state is left alone; the visible section then changes only if the caller passes the new name
    // back as selected.
    fun select(section: String) {
        onSelected?.invoke(section) ?: run { localSelected = section }
    }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("liuren-result"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The else branch covers 天地盘 and any other value, so the board is the fallback view.
        when (activeSelected) {
            "课传" -> LiurenLessons(payload)
            "神煞" -> LiurenPatterns(payload)
            else -> LiurenBoardView(payload)
        }
        // 等分底部切换带：三个定宽段落，每段中心对齐，带下划线标记当前
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab takes weight 1f, so the three tabs split the row width equally whatever
            // their label lengths.
            for (section in liurenSections) {
                Column(
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp).clickable { select(section) }
                        .testTag("liuren-section-$section"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = section,
                        color = if (activeSelected == section) MXTheme.inkBlack else MXTheme.textMuted,
                        style = MXFont.body(15).copy(fontWeight = if (activeSelected == section) FontWeight.SemiBold else FontWeight.Normal),
                    )
                    Spacer(Modifier.height(7.dp))
                    // The underline box is drawn for every tab and is only made transparent when
                    // inactive, so switching tabs never changes the tab height.
                    Box(
                        modifier = Modifier.fillMaxWidth(0.72f).height(1.5.dp)
                            .background(if (activeSelected == section) MXTheme.cinnabar else Color.Transparent),
                    )
                }
            }
        }
    }
}

@Composable
private fun LiurenLessons(payload: FlexValue) {
    // The passes object is looked up once and shared by all three cards.
    val passes = BoardJson.dict(payload, "三传")
    // Each pass is tried under its simplified and traditional key; the card label always shows the
    // first, simplified, key.
    val orderedKeys = listOf(listOf("初传", "初傳"), listOf("中传", "中傳"), listOf("末传", "末傳"))
    // Roles are matched to passes by index, so this list must stay the same length and order as
    // orderedKeys.
    val roles = listOf("发用", "移易", "归宿")
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // 四课排成一条带，置于三传上方
        FourLessonsStrip(payload, false)
        Text("三传", color = MXTheme.inkCharcoal, style = MXFont.heading(13))
        // 三传卡等宽排列，卡与卡之间以箭头相连
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            for (index in orderedKeys.indices) {
                val keys = orderedKeys[index]
                // The key pair is spread into the vararg lookup.
                val pass = BoardJson.passData(passes, *keys.toTypedArray())
                // Only the first pass gets the cinnabar tint, border and branch colour.
                val first = index == 0
                Column(
                    modifier = Modifier.weight(1f).heightIn(min = 94.dp)
                        .background((if (first) MXTheme.cinnabar else MXTheme.inkBlack).copy(alpha = if (first) 0.055f else 0.025f))
                        .border(0.6.dp, if (first) MXTheme.cinnabar.copy(alpha = 0.35f) else MXTheme.folioRule)
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(keys.first(), color = MXTheme.textMuted, style = MXFont.caption(10))
                    Text(pass.branch.ifEmpty { "—" }, color = if (first) MXTheme.cinnabar else MXTheme.inkBlack, style = MXFont.title(25))
                    // Empty parts are dropped before joining, e.g. general "A" with an empty
                    // relation gives "A", and both empty gives "—".
                    Text(listOf(pass.general, pass.relation).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "—" }, color = MXTheme.textSecondary, style = MXFont.caption(9), maxLines = 1)
                    Text(roles[index], color = Color(0xFF6B8A4A), style = MXFont.heading(9))
                }
                // Arrows go only between cards, so three passes produce two arrows.
                if (index < orderedKeys.lastIndex) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), MXTheme.textHint)
                }
            }
        }
    }
}

@Composable
private fun LiurenPatterns(payload: FlexValue) {
    // Each pattern list is requested under two key names.
    val lessonPatterns = BoardJson.stringValues(payload, "格局", "课体")
    val extendedPatterns = BoardJson.stringValues(payload, "课体_扩展", "扩展格局")
    val spirits = flattenNamedValues(BoardJson.dict(payload, "神煞"))
    Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        // The placeholder shows only when all three sources are empty; otherwise each group hides
        // itself when empty.
        if (lessonPatterns.isEmpty() && extendedPatterns.isEmpty() && spirits.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(140.dp), Alignment.Center) {
                Text("当前课式暂无课体、扩展格局与神煞数据", color = MXTheme.textMuted, style = MXFont.body(14))
            }
        } else {
            // Plain pattern strings get an empty detail, so their cards show the name line alone.
            LiurenPatternGroup("课体", lessonPatterns.map { it to "" }, MXTheme.inkBlack)
            LiurenPatternGroup("扩展格局", extendedPatterns.map { it to "" }, MXTheme.stoneBlue)
            LiurenPatternGroup("神煞", spirits, MXTheme.cinnabar)
        }
    }
}

@Composable
private fun LiurenPatternGroup(title: String, values: List<Pair<String, String>>, color: Color) {
    // Returning early emits nothing, not even the heading or its rule.
    if (values.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = color, style = MXFont.heading(13))
            Box(Modifier.weight(1f).padding(start = 8.dp).height(0.6.dp).background(color.copy(alpha = 0.16f)))
        }
        // chunked(2) pairs cards into rows, e.g. five values give rows of 2, 2 and 1.
        for (row in values.chunked(2)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for ((name, detail) in row) {
                    Column(
                        modifier = Modifier.weight(1f).border(0.55.dp, MXTheme.inkMedium.copy(alpha = 0.18f))
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(name, color = MXTheme.inkBlack, style = MXFont.body(13))
                        if (detail.isNotEmpty()) Text(detail, color = MXTheme.textSecondary, style = MXFont.caption(9), maxLines = 2)
                    }
                }
                // A short last row is padded with weighted spacers, e.g. one card gets one spacer,
                // so it keeps half the width instead of stretching.
                repeat(2 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Turns each entry of a JSON object into a name and detail pair. A primitive gives its content. An
 * array keeps only its primitive items joined by " · ", so ["x", 1] gives "x · 1". A nested object
 * gives "key value" for its primitive fields, joined the same way. Any other value gives an empty
 * detail.
 */
private fun flattenNamedValues(value: FlexValue?): List<Pair<String, String>> {
    // A null value or a non-object yields an empty list, which hides the spirits group.
    val obj = value?.asObject() ?: return emptyList()
    return obj.entries.map { (key, inner) ->
        val detail = when (inner) {
            is JsonPrimitive -> inner.content
            is JsonArray -> inner.mapNotNull { (it as? JsonPrimitive)?.content }.joinToString(" · ")
            is JsonObject -> inner.entries.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { "$k $it" } }.joinToString(" · ")
            else -> ""
        }
        // Pairs with a blank name or a blank detail are dropped, so an entry whose value is an
        // empty array or holds only nested containers does not appear.
        key to detail
    }.filter { it.first.isNotBlank() && it.second.isNotBlank() }
}
