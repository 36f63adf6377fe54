/*
 * Tracks feedback progress for one answer: the target message, availability, submission flags and
 * any error.
 */
package com.branovio.xuanji.features.xuanjizi

data class AnswerFeedbackState(
    val messageId: String? = null,
    val available: Boolean = false,
    val submitting: Boolean = false,
    val submitted: Boolean = false,
    val error: String? = null,
)
