package com.branovio.xuanji.features.xuanjizi

import androidx.compose.runtime.MutableState

/**
 * Fixed "normal" mode with no plan-once and auto-archive; the draft and planOnce state are not
 * touched.
 */
private fun artifactFocusHandler(
    chat: XuanjiziViewModel,
    token: String?,
    personaState: MutableState<XuanjiziPersona>,
): (String, String) -> Unit = { artifactId, question ->
    val composerText = question
    chat.send(
        text = composerText,
        authToken = token.orEmpty(),
        targetArtifactId = artifactId,
        persona = personaState.value,
        requestedResponseMode = "normal",
        requestedPlanOnce = false,
        autoArchive = true,
    )
}
