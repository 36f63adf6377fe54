/*
 * Draws a Ziwei chart as a 4×4 grid: the twelve branch palaces fill the outer ring, and the empty
 * middle 2×2 block shows chart summary text. ZiweiBoardView keeps saveable UI state for the
 * selected palace id, the full or major-star mode and the large-text flag. From the available
 * width and font scale it derives one shared star column count, a star block height and per-row
 * heights, and passes these to every ZiweiCell so all cells lay out stars the same way. Tapping a
 * cell stores that palace's id, which opens a bottom sheet with its details and the flights
 * touching it. visibleStars is the single star filter used by both the height estimate and the
 * cells, so the two always agree on star counts.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * 紫微斗数命盘视图 — 4×4网格，十二宫排布。
 * 中心区域只展示导盘信息，不承载内容操作按钮。
 */
@Composable
fun ZiweiBoardView(
    data: ZiweiChartData,
    modifier: Modifier = Modifier,
) {
    // Selection is reset when the chart information or bazi changes
    var selPalaceId by rememberSaveable(data.information, data.bazi) {
        // Null means nothing is selected and no sheet is shown; the stored value is a palace id,
        // not a branch.
        mutableStateOf<Int?>(null)
    }
    // True shows every star (allStars); false shows only majorStars. Unlike the selection, this is
    // not keyed to the data, so it survives a chart change.
    var showFull by rememberSaveable { mutableStateOf(true) }
    var showLargeText by rememberSaveable { mutableStateOf(false) }
    // Clamped so font scales below 1 never shrink the estimated heights below their base sizes; at
    // a system scale of 0.85 the layout still uses 1.0.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Header with mode toggles
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first two actions bind to the same flag, so they act as a radio pair and exactly
            // one is selected at a time.
            DetailAction(
                label = "完整星曜",
                selected = showFull,
                modifier = Modifier
                    .weight(1f)
                    .testTag("ziwei-mode-full"),
            ) { showFull = true }
            DetailAction(
                label = "主星简览",
                selected = !showFull,
                modifier = Modifier
                    .weight(1f)
                    .testTag("ziwei-mode-major"),
            ) { showFull = false }
            // The label names the state a tap switches to, not the current state.
            DetailAction(
                label = if (showLargeText) "标准字" else "大字",
                selected = showLargeText,
                modifier = Modifier
                    .testTag("ziwei-font-size"),
            ) { showLargeText = !showLargeText }
        }
        DetailText(
            text = "点按宫位查看详情 · 星曜、旺陷、四化分层显示",
            muted = true,
        )

        // The grid and the centre summary column are stacked in the same box; the summary is
        // positioned over the empty middle using the same rowHeights.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("ziwei-full-grid"),
        ) {
            // Raw dp value as a Float; every width and height below is computed in dp units and
            // converted back with .dp.
            val boardWidth = maxWidth.value
            val starFontSize = if (showLargeText) 14 else 11
            // Width of one of the four columns, minus 8dp of slack for borders and cell padding.
            val availableCellWidth = (boardWidth / 4) - 8
            // Example: width 360, scale 1, standard 11sp text gives (90 − 8) / 13 ≈ 6.3, so 6
            // columns; large 14sp text gives 82 / 16 ≈ 5.1, so 5. At least 2 columns are always
            // used.
            val estimatedColumns = floor(
                availableCellWidth / ((starFontSize + 2) * fontScale),
            ).toInt().coerceAtLeast(2)
            // Names are drawn one character per line, so the longest visible name across all
            // palaces sets the height of every star block; it defaults to 2 when no stars are
            // visible.
            val maxStarNameLength = data.palaces
                .flatMap { visibleStars(showFull, it) }
                .maxOfOrNull { it.name.length } ?: 2
            // Reserves at least two characters. Example: longest name 3, size 11, scale 1 gives 3
            // × 13 + 36 = 75dp. The extra 36 leaves room for the brightness and mutagen lines
            // under the name.
            val starNameHeight = (max(2, maxStarNameLength) * (starFontSize + 2) + 36) * fontScale
            // Each grid row uses the largest star-row count among its palaces, at least 1.
            // Example: 7 stars at 6 columns gives 2 × 75 + 50 = 200dp. The 50 covers the footer,
            // and the result is never below 112dp times the scale.
            val rowHeights = GRID_POSITIONS.map { positions ->
                val maxStarCount = positions.maxOf { branch ->
                    val palace = data.palaces.firstOrNull { it.branch == branch }
                    val stars = visibleStars(showFull, palace)
                    ceil(stars.size.toDouble() / estimatedColumns).toInt()
                }.coerceAtLeast(1)
                (maxStarCount * starNameHeight + 50 * fontScale)
                    .coerceAtLeast(112f * fontScale)
                    .dp
            }
            Column {
                // Rows 0 and 3 hold four cells. Rows 1 and 2 hold only the left and right palaces.
                GRID_POSITIONS.forEachIndexed { rowIndex, positions ->
                    val rowHeight = rowHeights[rowIndex]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(rowHeight),
                    ) {
                        when (rowIndex) {
                            1, 2 -> {
                                ZiweiCell(
                                    branch = positions[0],
                                    data = data,
                                    onSelect = { selPalaceId = it },
                                    showFull = showFull,
                                    estimatedColumns = estimatedColumns,
                                    starNameHeight = starNameHeight,
                                    boardWidth = boardWidth,
                                    starFontSize = starFontSize,
                                )
                                // A weight of 2 takes the place of the two middle cells, keeping
                                // the 1 + 2 + 1 weights aligned with the four-cell rows and
                                // leaving space for the summary overlay.
                                Spacer(modifier = Modifier.weight(2f))
                                ZiweiCell(
                                    branch = positions[1],
                                    data = data,
                                    onSelect = { selPalaceId = it },
                                    showFull = showFull,
                                    estimatedColumns = estimatedColumns,
                                    starNameHeight = starNameHeight,
                                    boardWidth = boardWidth,
                                    starFontSize = starFontSize,
                                )
                            }

                            else -> positions.forEach { branch ->
                                ZiweiCell(
                                    branch = branch,
                                    data = data,
                                    onSelect = { selPalaceId = it },
                                    showFull = showFull,
                                    estimatedColumns = estimatedColumns,
                                    starNameHeight = starNameHeight,
                                    boardWidth = boardWidth,
                                    starFontSize = starFontSize,
                                )
                            }
                        }
                    }
                }
            }

            // Top padding of row 0's height, half the width, centred, and rows 1 + 2 tall: this
            // places the column exactly over the empty middle block.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = rowHeights[0])
                    .fillMaxWidth(0.5f)
                    .height(rowHeights[1] + rowHeights[2])
                    .padding(10.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "紫微斗数",
                    style = MXFont.heading(18),
                    textAlign = TextAlign.Center,
                )
                // Reads the entry keyed 盘型 from the information pairs and falls back to 本命盘 when
                // none exists.
                Text(
                    text = data.information.firstOrNull { it.first == "盘型" }?.second ?: "本命盘",
                    style = MXFont.body(12),
                    color = MXTheme.textSecondary,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MXTheme.folioRule,
                )
                listOf(
                    "命主 ${data.soulMaster}",
                    "身主 ${data.bodyMaster}",
                    data.fiveElementsClass,
                    "命宫 ${data.mingGong} · 身宫 ${data.shenGong}",
                ).forEach {
                    Text(it, style = MXFont.body(12).copy(lineHeight = 19.sp), textAlign = TextAlign.Center)
                }
                // The bazi line is omitted entirely when blank, rather than leaving an empty gap.
                if (data.bazi.isNotBlank()) {
                    Text(
                        text = data.bazi,
                        style = MXFont.body(11).copy(lineHeight = 17.sp),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Text(
                    text = "${data.totalMajors} 主 · ${data.totalMinors} 辅 · ${data.totalAdjectives} 杂",
                    style = MXFont.body(10),
                    color = MXTheme.textSecondary,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

    }

    // Bottom sheet for selected palace
    val selId = selPalaceId
    // A stale id that matches no palace renders nothing, but selPalaceId stays set until it
    // changes.
    if (selId != null) {
        val palace = data.palaces.firstOrNull { it.id == selId }
        if (palace != null) {
            // Opens straight to full height, with no half-expanded stop.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { selPalaceId = null },
                sheetState = sheetState,
                containerColor = MXTheme.paperWhite,
                modifier = Modifier.testTag("portrait-palace-sheet"),
            ) {
                // Flights are matched to the palace by gridKey, not by id, on either endpoint.
                val relatedFlights = data.flights.filter {
                    it.from == palace.gridKey || it.to == palace.gridKey
                }
                ZiweiPalaceDetailSheet(palace, relatedFlights)
            }
        }
    }
}

/**
 * Draws one palace cell looked up by branch. The RowScope receiver supplies weight(1f) so cells
 * share the row equally. A branch with no palace shows a placeholder, uses the branch in its tags,
 * and its click is disabled.
 */
@Composable
private fun RowScope.ZiweiCell(
    branch: String,
    data: ZiweiChartData,
    onSelect: (Int?) -> Unit,
    showFull: Boolean,
    estimatedColumns: Int,
    starNameHeight: Float,
    boardWidth: Float,
    starFontSize: Int,
) {
    val palace = data.palaces.firstOrNull { it.branch == branch }
    // The 命宫 cell gets a thicker cinnabar border and a faint jade tint.
    val isDestinyPalace = palace?.gridKey == "命宫"
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .border(
                width = if (isDestinyPalace) 1.dp else 0.5.dp,
                color = if (isDestinyPalace) MXTheme.cinnabar.copy(alpha = 0.6f) else MXTheme.folioRule,
            )
            .background(if (isDestinyPalace) MXTheme.inkJade.copy(alpha = 0.05f) else MXTheme.paperWhite)
            .testTag("ziwei-palace-${palace?.gridKey?.let { ZiweiChartData.palaceGridKey(it) } ?: branch}")
            .semantics {
                // Falls back to 宫位 when the palace is missing, so the description is never empty.
                contentDescription = "${palace?.gridKey ?: "宫位"}，$branch，点按查看完整资料"
            }
            .clickable(enabled = palace != null, role = Role.Button) { onSelect(palace?.id) }
            .padding(3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight 1 lets the star area absorb the spare height, which pins the divider and footer
        // to the bottom of the cell.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("portrait-palace-$branch"),
        ) {
            val stars = visibleStars(showFull, palace)
            // The placeholder tells apart a missing palace, an empty palace in full mode, and a
            // palace with no major stars in major mode.
            if (stars.isEmpty()) {
                Text(
                    text = when {
                        palace == null -> "资料缺失"
                        showFull -> "无星曜"
                        else -> "无主星"
                    },
                    style = MXFont.body(11),
                    color = MXTheme.textSecondary,
                )
            }

            // Rows of estimatedColumns stars each, at the fixed starNameHeight, so the drawn rows
            // match the count used for the row heights.
            stars.chunked(estimatedColumns).forEach { starRow ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(starNameHeight.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Reversing plus End arrangement puts the first star at the right edge, with
                    // later stars extending leftward; [A, B, C] is placed as C B A.
                    starRow.reversed().forEach { star ->
                        Column(
                            modifier = Modifier.width((((boardWidth / 4) - 6) / estimatedColumns).dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Splits the name into one character per line for vertical text; the
                            // semantics below restore the unbroken name for accessibility.
                            Text(
                                text = star.name.toList().joinToString("\n"),
                                color = when {
                                    star.isMajor -> MXTheme.cinnabar
                                    star.mutagen.isNullOrBlank() -> MXTheme.inkBlack
                                    else -> MXTheme.mineralInk
                                },
                                style = (if (star.isMajor) MXFont.heading(starFontSize) else MXFont.body(starFontSize))
                                    .copy(
                                        lineHeight = (starFontSize + 2).sp,
                                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                                    ),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.clearAndSetSemantics { text = AnnotatedString(star.name) },
                            )
                            // The brightness line is shown only when it is non-blank, so it takes
                            // no space otherwise.
                            if (star.brightness.isNotBlank()) {
                                Text(
                                    text = star.brightness,
                                    color = MXTheme.textSecondary,
                                    style = MXFont.body(10).copy(
                                        lineHeight = 13.sp,
                                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                                    ),
                                )
                            }
                            // The mutagen chip uses its sihua colour for the text and the same
                            // colour at 12% alpha as the background; null or blank values are
                            // skipped.
                            star.mutagen?.takeIf { it.isNotBlank() }?.let { mutagen ->
                                Text(
                                    text = mutagen,
                                    color = ZiweiBoardColors.sihuaColor(mutagen),
                                    style = MXFont.heading(10).copy(
                                        lineHeight = 13.sp,
                                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                                    ),
                                    modifier = Modifier
                                        .background(ZiweiBoardColors.sihuaColor(mutagen).copy(alpha = 0.12f))
                                        .padding(horizontal = 2.dp),
                                )
                            }
                        }
                    }
                }
            }

        }

        // Separates the star area from the footer of age range, stem-branch and palace name.
        HorizontalDivider(thickness = 0.5.dp, color = MXTheme.folioRule.copy(alpha = 0.55f))
        // Shows the daXun range followed by 岁, or an empty string when the palace or its daXun is
        // null, which keeps the footer height stable.
        Text(
            text = palace?.daXun?.let { "${it}岁" }.orEmpty(),
            style = MXFont.body(10).copy(lineHeight = 13.sp),
            color = MXTheme.textSecondary,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the bare branch when stemBranch is null or blank.
            Text(palace?.stemBranch?.takeIf { it.isNotBlank() } ?: branch, style = MXFont.body(10))
            // The palace name turns cinnabar when it is the body palace.
            Text(
                palace?.gridKey ?: "—",
                style = MXFont.heading(12),
                color = if (palace?.isBodyPalace == true) MXTheme.cinnabar else MXTheme.inkBlack,
            )
        }
        // Joins 身宫 and 来因 with a dot when both flags are set; the line is absent when neither is
        // set.
        if (palace != null && (palace.isBodyPalace || palace.isOriginalPalace)) {
            Text(
                text = listOfNotNull(
                    "身宫".takeIf { palace.isBodyPalace },
                    "来因".takeIf { palace.isOriginalPalace },
                ).joinToString(" · "),
                style = MXFont.body(10),
                color = MXTheme.cinnabar,
            )
        }
    }
}

/**
 * Returns an empty list for a null palace or a null star list, so callers never handle null.
 */
private fun visibleStars(showFull: Boolean, palace: ZiweiPalace?): List<ZiweiStar> {
    return (if (showFull) palace?.allStars else palace?.majorStars).orEmpty()
}

/**
 * Branches by grid row from top to bottom, left to right. Rows 1 and 2 list the left then the
 * right column. Read around the ring, the branches run clockwise from 子 at the bottom through 寅 at
 * the bottom-left corner and 巳 at the top-left to 亥 at the bottom-right.
 */
private val GRID_POSITIONS = listOf(
    listOf("巳", "午", "未", "申"),
    listOf("辰", "酉"),
    listOf("卯", "戌"),
    listOf("寅", "丑", "子", "亥"),
)
