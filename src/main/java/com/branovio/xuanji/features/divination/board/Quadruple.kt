/*
 * Bundles a glyph, its value text, a colour and an extra offset.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.graphics.Color

data class Quadruple(
    val glyph: String, val value: String, val color: Color, val extraOffset: Float
)
