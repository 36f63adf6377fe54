/*
 * One chat message keyed by id, with artifact ids and metadata stored as JSON text that defaults
 * to an empty array and an empty object.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "messages", indices = [Index("sessionId")])
data class MessageEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val artifactIdsJson: String = "[]",
    val metadataJson: String = "{}"
)
