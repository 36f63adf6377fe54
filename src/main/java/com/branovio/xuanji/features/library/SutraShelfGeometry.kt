/*
 * Fixed shelf layout values; all except aspectRatio lie between 0 and 1, and dividerCenters
 * ascend.
 */
package com.branovio.xuanji.features.library

object SutraShelfGeometry {
    const val aspectRatio = 1.644f
    const val backingX = 0.038f
    const val backingWidth = 0.924f
    const val apertureX = 0.054f
    const val apertureY = 0.064f
    const val apertureWidth = 0.892f
    const val apertureHeight = 0.800f
    val dividerCenters = listOf(0.262f, 0.509f, 0.751f)
}
