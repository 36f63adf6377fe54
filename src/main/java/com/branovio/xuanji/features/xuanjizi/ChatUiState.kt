/*
 * Holds chat screen state: owner and session ids, messages, histories, streaming and resume flags,
 * errors, the draft and notices.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.ConversationEntity
import com.branovio.xuanji.core.storage.MessageEntity
import java.util.UUID

data class ChatUiState(
    val ownerKey: String = "",
    val sessionId: String = UUID.randomUUID().toString(),
    val messages: List<MessageEntity> = emptyList(),
    val histories: List<ConversationEntity> = emptyList(),
    val streaming: Boolean = false,
    val activity: String? = null,
    val error: String? = null,
    val jobId: String? = null,
    val canResume: Boolean = false,
    val authExpired: Boolean = false,
    val draft: ChatDraftEntity? = null,
    val notice: String? = null,
    val recoveryNotice: Boolean = false,
)
