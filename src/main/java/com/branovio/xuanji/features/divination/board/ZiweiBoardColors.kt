/*
 * Maps brightness grades and four-transformation markers to board colours, background tints,
 * labels and icon glyphs, falling back to muted or empty values for unknown keys.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.graphics.Color
import com.branovio.xuanji.core.design.MXTheme

/** 紫微盤共用配色。 */
object ZiweiBoardColors {

    /**
     * Only these five grades get a hue; other grades such as "平和" or "不显" take the fallbacks
     * below.
     */
    private val brightness: Map<String, Color> = mapOf(
        "庙" to Color(0xFFA63D2F),
        "旺" to Color(0xFF8B7355),
        "得" to Color(0xFF406680),
        "利" to Color(0xFF6B8A4A),
        "陷" to Color(0xFFA74D3C),
    )

    /** 宫格描边 */
    val paperBorder: Color = Color(0xFFD4C8B0).copy(alpha = 0.15f)

    /** 宫格内部分割线 */
    val paperDivider: Color = Color(0xFFD4C8B0).copy(alpha = 0.25f)

    /**
     * An unknown grade gives translucent black, about 38% opacity.
     */
    fun brightnessColor(b: String): Color = brightness[b] ?: Color(0f, 0f, 0f, 0.3764706f)

    /**
     * Reuses the text hue at 8% alpha so the tint matches the label colour; unknown grades get no
     * tint.
     */
    fun brightnessBg(b: String): Color = brightness[b]?.copy(alpha = 0.08f) ?: Color.Transparent

    /**
     * "平和" shortens to "平", while "不显" and empty hide the label.
     */
    fun brightnessLabel(b: String): String = when (b) {
        "平和" -> "平"
        "不显", "" -> ""
        else -> b
    }

    fun sihuaColor(m: String): Color = when (m) {
        "禄" -> Color(0xFF2E5E3E)
        "权" -> Color(0xFF8B7355)
        "科" -> Color(0xFF406680)
        "忌" -> MXTheme.cinnabar
        else -> MXTheme.textMuted
    }

    /**
     * Markers other than 禄, 权, 科 and 忌 show no icon, just as sihuaColor gives them the muted
     * colour.
     */
    fun sihuaIcon(m: String): String = when (m) {
        "禄" -> "★"
        "权" -> "☆"
        "科" -> "◆"
        "忌" -> "✕"
        else -> ""
    }
}
