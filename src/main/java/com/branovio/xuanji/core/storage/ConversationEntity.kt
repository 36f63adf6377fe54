/*
 * One row per chat session for an owner; updatedAt sets the order that ConversationDao.observe
 * emits.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val sessionId: String,
    val ownerKey: String,
    val title: String,
    val updatedAt: Long
)
