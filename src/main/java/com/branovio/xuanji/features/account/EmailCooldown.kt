/*
 * Keeps a cooldown value that Compose observes and a coroutine re-reads; both are keyed on
 * deadlines, email and reset, so a change to any of them restarts the countdown.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

// Remaining email resend cooldown, refreshed once per second until it reaches zero.
@Composable
internal fun emailCooldown(state: EmailRequestState, email: String, reset: Boolean): Long {
    // Seeding here shows the right value on first composition, before the effect runs.
    var remaining by remember(state.deadlines, email, reset) { mutableStateOf(state.remaining(email, reset)) }
    LaunchedEffect(state.deadlines, email, reset) {
        // Reads at least once, so a cooldown already at zero ends without a delay.
        do {
            remaining = state.remaining(email, reset)
            if (remaining > 0L) {
                delay(1000L)
            }
        } while (remaining > 0L)
    }
    return remaining
}
