package com.branovio.xuanji.core.storage

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * Newest first; Room re-emits the Flow whenever the conversation table changes.
     */
    @Query("SELECT * FROM conversation WHERE ownerKey = :owner ORDER BY updatedAt DESC")
    fun observe(owner: String): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversation WHERE sessionId = :id")
    suspend fun conversation(id: String): ConversationEntity?

    @Upsert
    suspend fun upsertConversation(value: ConversationEntity)

    // Messages carry no owner column; ownership comes from the owning conversation.
    @Query("SELECT * FROM message WHERE sessionId = :session AND sessionId IN (SELECT sessionId FROM conversation WHERE ownerKey = :owner) ORDER BY createdAt ASC, id ASC")
    fun messages(session: String, owner: String): Flow<List<MessageEntity>>

    /**
     * Returns null both when the id is missing and when the message belongs to another owner.
     */
    @Query("SELECT * FROM message WHERE id = :id AND sessionId IN (SELECT sessionId FROM conversation WHERE ownerKey = :owner)")
    suspend fun message(id: String, owner: String): MessageEntity?

    @Upsert
    suspend fun upsertMessage(value: MessageEntity)

    /**
     * Messages have no foreign key, so deleting a conversation does not remove them; run this as
     * well.
     */
    @Query("DELETE FROM message WHERE sessionId = :session")
    suspend fun deleteMessages(session: String)

    @Query("DELETE FROM message WHERE id = :id")
    suspend fun deleteMessage(id: String)

    @Query("DELETE FROM conversation WHERE sessionId = :session")
    suspend fun deleteConversation(session: String)
}
