/*
 * Draws a drawable resource as a bitmap decoded to the composable's measured size, and offers two
 * standalone colour helpers. InkImage waits for onSizeChanged to report a non-empty size, builds
 * an InkRequestKey from the resolved asset and that size, shows any bitmap InkBitmaps.cached
 * already has, then loads through InkBitmaps in a LaunchedEffect. Until a bitmap arrives, a
 * transparent painter is drawn.
 */
package com.branovio.xuanji.core.design

import android.content.res.Resources
import android.graphics.Bitmap
import android.util.TypedValue
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize

/**
 * Resolves the resource, following references, so the key is built from the asset cookie, resolved
 * string and density rather than from the raw resource ID.
 */
private fun Resources.inkAssetKey(resource: Int): InkAssetKey =
    TypedValue().also { value -> getValue(resource, value, true) }.let { value ->
        InkAssetKey(
            value.assetCookie,
            value.string.toString(),
            value.density,
        )
    }

// Largest power-of-two sample size that still keeps the decoded image at least as large as the request.
internal fun InkBounds.sampleFor(request: InkRequestKey): Int {
    // Example: bounds 1000x800 and request 200x150 give sample 2, then 4 (250x200 still covers the
    // request), then stop because 125 < 200, so 4 is returned.
    var sample = 1
    while (
        width / (sample * 2) >= request.width &&
        height / (sample * 2) >= request.height
    ) {
        sample *= 2
    }
    return sample
}

/**
 * Sizes are clamped to at least 1, so a zero or negative size still forms a key; decoding is left
 * to InkBitmaps.load.
 */
internal suspend fun Resources.loadInkBitmap(
    resource: Int,
    width: Int,
    height: Int,
): Bitmap? = InkBitmaps.load(
    this,
    resource,
    InkRequestKey(
        asset = inkAssetKey(resource),
        width = width.coerceAtLeast(1),
        height = height.coerceAtLeast(1),
    ),
)

@Composable
public fun InkImage(
    resource: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    val context = LocalContext.current
    // Runs after every successful composition, so registration is called again with the current
    // context each time.
    SideEffect { InkBitmaps.registerMemoryCallbacks(context) }
    val configuration = LocalConfiguration.current
    // Rebuilt when the configuration changes, so a density change can resolve a different asset
    // and key.
    val resources = remember(context, configuration) {
        context.createConfigurationContext(configuration).resources
    }
    val asset = remember(resources, resource, configuration) {
        resources.inkAssetKey(resource)
    }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // No request until the layout has a non-empty size.
    val request = remember(asset, size) {
        if (size.width > 0 && size.height > 0) {
            InkRequestKey(asset = asset, width = size.width, height = size.height)
        } else null
    }
    // Keyed on request, so a new size starts from that size's cached bitmap, or null on a miss,
    // instead of keeping the old one.
    var bitmap by remember(request) {
        mutableStateOf<Bitmap?>(request?.let(InkBitmaps::cached))
    }
    // A changed request cancels the running load and starts a new one.
    LaunchedEffect(resources, resource, request) {
        request?.let { bitmap = InkBitmaps.load(resources, resource, it) }
    }
    val painter = remember(bitmap) {
        bitmap?.let(Bitmap::asImageBitmap)?.let(::BitmapPainter)
            ?: ColorPainter(Color.Transparent)
    }
    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier.onSizeChanged { size = it },
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
    )
}

// Treats the lightest common channel as a white matte and un-premultiplies it out of the colour.
public fun removeWhiteMatte(argb: Int): Int {
    // Example: 0xFFFF8080 has matte 128 and coverage 127, giving alpha 127 and pure red,
    // 0x7FFF0000.
    val alpha = argb ushr 24
    val red = (argb ushr 16) and 0xff
    val green = (argb ushr 8) and 0xff
    val blue = argb and 0xff
    val matte = minOf(red, green, blue)
    val coverage = 255 - matte
    // Transparent or fully white pixels become 0, which also avoids dividing by zero coverage.
    if (alpha == 0 || coverage == 0) return 0
    return (alpha * coverage / 255 shl 24) or
        ((red - matte) * 255 / coverage shl 16) or
        ((green - matte) * 255 / coverage shl 8) or
        ((blue - matte) * 255 / coverage)
}

// Saturation matrix scaled by contrast around mid-grey.
public fun inkColorFilter(saturation: Float, contrast: Float): ColorFilter {
    // With saturation 1 and contrast 1 the weights and offset are 0 and the scale is 1, giving the
    // identity; saturation 0 gives luminance grey.
    val redWeight = 0.213f * (1f - saturation) * contrast
    val greenWeight = 0.715f * (1f - saturation) * contrast
    val blueWeight = 0.072f * (1f - saturation) * contrast
    val scale = saturation * contrast
    // Keeps 127.5 fixed: with contrast 2 the offset is -127.5, and 127.5 * 2 - 127.5 = 127.5.
    val offset = 127.5f * (1f - contrast)
    return ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                redWeight + scale, greenWeight, blueWeight, 0f, offset,
                redWeight, greenWeight + scale, blueWeight, 0f, offset,
                redWeight, greenWeight, blueWeight + scale, 0f, offset,
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
    )
}
