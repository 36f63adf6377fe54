/*
 * Value key for one asset; equal fields share cached bounds and bitmaps.
 */
package com.branovio.xuanji.core.design

internal data class InkAssetKey(
    val cookie: Int,
    val path: String,
    val density: Int,
)
