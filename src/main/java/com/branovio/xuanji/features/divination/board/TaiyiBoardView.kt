/*
 * Draws a Taiyi disc on a full-width square canvas and leaves all drawing to TaiyiDiscPainter with
 * the payload. The content description is attached only when interactive is true; otherwise the
 * canvas carries just its test tag.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import com.branovio.xuanji.core.model.FlexValue

/**
 * 太乙式盘：方形画布，由 TaiyiDiscPainter 按 payload 绘出。
 * interactive 为 false 时盘面只作展示，不参与无障碍焦点。
 */
@Composable
fun TaiyiBoardView(payload: FlexValue, interactive: Boolean) {
    // Remembered so that the same measurer is reused across recompositions and redraws.
    val measurer = rememberTextMeasurer()
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .testTag("taiyi-disc")
            .then(if (interactive) Modifier.semantics { contentDescription = "太乙式盘" } else Modifier),
    ) {
        TaiyiDiscPainter.draw(this, measurer, payload)
    }
}
