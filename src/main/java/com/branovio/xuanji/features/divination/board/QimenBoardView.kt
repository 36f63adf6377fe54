/*
 * Renders a board from one FlexValue payload: an optional two-row summary band, then a grid of
 * cells laid out by row from QimenConst.palaceOrder, each drawn on a Canvas by
 * QimenCellPainter.drawCell. Palace data for each cell is looked up by its number in the payload's
 * "palaces" array. Tapping any cell other than number 5 stores that cell and its palace in
 * selectedPalace, which opens a bottom sheet listing the palace's fields and its 宜/忌 lines.
 * Dismissing the sheet clears the selection. All values are read through BoardJson, so the same
 * payload feeds the band, the cells and the sheet.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

/**
 * 奇门盘面视图: a 3×3 grid of palace cells, the center cell showing the overview.
 * Tap non-center cell → PalaceDetail sheet.
 */
@Composable
fun QimenBoardView(
    payload: FlexValue,
    modifier: Modifier = Modifier,
    showSummaryBand: Boolean = false,
) {
    // Holds the tapped cell and its palace data, and null means no sheet is open. remember keeps
    // it across recomposition but not across a configuration change.
    var selectedPalace by remember { mutableStateOf<QimenPalaceSelection?>(null) }
    // One text measurer is shared by every cell's drawCell call instead of being created per cell.
    val measurer = rememberTextMeasurer()

    // The band, when shown, stacks above the board.
    Column {
            if (showSummaryBand) {
                QimenSummaryBand(payload)
            }

            // The caller's modifier goes to the board box, not to the band. The box keeps a fixed
            // width-to-height ratio, so the grid height follows the available width.
            Box(
                modifier = modifier.fillMaxWidth().aspectRatio(1.1385632f),
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Each of rows 0, 1 and 2 takes weight 1f, so the rows share the box height
                    // equally. Within a row, cells keep palaceOrder's order because filter
                    // preserves order, and each cell takes an equal share of the width.
                    for (row in listOf(0, 1, 2)) {
                        Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            QimenConst.palaceOrder.filter { it.row == row }.forEach { item ->
                                val palace = findQimenPalace(payload, item.no)
                                // indication is null, so clicks show no ripple. A tap on cell 5,
                                // or on a cell whose number has no entry in palaces, leaves the
                                // selection unchanged.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxSize()
                                        .testTag("qimen-palace-${item.no}")
                                        .semantics {
                                            // Cell 5 gets a fixed description. The others combine
                                            // location and num, the same text as the detail sheet
                                            // title without its space.
                                            contentDescription = if (item.no == 5) "局势概览"
                                            else "${item.location}${item.num}宫"
                                        }
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            enabled = true,
                                        ) { if (item.no != 5) palace?.let { selectedPalace = QimenPalaceSelection(item, it) } },
                                ) {
                                    Canvas(Modifier.fillMaxSize()) {
                                        // Cell 5 is drawn with a null palace and the center flag
                                        // set. Every cell also receives the whole payload.
                                        QimenCellPainter.drawCell(
                                            this,
                                            measurer,
                                            item.location,
                                            item.num,
                                            if (item.no != 5) palace else null,
                                            item.no == 5,
                                            payload,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    // The sheet is in composition only while a selection is set, so clearing it in
    // onDismissRequest removes the sheet.
    selectedPalace?.let { sel ->
        ModalBottomSheet(onDismissRequest = { selectedPalace = null }) {
            QimenPalaceDetailSheet(
                location = sel.item.location,
                num = sel.item.num,
                palace = sel.palace,
            )
        }
    }
}

/**
 * Returns the first element of palaces whose palace field equals no, so with duplicate numbers the
 * earlier entry wins. Returns null when nothing matches.
 */
private fun findQimenPalace(payload: FlexValue, no: Int): FlexValue? =
    BoardJson.array(payload, "palaces").firstOrNull { BoardJson.int(it, "palace") == no }

// ═══════════════════════════════════════════════════
// Summary band
// ═══════════════════════════════════════════════════

@Composable
fun QimenSummaryBand(payload: FlexValue) {
    // When BoardJson.int yields null, the band shows 0 rather than hiding the item.
    val juNo = BoardJson.int(payload, "ju_no") ?: 0
    val dunType = BoardJson.str(payload, "dun_type")
    val jieqi = BoardJson.str(payload, "jieqi")
    val yuen = BoardJson.str(payload, "yuen")
    // The star and door are read from the nested zhifu_zhishi object, not from the top level of
    // the payload.
    val chief = BoardJson.dict(payload, "zhifu_zhishi")
    val zhifuStar = BoardJson.str(chief, "zhifu_star")
    val zhishiDoor = BoardJson.str(chief, "zhishi_door")
    val xunShou = BoardJson.str(payload, "xun_shou")

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 1: 局数 / 节气 / 元
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // trim drops the leading space when dunType is empty. For example, "" with juNo 3
            // gives "3 局", while "阳遁" with 3 gives "阳遁 3 局". Unlike the other items, this one has
            // no dash fallback.
            BandItem("局数", "$dunType $juNo 局".trim(), MXTheme.cinnabar, Modifier.weight(1f))
            VerticalRule()
            // An empty string falls back to an em dash, so every column keeps a visible value.
            BandItem("节气", jieqi.ifEmpty { "—" }, MXTheme.inkBlack.copy(alpha = 0.8f), Modifier.weight(1f))
            VerticalRule()
            BandItem("元", yuen.ifEmpty { "—" }, Color(0xFF8B7355), Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        // Row 2: 值符 / 值使 / 旬首
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            BandItem("值符", zhifuStar.ifEmpty { "—" }, MXTheme.cinnabar, Modifier.weight(1f))
            VerticalRule()
            BandItem("值使", zhishiDoor.ifEmpty { "—" }, MXTheme.stoneBlue, Modifier.weight(1f))
            VerticalRule()
            BandItem("旬首", xunShou.ifEmpty { "—" }, Color(0xFFB8953A), Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun BandItem(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, style = MXFont.caption(9).copy(color = MXTheme.textMuted))
        Spacer(Modifier.height(1.dp))
        // maxLines = 1 keeps each value to one line, so the three weighted columns stay the same
        // height.
        Text(value, color = color, maxLines = 1, style = MXFont.title(14))
    }
}

@Composable
private fun VerticalRule() {
    // A thin 28dp-tall divider, drawn as a filled box between band items.
    Box(
        modifier = Modifier.padding(horizontal = 2.dp).height(28.dp).width(0.5.dp)
            .background(MXTheme.paperMuted.copy(alpha = 0.3f)),
    )
}

// ═══════════════════════════════════════════════════
// Palace detail sheet
// ═══════════════════════════════════════════════════

@Composable
private fun QimenPalaceDetailSheet(location: String, num: String, palace: FlexValue) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "$location$num 宫", style = MXFont.title(22))

        // Each pair maps a label to a value. star_full and deity are preferred, and star and god
        // are used only when the preferred value is empty.
        val fields = listOf(
            "星" to BoardJson.str(palace, "star_full").ifEmpty { BoardJson.str(palace, "star") },
            "门" to BoardJson.str(palace, "door"),
            "神" to BoardJson.str(palace, "deity").ifEmpty { BoardJson.str(palace, "god") },
            "天盘干" to BoardJson.str(palace, "heaven_stem"),
            "地盘干" to BoardJson.str(palace, "earth_stem"),
        )
        for ((k, v) in fields) {
            // A row with an empty value is skipped entirely, so a label never appears alone.
            if (v.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label takes 22% of the row width, which lines the values up across rows.
                    Text(
                        text = k,
                        modifier = Modifier.fillMaxWidth(0.22f),
                        color = MXTheme.textMuted,
                        style = MXFont.subhead(13),
                    )
                    Text(text = v, color = MXTheme.inkBlack, style = MXFont.body(16))
                }
            }
        }

        val yi = BoardJson.strArray(palace, "yi")
        val ji = BoardJson.strArray(palace, "ji")
        // The divider appears only when at least one list has entries, and each list is shown only
        // if it is non-empty.
        if (yi.isNotEmpty() || ji.isNotEmpty()) {
            HorizontalDivider(color = MXTheme.folioRule)
            if (yi.isNotEmpty()) {
                DetailLines("宜", yi)
            }
            if (ji.isNotEmpty()) {
                DetailLines("忌", ji)
            }
        }
    }
}

@Composable
private fun DetailLines(title: String, items: List<String>) {
    Row(verticalAlignment = Alignment.Top) {
        // The color is chosen by comparing the title text: "宜" gets stone blue and any other title
        // gets cinnabar.
        Text(
            text = title,
            color = if (title == "宜") MXTheme.stoneBlue else MXTheme.cinnabar,
            style = MXFont.heading(14),
        )
        Column(modifier = Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each string becomes its own line in the right-hand column, top-aligned with the
            // title.
            for (s in items) {
                Text(text = s, color = MXTheme.inkCharcoal, style = MXFont.body(14))
            }
        }
    }
}
