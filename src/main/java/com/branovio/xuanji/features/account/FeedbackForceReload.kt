/*
 * Reloads the account feedback list by delegating to loadFeedback with force set to true, sharing
 * the caller's busy, entries, more and loaded states.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.serialization.json.JsonObject

@Suppress("LongParameterList")
internal suspend fun feedbackForceReload(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    entries: MutableState<List<JsonObject>>,
    more: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    loadFeedback(model, busy, entries, more, loaded, force = true)
}
