/*
 * Room queries over conversations and messages, with reads filtered to an owner through the
 * conversations table's ownerKey. Reads are either a one-shot suspend lookup or an observed Flow,
 * and each upsert inserts or replaces by primary key.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * Newest first; Room re-emits the Flow whenever the conversations table changes.
     */
    @Query("SELECT * FROM conversations WHERE ownerKey = :owner ORDER BY updatedAt DESC")
    fun observe(owner: String): Flow<List<ConversationEntity>>

    /**
     * Looks up by session id alone, with no owner filter, unlike message.
     */
    @Query("SELECT * FROM conversations WHERE sessionId = :id")
    suspend fun conversation(id: String): ConversationEntity?

    @Upsert
    suspend fun upsertConversation(value: ConversationEntity)

    // Messages carry no owner column; ownership comes from the owning conversation.
    @Query("SELECT * FROM messages WHERE sessionId = :session AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey = :owner) ORDER BY createdAt ASC, id ASC")
    fun messages(session: String, owner: String): Flow<List<MessageEntity>>

    /**
     * Returns null when the id exists but its session belongs to another owner or has no
     * conversation row.
     */
    @Query("SELECT * FROM messages WHERE id = :id AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey = :owner)")
    suspend fun message(id: String, owner: String): MessageEntity?

    @Upsert
    suspend fun upsertMessage(value: MessageEntity)

    @Query("DELETE FROM messages WHERE sessionId = :session")
    suspend fun deleteMessages(session: String)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteMessage(id: String)

    /**
     * Messages are not removed here because MessageEntity declares no foreign key, so call
     * deleteMessages for the same session as well.
     */
    @Query("DELETE FROM conversations WHERE sessionId = :session")
    suspend fun deleteConversation(session: String)
}
