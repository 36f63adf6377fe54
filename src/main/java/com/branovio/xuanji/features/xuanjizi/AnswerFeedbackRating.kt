/*
 * Two ratings, each pairing its server value with a display label.
 */
package com.branovio.xuanji.features.xuanjizi

internal enum class AnswerFeedbackRating(val wire: String, val label: String) {
    HELPFUL("helpful", "有帮助"),
    NOT_HELPFUL("not_helpful", "需要改进"),
}
