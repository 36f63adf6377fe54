/*
 * Shows a panel for casting six lines with three coins, one line per tap. Each row shows a slot
 * label, a drawn line and a text label for the caller's value at that slot. Tapping the button
 * sets `tossing`, which shrinks the coins. After a pause the coin faces are re-rolled and the
 * caller receives `yaos` with the coin sum appended. `yaos` belongs to the caller, while `tossing`
 * and `coins` are local state kept across recompositions; the button stays disabled while a toss
 * runs or once six lines exist.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
fun LiuyaoManualCastPanel(
    yaos: List<Int>,
    onYaosChange: (List<Int>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag disables the button during a toss, so a second tap cannot launch an overlapping
    // coroutine that appends a line from a stale `yaos`. It also drives the coin shrink animation.
    var tossing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The coins start as 2, 2, 2, so every coin shows its inscribed side before the first toss.
    // The state list makes each write in the toss coroutine redraw the coin faces.
    val coins = remember { mutableStateListOf(2, 2, 2) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("起卦方式", style = MXFont.heading(14), color = MXTheme.inkHeavy)
        Spacer(Modifier.height(8.dp))
        // Rows follow the label list, not `yaos`, so unfilled slots still appear. For example,
        // with two cast lines, `getOrNull` returns null for indices 2 to 5, and those rows show 未摇
        // and an empty line.
        LiuyaoCast.yaoLabels.forEachIndexed { index, name ->
            val value = yaos.getOrNull(index)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.66f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, modifier = Modifier.fillMaxWidth(0.16f), style = MXFont.body(13), color = MXTheme.textMuted)
                // The `== true` check turns a null value into false. The second argument is then
                // false, so nothing is drawn for that slot.
                CanvasMiniYao(value?.let(LiuyaoCast::isYang) == true, value != null)
                Spacer(Modifier.weight(1f))
                Text(
                    value?.let { LiuyaoCast.label(it) } ?: "未摇",
                    style = MXFont.caption(12),
                    color = if (value != null && LiuyaoCast.isMoving(value)) MXTheme.cinnabar else MXTheme.textSecondary,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each coin's animation starts later than the one before it, at 0, 120 and 240 ms.
            repeat(3) { index ->
                CoinFace(coins[index], tossing, delay = index * 120)
                Spacer(Modifier.padding(horizontal = 5.dp))
            }
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (yaos.size >= 6) MXTheme.paperWarm else MXTheme.cinnabar)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !tossing && yaos.size < 6,
                    ) {
                        tossing = true
                        scope.launch {
                            // The coins stay down while the last one (delayed 240 ms) finishes its toss.
                            delay(400)
                            // For example, faces 2, 3 and 3 append the value 8.
                            repeat(3) { coins[it] = listOf(2, 3).random() }
                            // The new line is the sum of the coin faces drawn above (6 to 9). The
                            // panel never changes yaos itself; the caller must pass the extended list
                            // back in.
                            onYaosChange(yaos + coins.sum())
                            // The flag is cleared only after the callback, so the button
                            // re-enables against whatever `yaos` the caller passes back.
                            tossing = false
                        }
                    }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                // `coerceAtMost(5)` keeps the index inside the six labels; that branch only runs
                // when fewer than six lines exist. The label names the next slot to cast, so an
                // empty list shows the first label.
                Text(
                    if (yaos.size >= 6) "卦已成" else "摇第 ${LiuyaoCast.yaoLabels[yaos.size.coerceAtMost(5)]}",
                    style = MXFont.button(14),
                    color = if (yaos.size >= 6) MXTheme.textHint else Color.White,
                )
            }
        }
    }
}

/**
 * Draws one 40 dp round coin whose colour and character depend on its face value. Its shrink is
 * driven by the shared `tossing` flag.
 */
@Composable
private fun CoinFace(faceValue: Int, tossing: Boolean, delay: Int) {
    // A face value of 2 shows the inscribed side of the coin.
    val heads = faceValue == 2
    // The coins shrink slightly while tossing is true, each one delay ms after the previous.
    val scale by animateFloatAsState(if (tossing) 0.92f else 1f, tween(durationMillis = 160, delayMillis = delay), label = "coin")
    Box(
        modifier = Modifier
            .scale(scale)
            .padding(top = 4.dp)
            .size(40.dp)
            .clip(CircleShape)
            .background(if (heads) MXTheme.cinnabar.copy(alpha = 0.92f) else Color(0xFF3D3D3D)),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (heads) "字" else "背", color = Color.White, style = MXFont.button(13))
    }
}

@Composable
private fun CanvasMiniYao(yang: Boolean, hasValue: Boolean) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth(0.24f)
            .height(4.dp),
    ) {
        // An empty slot draws nothing, but the canvas still takes its width, so the rows stay
        // aligned.
        if (!hasValue) return@Canvas
        // The line is as thick as the whole 4 dp canvas.
        val thickness = size.height
        val color = MXTheme.inkBlack.copy(alpha = 0.75f)
        if (yang) {
            drawRect(color, topLeft = Offset.Zero, size = Size(size.width, thickness))
        } else {
            // A broken line is two equal bars with a gap of 14% of the width between them. For a
            // width of 100 px, each bar is 43 px long and the second bar starts at 57 px.
            val gap = size.width * 0.14f
            val segment = (size.width - gap) / 2f
            drawRect(color, topLeft = Offset(0f, 0f), size = Size(segment, thickness))
            drawRect(color, topLeft = Offset(segment + gap, 0f), size = Size(segment, thickness))
        }
    }
}
