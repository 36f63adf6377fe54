/*
 * Renders a Liuren board from one FlexValue payload as a vertical stack: a four-lessons strip,
 * then a row holding a square disc canvas beside a three-transmissions rail, then a one-line
 * summary. Each section reads its own keys from the payload through BoardJson helpers and shows
 * placeholder text when a value is missing, so the sections share nothing but the payload. The
 * middle row takes the disc's side from the available height and gives the leftover width to the
 * rail.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import kotlin.ranges.coerceAtLeast

@Composable
fun LiurenBoardView(payload: FlexValue, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Passing compact = true selects the smaller font sizes, paddings and minimum column
        // heights in the strip.
        FourLessonsStrip(payload, compact = true)
        Spacer(Modifier.height(10.dp))
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.31f)
        ) {
            // The fixed 1.31 aspect ratio makes maxHeight equal to width / 1.31, and using it as
            // the side keeps the disc square; a 393dp width gives a height of about 300dp and a
            // 300dp disc.
            val boardSide = maxHeight
            // The rail gets whatever width is left after the disc and the 7dp row spacing: 393 -
            // 300 - 7 = 86dp. The 66dp floor takes over once that leftover drops below it, for
            // example at a 300dp width, where 300 - 229 - 7 = 64dp becomes 66dp.
            val railWidth = (maxWidth - boardSide - 7.dp).coerceAtLeast(66.dp)
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier.size(boardSide),
                    contentAlignment = Alignment.TopStart
                ) {
                    Canvas(
                        modifier = Modifier.fillMaxSize(),
                        onDraw = remember<DrawScope.() -> Unit>(textMeasurer, payload) {
                            { LiurenDiscPainter.drawSquareDisc(this, textMeasurer, payload) }
                        }
                    )
                }
                TransmissionRail(payload, modifier = Modifier.width(railWidth).fillMaxHeight())
            }
        }
        Spacer(Modifier.height(8.dp))
        SummaryLine(payload)
    }
}

@Composable
fun FourLessonsStrip(payload: FlexValue, compact: Boolean) {
    val lessons = BoardJson.dict(payload, "四课")
    val roles = listOf("自身", "我方", "对方", "彼方")
    // Each lesson is looked up under a traditional and a simplified key. A missing lesson becomes
    // ("—", ""), so ordered always holds four pairs, and roles[index] depends on that.
    val ordered = listOf(
        arrayOf("一課", "一课"),
        arrayOf("二課", "二课"),
        arrayOf("三課", "三课"),
        arrayOf("四課", "四课")
    ).map { BoardJson.pairArray(lessons, *it) ?: ("—" to "") }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("四课", color = MXTheme.inkCharcoal, style = MXFont.heading(if (compact) 13 else 15))
        HorizontalDivider(
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            color = MXTheme.cinnabar.copy(alpha = 0.18f)
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each pair is split into its first value (branch) and its second value (general).
        ordered.forEachIndexed { index, (branch, general) ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = if (compact) 66.dp else 82.dp)
                    .padding(vertical = if (compact) 4.dp else 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The heading is built from the position (index + 1), so it stays in order even
                // when the lesson data is missing.
                Text(
                    chineseNum(index + 1) + "课",
                    style = MXFont.caption(if (compact) 9 else 10).copy(color = MXTheme.textMuted)
                )
                Text(roles[index], color = mossGreen, style = MXFont.caption(if (compact) 8 else 9))
                Text(
                    branch.ifEmpty { "—" },
                    color = MXTheme.inkBlack,
                    style = MXFont.title(if (compact) 21 else 25),
                    maxLines = 1
                )
                // A full-width space stands in for an empty general so that every column keeps the
                // same line count and stays aligned.
                Text(
                    general.ifEmpty { "　" },
                    style = MXFont.caption(if (compact) 8 else 9).copy(color = MXTheme.cinnabar),
                    maxLines = 1
                )
            }
            // The index < 3 check draws separators only between columns, giving three dividers for
            // the four lessons.
            if (index < 3) {
                Box(
                    modifier = Modifier
                        .height(56.dp)
                        .width(0.55.dp)
                        .background(MXTheme.inkMedium.copy(alpha = 0.17f))
                )
            }
        }
    }
}

@Composable
fun TransmissionRail(payload: FlexValue, modifier: Modifier = Modifier) {
    val passes = BoardJson.dict(payload, "三传")
    val rows = listOf(
        arrayOf("初传", "初傳"),
        arrayOf("中传", "中傳"),
        arrayOf("末传", "末傳")
    )
    val roles = listOf("发用", "变化", "归宿")
    Column(
        modifier = modifier
            .fillMaxSize()
            .border(1.1.dp, MXTheme.inkBlack.copy(alpha = 0.74f)),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "三传",
            modifier = Modifier.fillMaxWidth().height(20.dp),
            style = MXFont.caption(10).copy(color = MXTheme.textMuted),
            textAlign = TextAlign.Center
        )
        rows.forEachIndexed { index, labels ->
            val pass = BoardJson.passData(passes, *labels)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MXTheme.paperCream.copy(alpha = if (index == 0) 0.72f else 0.54f))
                    .border(0.7.dp, MXTheme.inkBlack.copy(alpha = 0.5f))
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The row label is the first spelling in its key array, which is the simplified
                // form.
                Text(labels.first(), style = MXFont.caption(10).copy(color = MXTheme.cinnabar))
                Text(pass.branch.ifEmpty { "—" }, color = MXTheme.inkBlack, style = MXFont.title(20), maxLines = 1)
                // When there is no general, the line is left out rather than filled, so that cell
                // is one line shorter.
                if (pass.general.isNotEmpty()) {
                    Text(pass.general, style = MXFont.caption(8).copy(color = MXTheme.stoneBlue), maxLines = 1)
                }
                // When there is no relation, the row's fixed role is shown instead, for example 发用
                // for the first transmission.
                Text(pass.relation.ifEmpty { roles[index] }, style = MXFont.caption(8).copy(color = mossGreen), maxLines = 1)
            }
        }
    }
}

@Composable
fun SummaryLine(payload: FlexValue) {
    // Each list is gathered from two alternative keys. Only the first value is shown, and an empty
    // list falls back to fixed placeholder text.
    val formats = BoardJson.stringValues(payload, "格局", "课体")
    val patterns = BoardJson.stringValues(payload, "课体_扩展", "扩展格局")
    val main = formats.firstOrNull() ?: "课体待定"
    val side = patterns.firstOrNull() ?: "神将定应"
    Text(
        "九宗门 · $main　课体 · $side",
        modifier = Modifier.fillMaxWidth(),
        color = MXTheme.inkCharcoal,
        style = MXFont.heading(12),
        textAlign = TextAlign.Center,
        maxLines = 1
    )
}

/**
 * The same moss green colors the role labels in both the lessons strip and the transmission rail.
 */
private val mossGreen = Color(0xFF6B8A4A)
