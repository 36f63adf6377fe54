/*
 * Renders two natal chart panels in Compose, and each one shows either a full board view or a
 * compact portrait overview depending on its overview flag. Each overview keeps a saveable
 * selection, which is a pillar key or a palace id. While that selection is non-null, a
 * ModalBottomSheet looks the item up again in the current data and shows its details. Dismissing
 * the sheet, or using its close action, sets the selection back to null. Pillars and spirits are
 * read from a FlexValue payload through BaziDisplayData, while palaces, flights and the summary
 * fields come from a ZiweiChartData.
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

@Composable
fun BaziNatalPanel(
    payload: FlexValue,
    modifier: Modifier = Modifier,
    overview: Boolean = false,
) {
    // Both views sit inside one Box that carries the caller's modifier and the board tag, so tests
    // find the same tag whichever view is shown.
    Box(modifier.testTag("portrait-bazi-board"), contentAlignment = Alignment.TopStart) {
        if (overview) BaziPortraitOverview(payload) else BaziBoardView(payload)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BaziPortraitOverview(payload: FlexValue) {
    // The pillars are rebuilt only when payload changes, not on every recomposition.
    val pillars = remember(payload) { BaziDisplayData.pillars(payload) }
    // Holds the key of the tapped pillar and survives configuration changes; null means no sheet
    // is open.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // Any pillar count other than four, or any ganzhi that is not exactly two characters long,
    // shows fallback text instead of the grid. The remember calls above still run on every pass,
    // so the order of composition calls stays stable.
    if (pillars.size != 4 || pillars.any { it.ganzhi.length != 2 }) {
        DetailText("四柱资料尚不完整，请查看原档案。")
        return
    }
    // IntrinsicSize.Min, together with fillMaxHeight on each column, makes all four columns as
    // tall as the tallest one, so their borders line up.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min).border(0.7.dp, MXTheme.folioRule),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pillar takes weight 1f, which is a quarter of the width. The pillar keyed "day"
        // also gets a tinted background and a cinnabar stem text.
        pillars.forEach { pillar ->
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(if (pillar.key == "day") MXTheme.inkJade.copy(alpha = .08f) else MXTheme.paperWhite)
                    .border(0.35.dp, MXTheme.folioRule)
                    .clickable(role = Role.Button) { selected = pillar.key }
                    .testTag("bazi-pillar-${pillar.key}")
                    .semantics(mergeDescendants = false) {
                        // Descendants are not merged, so the label and the text inside keep their
                        // own semantics next to this description.
                        contentDescription = "${pillar.label} ${pillar.ganzhi}，查看完整柱资料"
                    },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(pillar.label, style = MXFont.body(13), modifier = Modifier.padding(vertical = 5.dp))
                HorizontalDivider(thickness = 0.5.dp, color = MXTheme.folioRule)
                // Splitting into characters joined by newlines stacks the two-character ganzhi
                // vertically, so "AB" becomes "A\nB".
                Text(
                    pillar.ganzhi.toList().joinToString("\n"),
                    color = if (pillar.key == "day") MXTheme.cinnabar else MXTheme.inkBlack,
                    style = MXFont.heading(27).copy(lineHeight = 31.sp),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(vertical = 5.dp),
                )
                HorizontalDivider(thickness = 0.5.dp, color = MXTheme.folioRule)
                Text(
                    "藏干",
                    style = MXFont.body(12),
                    color = MXTheme.textSecondary,
                    modifier = Modifier.padding(top = 4.dp),
                )
                // An empty hidden list joins to an empty string, and ifBlank then shows the
                // fallback word.
                Text(
                    pillar.hidden.joinToString(" ") { it.stem }.ifBlank { "未提供" },
                    style = MXFont.body(13),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 5.dp),
                )
            }
        }
    }
    // The sheet appears only if the saved key still matches a pillar in the current payload.
    selected?.let { key ->
        pillars.firstOrNull { it.key == key }?.let { pillar ->
            ModalBottomSheet(
                onDismissRequest = { selected = null },
                containerColor = MXTheme.paperWhite,
            ) {
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp).padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    DetailHeading("${pillar.label} · ${pillar.ganzhi}")
                    // Each hidden entry becomes its own line, formatted as stem and element, a
                    // dot, then its ten-god.
                    DetailFields(
                        listOf(
                            "十神" to pillar.tenGod,
                            "阴阳五行" to pillar.nature,
                            "藏干副星" to pillar.hidden.joinToString("\n") { "${it.stem}${it.element} · ${it.tenGod}" },
                            "星运" to pillar.starLuck,
                            "自坐" to pillar.selfSitting,
                            "旬空" to pillar.xunKong,
                            "纳音" to pillar.nayin,
                        ),
                    )
                    DetailHeading("本柱实见神煞")
                    // The spirits are read from payload again while the sheet composes, and only
                    // those whose matches accepts this pillar are kept.
                    val spirits = BaziDisplayData.spirits(payload).filter { it.matches(pillar) }
                    DetailText(spirits.joinToString("、") { it.name }.ifBlank { "当前结果未记录实见神煞" })
                    // This action clears the selection, which closes the sheet the same way a
                    // dismiss does.
                    DetailAction("关闭柱详情") { selected = null }
                }
            }
        }
    }
}

@Composable
fun ZiweiNatalPanel(
    data: ZiweiChartData,
    modifier: Modifier = Modifier,
    overview: Boolean = false,
) {
    // Unlike the bazi panel, the board tag is added to the modifier that is passed into the child
    // view.
    if (overview) {
        ZiweiPortraitOverview(data, modifier.testTag("portrait-ziwei-board"))
    } else {
        ZiweiBoardView(data, modifier.testTag("portrait-ziwei-board"))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ZiweiPortraitOverview(data: ZiweiChartData, modifier: Modifier) {
    // Keyed by data.bazi, so a different value there starts again with no palace selected.
    var selected by rememberSaveable(data.bazi) { mutableStateOf<Int?>(null) }
    // The font scale is clamped at 1 or above, so rows grow for large text but never shrink below
    // the base size.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // The height comes from the palace with the most major stars: 17 per star plus 42, at least
    // 80, then times the scale. For example, 3 stars give 93, which at a scale of 1.3 becomes
    // 120.9dp. With no palaces, the value falls back to 80.
    val rowHeight = ((data.palaces.maxOfOrNull { it.majorStars.size * 17 + 42 }?.coerceAtLeast(80) ?: 80) * scale).dp
    // A local RowScope extension, so each cell can take a weight and still share selected and
    // data.
    @Composable
    fun RowScope.cell(branch: String) {
        // If no palace has this branch, the cell shows placeholders and cannot be clicked.
        val palace = data.palaces.firstOrNull { it.branch == branch }
        // The test tag uses the mapped grid key when a palace exists, and falls back to the branch
        // otherwise.
        val grid = palace?.gridKey?.let { ZiweiChartData.palaceGridKey(it) } ?: branch
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .border(0.5.dp, MXTheme.folioRule)
                .background(if (palace?.gridKey == "命宫") MXTheme.inkJade.copy(alpha = .08f) else MXTheme.paperWhite)
                .testTag("ziwei-palace-$grid")
                .clickable(enabled = palace != null, role = Role.Button) { selected = palace?.id }
                .semantics(mergeDescendants = false) {
                    contentDescription = "${palace?.gridKey ?: "宫位"}，$branch，查看全部星曜与四化"
                }
                .padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                palace?.gridKey ?: "资料缺失",
                color = MXTheme.inkBlack,
                style = MXFont.body(12).copy(lineHeight = 16.sp),
            )
            // Weight 1f gives the star list the height left between the title and the footer, and
            // centres the list vertically in it.
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A present palace with no major stars gets a placeholder, while a missing palace
                // leaves this area empty.
                if (palace != null && palace.majorStars.isEmpty()) {
                    Text("无主星", color = MXTheme.textSecondary, style = MXFont.body(12))
                }
                palace?.majorStars.orEmpty().forEach { star ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(star.name, style = MXFont.heading(13).copy(lineHeight = 17.sp))
                        // A mutagen is drawn only when it is non-null and non-blank, in its sihua
                        // colour over a 12% tint of that colour.
                        star.mutagen?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it,
                                color = ZiweiBoardColors.sihuaColor(it),
                                style = MXFont.body(10),
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .background(ZiweiBoardColors.sihuaColor(it).copy(alpha = .12f)),
                            )
                        }
                    }
                }
            }
            // The footer counts minor and adjective stars together, for example 3 + 2 shown as 5.
            Text(
                when {
                    palace == null -> "—"
                    else -> "辅杂 ${palace.minorStars.size + palace.adjectiveStars.size} · 详情 ›"
                },
                color = MXTheme.textSecondary,
                style = MXFont.body(10).copy(lineHeight = 14.sp),
            )
        }
    }
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Branches run around the board's edge; the two middle rows leave the centre free for the summary.
            Column {
                // The middle rows have weights of 1, 2 and 1, which add to 4, so their edge cells
                // are as wide as one of the four cells in the top and bottom rows.
                listOf(
                    listOf("巳", "午", "未", "申"),
                    listOf("辰", "酉"),
                    listOf("卯", "戌"),
                    listOf("寅", "丑", "子", "亥"),
                ).forEachIndexed { rowIndex, row ->
                    Row(
                        Modifier.fillMaxWidth().height(rowHeight),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (rowIndex in 1..2) {
                            cell(row[0])
                            Spacer(Modifier.weight(2f))
                            cell(row[1])
                        } else {
                            row.forEach { cell(it) }
                        }
                    }
                }
            }
            // The summary is offset by one row height, takes half the width and spans two rows, so
            // it fills exactly the gap left by the two weight-2 spacers.
            Column(
                Modifier.align(Alignment.TopCenter).padding(top = rowHeight).fillMaxWidth(0.5f)
                    .height(rowHeight * 2).padding(6.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("本命盘", style = MXFont.heading(17))
                // The summary shows the soul master, the body master and the five-elements class,
                // one per line.
                arrayOf("命主 ${data.soulMaster}", "身主 ${data.bodyMaster}", data.fiveElementsClass)
                    .forEach {
                        Text(it, style = MXFont.body(13).copy(lineHeight = 21.sp), textAlign = TextAlign.Center)
                    }
            }
        }
        Text(
            "主星概览 · 点宫位查看全部星曜、旺陷与四化",
            style = MXFont.body(12),
            color = MXTheme.textSecondary,
        )
    }
    // The sheet opens only if the saved id still matches a palace in the current data, and
    // skipPartiallyExpanded opens it at full height.
    selected?.let { id ->
        data.palaces.firstOrNull { it.id == id }?.let { palace ->
            ModalBottomSheet(
                onDismissRequest = { selected = null },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                containerColor = MXTheme.paperWhite,
                modifier = Modifier.testTag("portrait-palace-sheet"),
            ) {
                // Only flights whose from or to equals this palace's gridKey are passed to the
                // detail sheet.
                ZiweiPalaceDetailSheet(palace, data.flights.filter { it.from == palace.gridKey || it.to == palace.gridKey })
            }
        }
    }
}
