/*
 * Loads the account identity by passing every argument unchanged and in the same order to
 * loadIdentity, which receives the busy, initialized, ui, name, avatar and loaded states.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel

@Suppress("LongParameterList")
internal suspend fun identityLoad(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    initialized: MutableState<Boolean>,
    ui: State<BranoVioUiState>,
    name: MutableState<String>,
    avatar: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    loadIdentity(model, busy, initialized, ui, name, avatar, loaded)
}
