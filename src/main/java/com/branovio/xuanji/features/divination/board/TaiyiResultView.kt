/*
 * Renders a Taiyi divination result from a loosely typed FlexValue payload as a title, a row of
 * three tabs and the body of the chosen tab. The tab choice comes from the caller's `selected`
 * when it names a known section; otherwise a locally saved choice is used. Each body reads string
 * fields through BoardJson.str and BoardJson.dict and shows "—" where a field is empty. The disc
 * tab delegates the chart itself to TaiyiBoardView. The doors tab lays out palaces from
 * TaiyiLayout.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.FolioSeal

/**
 * Tab labels in display order. The `when` in TaiyiResultView matches these exact strings, so
 * renaming one here also needs the matching branch changed.
 */
private val taiyiSections = listOf("主客", "太乙盘", "八门")

@Composable
fun TaiyiResultView(
    payload: FlexValue,
    selected: String? = null,
    onSelected: ((String) -> Unit)? = null,
) {
    // rememberSaveable keeps the locally chosen tab across recomposition and saved-state restore;
    // it starts on the disc tab.
    var localSelected by rememberSaveable { mutableStateOf("太乙盘") }
    // A caller value outside taiyiSections, or null, is ignored and the local choice wins, so a
    // stale or misspelled id still shows a valid tab.
    val current = selected?.takeIf { it in taiyiSections } ?: localSelected
    Column(Modifier.fillMaxWidth().testTag("taiyi-result"), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FolioSeal("盘", 11)
            Text("太乙神数 · 排盘结果", color = MXTheme.inkBlack, style = MXFont.heading(20).copy(letterSpacing = 2.2.sp))
        }
        Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.Top) {
            for (section in taiyiSections) {
                Column(
                    Modifier
                        .widthIn(min = 70.dp)
                        .heightIn(min = 48.dp)
                        // Without a caller-supplied handler the selection is kept locally
                        .clickable { onSelected?.invoke(section) ?: run { localSelected = section } }
                        .testTag("taiyi-section-$section"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The selected tab is drawn darker, one point larger and semibold; the others
                    // are muted at size 14.
                    Text(
                        text = section,
                        color = if (current == section) MXTheme.inkBlack else MXTheme.textMuted,
                        style = MXFont.body(if (current == section) 15 else 14)
                            .copy(fontWeight = if (current == section) FontWeight.SemiBold else FontWeight.Normal),
                    )
                    Spacer(Modifier.height(5.dp))
                    // The underline bar always takes its 2dp height, and is only transparent when
                    // unselected, so switching tabs does not shift the row's layout.
                    Box(Modifier.width(48.dp).height(2.dp).background(if (current == section) MXTheme.inkBlack.copy(alpha = 0.72f) else Color.Transparent))
                }
            }
        }
        // The `else` branch handles "太乙盘" and also any value that could reach here unmatched.
        when (current) {
            "主客" -> TaiyiRelation(payload)
            "八门" -> TaiyiDoors(payload)
            else -> TaiyiDiscSection(payload)
        }
    }
}

@Composable
private fun TaiyiRelation(payload: FlexValue) {
    val ju = BoardJson.dict(payload, "ju_shi")
    val relationship = BoardJson.str(payload, "host_guest_relation")
    Column(Modifier.fillMaxWidth().border(0.65.dp, MXTheme.mutedGold.copy(alpha = 0.38f)).padding(horizontal = 8.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Three columns split by thin dividers, which are drawn only before the second and
            // third entries. The middle label falls back to "局数" when ju_shi has no "文". Its value
            // becomes "第3局" when "数" is "3", and "—" when "数" is empty.
            listOf(
                Triple("主算", BoardJson.str(payload, "host_cal"), MXTheme.stoneBlue),
                Triple(BoardJson.str(ju, "文").ifEmpty { "局数" }, BoardJson.str(ju, "数").ifEmpty { "—" }.let { if (BoardJson.str(ju, "数").isEmpty()) it else "第${BoardJson.str(ju, "数")}局" }, MXTheme.cinnabar),
                Triple("客算", BoardJson.str(payload, "guest_cal"), Color(0xFFC62828)),
            ).forEachIndexed { index, (label, value, color) ->
                if (index > 0) Box(Modifier.width(0.5.dp).height(36.dp).background(MXTheme.paperMuted.copy(alpha = 0.4f)))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text(label, color = color, style = MXFont.heading(9).copy(letterSpacing = 3.sp))
                    Text(value.ifEmpty { "—" }, color = color, style = MXFont.heading(20))
                }
            }
        }
        // Four equal-weight columns. Each shows its payload value in ink, or "—" if the field is
        // empty.
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            listOf(
                Triple("太乙", BoardJson.str(payload, "taiyi_gong"), MXTheme.cinnabar),
                Triple("文昌", BoardJson.str(payload, "skyeyes"), MXTheme.FiveElement.earthBrown),
                Triple("始击", BoardJson.str(payload, "sf"), MXTheme.stoneBlue),
                Triple("定目", BoardJson.str(payload, "se"), MXTheme.FiveElement.earthBrown),
            ).forEach { (label, value, color) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text(label, color = color, style = MXFont.heading(9).copy(letterSpacing = 2.sp))
                    Text(value.ifEmpty { "—" }, color = MXTheme.inkBlack, style = MXFont.heading(13))
                }
            }
        }
        // The relation strip appears only when host_guest_relation is present.
        if (relationship.isNotEmpty()) Row(Modifier.fillMaxWidth().background(MXTheme.paperWarm.copy(alpha = 0.24f)).padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text("主客关系", color = MXTheme.textMuted, style = MXFont.body(11))
            Spacer(Modifier.width(8.dp))
            // The two known codes are shown as 客强 and 主强, and any other value is shown raw. Only
            // guest_strong is tinted red; everything else uses stone blue.
            Text(when (relationship) { "guest_strong" -> "客强"; "host_strong" -> "主强"; else -> relationship }, color = if (relationship == "guest_strong") Color(0xFFC62828) else MXTheme.stoneBlue, style = MXFont.heading(12))
        }
    }
}

@Composable
private fun TaiyiDiscSection(payload: FlexValue) {
    val ju = BoardJson.dict(payload, "ju_shi")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(0.5.dp).background(MXTheme.inkMedium.copy(alpha = 0.17f)))
        // The header shows the ju_shi "文" label, or "太乙式盘" when it is missing, between two
        // weighted hairlines.
        Text(BoardJson.str(ju, "文").ifEmpty { "太乙式盘" }, modifier = Modifier.padding(horizontal = 9.dp), color = MXTheme.textMuted, style = MXFont.heading(9).copy(letterSpacing = 1.3.sp))
        Text("值门 · ${BoardJson.str(payload, "eight_door").ifEmpty { "—" }}", color = MXTheme.textMuted, style = MXFont.heading(9).copy(letterSpacing = 1.3.sp))
        Box(Modifier.weight(1f).padding(start = 9.dp).height(0.5.dp).background(MXTheme.inkMedium.copy(alpha = 0.17f)))
    }
    // Passing interactive = false means the chart here only displays and takes no input.
    TaiyiBoardView(payload, interactive = false)
    Row(Modifier.fillMaxWidth().border(0.65.dp, MXTheme.mutedGold.copy(alpha = 0.38f)).padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start) {
        // Each triple holds a label, the payload key of its count and the payload key of its
        // general's palace, so the three columns share one layout.
        listOf(Triple("主", "host_cal", "host_general"), Triple("客", "guest_cal", "guest_general"), Triple("定", "set_cal", "set_general")).forEach { (label, cal, general) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Text(label, color = MXTheme.textMuted, style = MXFont.heading(9))
                Text(BoardJson.str(payload, cal).ifEmpty { "—" }, style = MXFont.heading(20))
                // With host_general "3" this reads "将 · 3宫". With the field empty it reads "将 ·
                // —宫", since the suffix is always appended.
                Text("将 · ${BoardJson.str(payload, general).ifEmpty { "—" }}宫", color = MXTheme.textMuted, style = MXFont.body(9))
            }
        }
    }
}

@Composable
private fun TaiyiDoors(payload: FlexValue) {
    // The door map may be missing or may not be an object. Both cases, and an empty object, fall
    // to the placeholder below, and the early return skips the grid.
    val doors = TaiyiLayout.doorDistribution(payload)
    val doorObject = doors?.asObject()
    if (doors == null || doorObject == null || doorObject.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            Text("当前局式暂无八门数据", color = MXTheme.textMuted, style = MXFont.body(14))
        }
        return
    }
    // Strength labels sit two levels down, under "八門系統" then "旺衰", keyed by the same palace
    // numbers as the door map. A missing level simply yields empty strings.
    val wangshuai = BoardJson.dict(BoardJson.dict(payload, "八門系統"), "旺衰")
    Column(Modifier.fillMaxWidth().background(MXTheme.paperWarm.copy(alpha = 0.22f)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FolioSeal("门", 9)
            Text("八门系统", modifier = Modifier.padding(start = 6.dp), style = MXFont.heading(12).copy(letterSpacing = 1.2.sp))
        }
        // Palace "5" is dropped before chunking, and the rest are laid out four per row in the
        // map's iteration order. With eight outer palaces this gives two rows of four.
        TaiyiLayout.palaceNames.filterKeys { it != "5" }.entries.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (number, name) ->
                    val door = BoardJson.str(doors, number)
                    // Both traditional and simplified spellings are listed, so either form in the
                    // payload is classified. A door in neither list keeps the ink colour.
                    val ji = door in listOf("開", "开", "休", "生")
                    val xiong = door in listOf("傷", "伤", "死", "杜", "驚", "惊")
                    Column(Modifier.weight(1f).background(MXTheme.paperWarm.copy(alpha = 0.22f)).padding(vertical = 8.dp).testTag("taiyi-door-$number"), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        Text(name, color = MXTheme.textMuted, style = MXFont.body(9))
                        Text(door.ifEmpty { "—" }, color = when { ji -> Color(0xFF5F8068); xiong -> MXTheme.cinnabar; else -> MXTheme.inkBlack }, style = MXFont.heading(13))
                        // The strength line is omitted rather than dashed when absent. 旺 and 相
                        // share the green, 囚 and 死 share cinnabar, and other values are muted.
                        BoardJson.str(wangshuai, number).takeIf { it.isNotEmpty() }?.let { ws ->
                            Text(ws, color = when (ws) { "旺" -> Color(0xFF5F8068); "囚" -> MXTheme.cinnabar; "相" -> Color(0xFF5F8068); "死" -> MXTheme.cinnabar; else -> MXTheme.textMuted }, style = MXFont.body(8))
                        }
                    }
                }
            }
        }
    }
}
