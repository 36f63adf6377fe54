/*
 * Builds the callback that asks a follow-up question about an assistant answer. It rechecks the
 * stored session, session id, draft and idle state against values captured when the handler was
 * built, then writes the question into the draft and sends it.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.MessageEntity
import kotlinx.serialization.json.buildJsonObject

/**
 * The second string argument is ignored, so activeArtifactId is always null here, unlike
 * artifactFocusHandler.
 */
internal fun artifactFollowUpHandler(
    chat: XuanjiziViewModel,
    token: String?,
    owner: String,
    interactionSession: String?,
    interactionDraft: ChatDraftEntity?,
    message: MessageEntity,
    appState: BranoVioViewModel,
    personaState: MutableState<XuanjiziPersona>,
    responseModeState: MutableState<String>,
    planOnceState: MutableState<Boolean>,
): (String, String) -> Unit = handler@{ question, _ ->
    val latestState = chat.ui.value
    // Only follow up on the latest assistant answer of the unchanged, idle session.
    if (AppGraph.tokenStore.session() != (token to owner) ||
        latestState.sessionId != interactionSession ||
        latestState.draft != interactionDraft ||
        latestState.streaming ||
        latestState.canResume ||
        latestState.messages.lastOrNull { it.role == "assistant" }?.id != message.id
    ) return@handler
    // Unlike artifactFocusHandler, this replaces the draft with the question as a query before
    // sending.
    chat.editDraft(question, null, buildJsonObject { }, "query", null)
    if (chat.send(
            question = question,
            token = token.orEmpty(),
            activeArtifactId = null,
            persona = personaState.value,
            responseMode = responseModeState.value,
            planOnce = planOnceState.value,
        )
    ) {
        // Reached only when send reports success, so a refused send keeps the attached archive and
        // the plan-once flag.
        appState.attachArchive(null)
        planOnceState.value = false
    }
}
