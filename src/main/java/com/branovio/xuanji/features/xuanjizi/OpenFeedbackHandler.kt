/*
 * Returns a no-argument callback that opens answer feedback for one fixed message.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.MessageEntity

internal fun openFeedbackHandler(
    chat: XuanjiziViewModel,
    message: MessageEntity,
): () -> Unit = {
    chat.openAnswerFeedback(message.id)
}
