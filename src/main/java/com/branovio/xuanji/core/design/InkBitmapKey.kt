/*
 * Pairs an asset with its decode sample size, caching each downsampling level separately.
 */
package com.branovio.xuanji.core.design

internal data class InkBitmapKey(
    val asset: InkAssetKey,
    val sample: Int,
)
