/*
 * Renders a liuyao divination board from a loosely typed FlexValue payload, with the primary
 * hexagram and the changed hexagram side by side in equal-width columns. LiuyaoBoardView checks
 * both hexagram objects and shows a fallback message if either one is unusable. HexagramColumn
 * reads the hexagram name and its line list, then passes each line to YaoRow, which draws the bar,
 * the markers and the annotations. Most line fields are read under two key spellings, and the
 * second spelling is used only when the first gives an empty string.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue

/** 六爻卦盘：本卦(左)/变卦(右) → 6 爻行(上爻在顶部，初爻在底部)。 */
@Composable
fun LiuyaoBoardView(payload: FlexValue, modifier: Modifier = Modifier) {
    val mainRaw = BoardJson.dict(payload, "primary_hexagram")
    val changedRaw = BoardJson.dict(payload, "changed_hexagram")

    // The `!= false` test is true both when the value is not an object (asObject gives null) and
    // when it is an empty object, so either case shows the message instead of the board.
    if (mainRaw == null || changedRaw == null || mainRaw.asObject()?.isEmpty() != false || changedRaw.asObject()?.isEmpty() != false) {
        Text("卦盘暂时无法展开，请稍后重试", style = MXFont.body(14), color = MXTheme.textSecondary)
        return
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            HexagramColumn("本卦", mainRaw, MXTheme.inkCharcoal, Modifier.weight(1f))
            Spacer(Modifier.size(16.dp))
            // This is the same red that YaoRow uses for moving lines, so changed-hexagram lines
            // look alike whether or not they move.
            HexagramColumn("变卦", changedRaw, Color(0xFFA63D2F), Modifier.weight(1f))
        }
    }
}

@Composable
private fun HexagramColumn(label: String, hex: FlexValue, accent: Color, modifier: Modifier = Modifier) {
    val name = BoardJson.str(hex, "name")
    // A line with no position sorts as 0.
    val yaos = BoardJson.array(hex, "yaos").sortedBy { BoardJson.int(it, "position") ?: 0 }
    Column(modifier) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, style = MXFont.caption(11), color = MXTheme.textMuted)
            // An empty name is shown as a dash, so the heading keeps its height.
            Text(name.ifEmpty { "—" }, style = MXFont.heading(15), color = accent, maxLines = 1)
        }
        Spacer(Modifier.height(6.dp))
        // Descending order puts position 6 (the top line) first and position 1 at the bottom.
        // Lines with no position count as 0 and end up below the first line.
        for (yao in yaos.sortedByDescending { BoardJson.int(it, "position") ?: 0 }) {
            YaoRow(yao, accent)
        }
    }
}

@Composable
private fun YaoRow(yao: FlexValue, hexColor: Color) {
    val pos = BoardJson.int(yao, "position") ?: 0
    val yinYang = BoardJson.str(yao, "yinYang").ifEmpty { BoardJson.str(yao, "yin_yang") }
    // The resolution order is a boolean under "moving", then a boolean under "is_moving", then a
    // string under either key. A string counts only if it is exactly "true", so a value such as
    // "1" is read as not moving.
    val moving = BoardJson.bool(yao, "moving") ?: BoardJson.bool(yao, "is_moving") ?: (BoardJson.str(yao, "moving").ifEmpty { BoardJson.str(yao, "is_moving") } == "true")
    val liuShen = LiuShen.normalize(BoardJson.str(yao, "liu_shen"))
    val liuQin = BoardJson.str(yao, "liu_qin").ifEmpty { BoardJson.str(yao, "liuqin") }
    val ganZhi = BoardJson.str(yao, "gan_zhi").ifEmpty { BoardJson.str(yao, "ganzhi") }
    val shiying = BoardJson.str(yao, "shi_ying").ifEmpty { BoardJson.str(yao, "shiying") }
    // A moving line is drawn in red whatever the column's accent colour is.
    val color = if (moving) Color(0xFFA63D2F) else hexColor

    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(liuShen, style = MXFont.body(10), color = MXTheme.textSecondary, maxLines = 1, modifier = Modifier.width(31.dp))
            Canvas(Modifier.width(40.dp).height(4.dp)) {
                // The gap in a yin line is 14% of the bar width. At 40dp that is a 5.6dp gap,
                // which leaves two halves of 17.2dp each.
                val seg = size.width * 0.14f
                // Any value other than exactly "阴", including an empty one, draws a solid yang
                // bar.
                if (yinYang != "阴") {
                    drawRect(color, topLeft = Offset(0f, 0f), size = Size(size.width, size.height))
                } else {
                    // 阴爻：中间留空的两段
                    val half = (size.width - seg) / 2f
                    drawRect(color, topLeft = Offset(0f, 0f), size = Size(half, size.height))
                    // The second half starts right after the gap, so the two halves and the gap
                    // together fill the full width.
                    drawRect(color, topLeft = Offset(half + seg, 0f), size = Size(half, size.height))
                }
            }
            if (moving) {
                Box(Modifier.padding(start = 4.dp).size(7.dp).background(Color(0xFFA63D2F), CircleShape))
            }
            Text(liuQin, style = MXFont.body(10), color = MXTheme.textSecondary, maxLines = 1, modifier = Modifier.padding(start = 5.dp))
            Spacer(Modifier.weight(1f))
            // The shi/ying label is drawn only when it is present, so that the spacer pushes it to
            // the right edge.
            if (shiying.isNotEmpty()) {
                Text(shiying, style = MXFont.body(10), color = Color(0xFFA63D2F))
            }
        }
        Row(Modifier.padding(top = 2.dp)) {
            Text("${positionName(pos)}　${ganZhi} ${BoardJson.str(yao, "element")}", style = MXFont.caption(9), color = MXTheme.textMuted)
            Spacer(Modifier.weight(1f))
            val wangShuai = BoardJson.str(yao, "wang_shuai")
            // Only 旺 and 相 are highlighted in blue; every other strength, including an empty one,
            // uses the hint colour.
            Text(wangShuai, style = MXFont.caption(9), color = if (wangShuai == "旺" || wangShuai == "相") MXTheme.stoneBlue else MXTheme.textHint)
        }
        HorizontalDivider(color = MXTheme.inkMedium.copy(alpha = 0.11f), modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Positions 1 to 6 map to the names from the bottom line 初 up to the top line 上. Any other value
 * falls through to a generic label, so a missing position (0) shows as "第0".
 */
private fun positionName(p: Int) =
    when (p) { 1 -> "初"; 2 -> "二"; 3 -> "三"; 4 -> "四"; 5 -> "五"; 6 -> "上"; else -> "第$p" }
