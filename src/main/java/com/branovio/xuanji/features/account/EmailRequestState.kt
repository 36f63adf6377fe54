/*
 * Holds the email request UI state and turns a stored cooldown deadline into whole seconds left.
 */
package com.branovio.xuanji.features.account

data class EmailRequestState(
    val sending: Boolean = false,
    val error: String? = null,
    val deadlines: Map<String, Long> = emptyMap(),
) {
    fun remaining(email: String, reset: Boolean, now: Long = System.currentTimeMillis()): Long {
        val key = emailKey(email, reset)
        val deadline = deadlines[key] ?: 0L
        // Rounds up, so 1,500 ms left gives 2.
        return ((deadline - now + 999) / 1_000).coerceAtLeast(0L)
    }
}
