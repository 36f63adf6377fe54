package com.branovio.xuanji.features.xuanjizi

import androidx.compose.runtime.MutableState

/**
 * Fixed "normal" mode with no plan-once, as a deep report; the draft and planOnce state are not
 * touched.
 */
internal fun artifactFocusHandler(
    chat: XuanjiziViewModel,
    token: String?,
    personaState: MutableState<XuanjiziPersona>,
): (String, String) -> Unit = { artifactId, question ->
    chat.send(
        question = question,
        token = token.orEmpty(),
        activeArtifactId = artifactId,
        persona = personaState.value,
        responseMode = "normal",
        planOnce = false,
        deepReport = true,
    )
}
