/*
 * Shows a Ziwei chart result as a heading, a row of four tabs and the body of the chosen tab, all
 * drawn from one ZiweiChartData. The chosen tab is either driven by the caller through selected
 * and onSelected or kept in saveable local state. The twelve-palace tab hands off to
 * ZiweiBoardView, while empty lists in the other tabs show a notice instead of content.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXTheme

@Composable
fun ZiweiResultView(
    data: ZiweiChartData,
    modifier: Modifier = Modifier,
    selected: String? = null,
    onSelected: ((String) -> Unit)? = null,
) {
    val tabs = listOf("总览", "十二宫", "四化", "格局")
    var internalSelected by rememberSaveable { mutableStateOf("十二宫") }
    // A caller value wins only if it is one of the tab labels, so selected = "流年" falls back to
    // internalSelected, which starts at "十二宫".
    val currentSelected = selected?.takeIf { it in tabs } ?: internalSelected

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("ziwei-result"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        DetailHeading("紫微斗数 · 完整命盘")
        DetailTabs(
            tabs = tabs,
            current = currentSelected,
            tag = "ziwei-section",
            select = { onSelected?.invoke(it) ?: run { internalSelected = it } },
        )

        // Any label not matched below, including "十二宫", reaches the else branch and draws the
        // board.
        when (currentSelected) {
            "总览" -> {
                DetailFields(
                    listOf(
                        "命主" to data.soulMaster,
                        "身主" to data.bodyMaster,
                        "五行局" to data.fiveElementsClass,
                    ) + data.information,
                )
                // These counts come straight from the data and are not derived from the lists
                // shown here.
                DetailText("${data.totalMajors} 主星 · ${data.totalMinors} 辅星 · ${data.totalAdjectives} 杂曜", muted = true)
            }

            "四化" -> {
                DetailHeading("本盘四化")
                if (data.sihua.isEmpty()) DetailText("当前结果未提供四化信息。")
                data.sihua.forEach { item ->
                    DetailFields(
                        listOf("化${item.mutagen}" to "${item.star} · ${item.palaceName.ifBlank { "宫位未提供" }}"),
                    )
                }
                HorizontalDivider(color = MXTheme.folioRule)
                DetailHeading("宫干飞化与自化")
                DetailText("这是宫干飞化，和生年四化分开查看。点击宫名展开该宫完整去向。", muted = true)
                if (data.flights.isEmpty()) DetailText("当前结果未提供飞化资料。")
                // groupBy keeps the order in which each origin palace first appears, and each
                // group's open flag is saved under that palace name.
                data.flights.groupBy { it.from }.forEach { (from, rows) ->
                    var open by rememberSaveable(from) { mutableStateOf(false) }
                    DetailAction(
                        label = "$from · ${rows.size} 项" + if (open) " ▴" else " ▾",
                        selected = open,
                        modifier = Modifier.fillMaxWidth().testTag("ziwei-flights-$from"),
                    ) { open = !open }
                    if (open) {
                        rows.forEach { item ->
                            DetailText("${item.stem}干 · ${item.star}化${item.hua} → ${item.to}${if (item.self) "（自化）" else ""}")
                        }
                    }
                }
            }

            "格局" -> {
                DetailText("以下为后端按当前流派识别的盘面结构，不是对人生结果的保证。", muted = true)
                if (data.patterns.isEmpty()) DetailText("当前结果未提供格局资料。")
                data.patterns.forEach { item ->
                    DetailHeading(item.name)
                    // Blank parts are dropped before joining, so level "上" with a blank status
                    // shows just "上".
                    DetailText(listOf(item.level, item.status).filter { it.isNotBlank() }.joinToString(" · "), muted = true)
                    DetailText(item.description.ifBlank { "说明未提供" })
                    HorizontalDivider(color = MXTheme.folioRule)
                }
            }

            else -> ZiweiBoardView(data = data)
        }
    }
}
