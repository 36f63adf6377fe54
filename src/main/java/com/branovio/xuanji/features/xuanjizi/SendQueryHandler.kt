/*
 * Builds the callback that submits a structured clarification. The raw text and query replace the
 * draft and are then sent with the current persona, response mode and plan-once flag, with the
 * query passed as clarification.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.serialization.json.JsonObject

internal fun sendQueryHandler(
    chat: XuanjiziViewModel,
    token: String?,
    appState: BranoVioViewModel,
    personaState: MutableState<XuanjiziPersona>,
    responseModeState: MutableState<String>,
    planOnceState: MutableState<Boolean>,
): (JsonObject, String) -> Unit = { query, rawText ->
    chat.editDraft(rawText, null, query, "query", null)
    if (chat.send(
            question = rawText,
            token = token.orEmpty(),
            activeArtifactId = null,
            persona = personaState.value,
            responseMode = responseModeState.value,
            planOnce = planOnceState.value,
            clarification = query,
        )
    ) {
        // Runs only when send reports success, so a refused send keeps the archive and the
        // one-shot plan request.
        appState.attachArchive(null)
        planOnceState.value = false
    }
}
