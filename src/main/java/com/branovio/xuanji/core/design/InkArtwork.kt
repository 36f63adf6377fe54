/*
 * Adds a draw modifier that renders the content into an offscreen layer and composites that layer
 * onto whatever lies beneath using a blend paint built once per cache pass.
 */
package com.branovio.xuanji.core.design

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint

/**
 * 内容作为整层绘制并以 Multiply 与底层混合；Android 10 之前的版本降级为 Darken。
 */
fun Modifier.inkArtwork(): Modifier = drawWithCache {
    val ink = Paint().apply {
        blendMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendMode.Multiply
        } else {
            BlendMode.Darken
        }
    }
    onDrawWithContent {
        // Saving a layer with the paint is what applies the blend on restore.
        drawContext.canvas.saveLayer(Rect(Offset.Zero, size), ink)
        drawContent()
        drawContext.canvas.restore()
    }
}
