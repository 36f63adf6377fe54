package com.branovio.xuanji.features.divination

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Cast button: a paper-styled surface holding a badge, the chart heading and either
// a spinner while the chart is being cast or, otherwise, a decorative ring drawing.
@Composable
private fun ZiweiCastButton(loading: Boolean, submit: () -> Unit) {
    // Disabling while loading means a tap during casting triggers no second submit.
    Surface(
        onClick = submit,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("cast-chart"),
        enabled = !loading,
        shape = RoundedCornerShape(3.dp),
        color = MXTheme.paperCream,
        border = BorderStroke(0.7.dp, MXTheme.inkMedium.copy(alpha = 0.48f)),
    ) {
        // The 3dp padding comes before the border, so this thin inner frame sits inset from the
        // outer surface border and forms a double rule.
        Box(
            Modifier
                .padding(3.dp)
                .border(0.45.dp, MXTheme.mineralInk.copy(alpha = 0.22f), RoundedCornerShape(2.dp))
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Modifier order matters: the red fill covers the full 40dp, then the 3dp padding
                // insets the cream border inside it.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(MXTheme.cinnabar, RoundedCornerShape(2.dp))
                        .padding(3.dp)
                        .border(0.7.dp, MXTheme.paperCream.copy(alpha = 0.9f), RoundedCornerShape(1.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("紫", color = MXTheme.paperWhite, style = MXFont.heading(18))
                }
                // weight(1f) gives the text column whatever width the badge and the trailing
                // spinner or drawing leave, so swapping the 96dp drawing for the 32dp spinner only
                // resizes this column.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        if (loading) "正在起盘" else "立命盘",
                        style = MXFont.heading(18).copy(letterSpacing = 1.8.sp),
                        color = MXTheme.inkBlack,
                    )
                    Text(
                        "星曜入十二宫",
                        style = MXFont.body(10).copy(letterSpacing = 1.1.sp),
                        color = MXTheme.mineralInk,
                    )
                }
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        strokeWidth = 1.dp,
                        color = MXTheme.mineralInk,
                    )
                } else {
                    Canvas(modifier = Modifier
                        .width(96.dp)
                        .height(48.dp)) {
                        // The centre is shifted right of middle; on the 96x48dp canvas it lands at
                        // 52.8dp, 24dp.
                        val center = Offset(size.width * 0.55f, size.height * 0.50f)
                        for (scale in listOf(0.34f, 0.58f, 0.82f)) {
                            // Width and height are scaled by different factors, so the rings are
                            // flatter than the canvas. The outer ring at 0.82 is about 75.6x33.1dp
                            // and spans 15dp to 90.6dp horizontally, inside the canvas.
                            val ringSize = androidx.compose.ui.geometry.Size(size.width * scale * 0.96f, size.height * scale * 0.84f)
                            // Subtracting half the ring size from the shared centre keeps all
                            // three ovals concentric.
                            drawOval(
                                color = MXTheme.mineralInk.copy(alpha = 0.34f),
                                topLeft = center - Offset(ringSize.width / 2f, ringSize.height / 2f),
                                size = ringSize,
                                style = Stroke(width = 0.7.dp.toPx()),
                            )
                        }
                        // Dot positions are fractions of the canvas size. For example, x 0.91
                        // gives 87.4dp, so the 1.5dp dots stay inside the edge.
                        listOf(
                            0.18f to 0.58f,
                            0.38f to 0.28f,
                            0.58f to 0.63f,
                            0.78f to 0.34f,
                            0.91f to 0.57f,
                        ).forEach { (x, y) ->
                            drawCircle(
                                color = MXTheme.mineralInk.copy(alpha = 0.34f),
                                radius = 1.5.dp.toPx(),
                                center = Offset(size.width * x, size.height * y),
                            )
                        }
                    }
                }
            }
        }
    }
}
