/*
 * Pixel width and height of an asset, read from its header without decoding pixels.
 */
package com.branovio.xuanji.core.design

internal data class InkBounds(
    val width: Int,
    val height: Int,
)
