/*
 * Deletes each provisional message by id, one store call per message; an empty list deletes
 * nothing.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.MessageEntity

internal suspend fun openConversationDeleteMessages(provisional: List<MessageEntity>, model: XuanjiziViewModel) {
for (message in provisional) model.database.conversations().deleteMessage(message.id)
}
