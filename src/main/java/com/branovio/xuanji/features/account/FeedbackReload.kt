/*
 * Reloads feedback through loadFeedback with its default force value, unlike feedbackForceReload,
 * passing the caller's busy, entries, more and loaded states straight through.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.serialization.json.JsonObject

internal suspend fun feedbackReload(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    entries: MutableState<List<JsonObject>>,
    more: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    loadFeedback(model, busy, entries, more, loaded)
}
