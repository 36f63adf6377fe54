/*
 * Renders a Qimen result with two tabs, 要览 and 九宫, that switch between a summary band and the
 * board with a legend row. The selected tab comes from the caller through selected and onSelected,
 * or from local saveable state when those are absent. The selected tab is shown bold and dark,
 * with a cinnabar underline.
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
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

@Composable
fun QimenResultView(payload: FlexValue, selected: String? = null, onSelected: ((String) -> Unit)? = null) {
    // Survives configuration changes and defaults to 九宫; it is only read when selected is null or
    // not one of the two tab labels.
    var local by rememberSaveable { mutableStateOf("九宫") }
    // For example, selected = "要览" gives "要览", while selected = "其他" or null falls back to local.
    val current = selected?.takeIf { it in setOf("要览", "九宫") } ?: local
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // When onSelected is supplied, a tap only calls it and leaves local untouched, so the
            // parent must pass the choice back through selected for the highlight to move.
            listOf("要览", "九宫").forEach { s ->
                Column(
                    Modifier.width(86.dp).heightIn(min = 48.dp)
                        .clickable { onSelected?.invoke(s) ?: run { local = s } }
                        .testTag("qimen-section-$s"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        s,
                        style = MXFont.body(14).copy(fontWeight = if (current == s) FontWeight.SemiBold else FontWeight.Normal, letterSpacing = 1.5.sp),
                        color = if (current == s) MXTheme.inkBlack else MXTheme.textMuted,
                    )
                    // The underline box is drawn for every tab and is transparent when unselected,
                    // so all tab headers keep the same height.
                    Spacer(Modifier.height(6.dp)); Box(Modifier.width(28.dp).height(1.5.dp).background(if (current == s) MXTheme.cinnabar else Color.Transparent))
                }
            }
        }
        // Any value other than 要览 shows the board branch.
        if (current == "要览") {
            QimenSummaryBand(payload)
        } else {
            QimenBoardView(payload)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The weighted spacer takes the leftover width, pushing the hint text to the right
                // edge.
                Dot(MXTheme.cinnabar, "值符 / 重点"); Spacer(Modifier.width(16.dp)); Dot(Color(0xFF6B8A4A), "门星信息"); Spacer(Modifier.weight(1f))
                Text("轻点宫位查看详情", style = MXFont.body(10), color = MXTheme.textMuted)
            }
        }
    }
}


/**
 * Legend entry: a 6dp square swatch in the given colour followed by a muted 10-size label.
 */
@Composable private fun Dot(color: Color, text: String) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) { Box(Modifier.size(6.dp).background(color)); Text(text, style = MXFont.body(10), color = MXTheme.textMuted) } }
