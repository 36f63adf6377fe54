/*
 * Key for InkBitmaps lookups; equality covers asset and both pixel dimensions.
 */
package com.branovio.xuanji.core.design

internal data class InkRequestKey(
    val asset: InkAssetKey,
    val width: Int,
    val height: Int,
)
