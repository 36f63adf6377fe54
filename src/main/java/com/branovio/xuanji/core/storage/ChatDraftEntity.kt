/*
 * Room row for one chat draft, keyed by owner and session together, so each pair has at most one
 * draft.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Entity

@Entity(tableName = "chat_drafts", primaryKeys = ["ownerKey", "sessionId"])
data class ChatDraftEntity(
    val ownerKey: String,
    val sessionId: String,
    val question: String = "",
    val artifactId: String? = null,
    val clarificationJson: String = "{}",
    val status: String = "editing",
    val operation: String = "query",
    val localArchiveId: String? = null
)
