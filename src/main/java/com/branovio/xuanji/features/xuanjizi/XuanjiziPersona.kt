/*
 * Holds serializable persona settings keyed by snake_case JSON names, and normalized() forces them
 * into allowed values.
 */
package com.branovio.xuanji.features.xuanjizi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, but values stay unchecked
 * until normalized() runs.
 */
@Serializable
data class XuanjiziPersona(
    @SerialName("relationship_role")
    val relationshipRole: String = "oracle",
    @SerialName("tone_preset")
    val tonePreset: String = "warm",
    @SerialName("answer_style")
    val answerStyle: String = "balanced",
    val warmth: Int = 70,
    val directness: Int = 58,
    @SerialName("detail_level")
    val detailLevel: Int = 68,
    @SerialName("proactive_depth")
    val proactiveDepth: String = "medium",
    @SerialName("custom_instructions")
    val customInstructions: String = ""
) {
    /**
     * Unknown strings fall back to their defaults with case-sensitive matching, so answerStyle
     * "Deep" becomes "balanced". Numbers clamp to 0..100, so warmth 130 becomes 100. Instructions
     * are trimmed, then cut to 600 characters.
     */
    fun normalized(): XuanjiziPersona =
        copy(
            relationshipRole = relationshipRole.takeIf { it in setOf("mentor", "friend", "companion", "analyst", "oracle") }
                ?: "oracle",
            tonePreset = tonePreset.takeIf { it in setOf("warm", "calm", "direct", "poetic", "professional") } ?: "warm",
            answerStyle = answerStyle.takeIf { it in setOf("balanced", "concise", "deep", "actionable") } ?: "balanced",
            warmth = warmth.coerceIn(0, 100),
            directness = directness.coerceIn(0, 100),
            detailLevel = detailLevel.coerceIn(0, 100),
            proactiveDepth = proactiveDepth.takeIf { it in setOf("low", "medium", "high") } ?: "medium",
            customInstructions = customInstructions.trim().take(600)
        )
}
