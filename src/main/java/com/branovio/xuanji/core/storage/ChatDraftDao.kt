package com.branovio.xuanji.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatDraftDao {
    /**
     * Returns null when the owner has no draft.
     */
    @Query("SELECT * FROM chat_drafts WHERE ownerKey = :owner")
    suspend fun get(owner: String): ChatDraftEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(value: ChatDraftEntity)

    /**
     * No-op when the owner has no draft.
     */
    @Query("DELETE FROM chat_drafts WHERE ownerKey = :owner")
    suspend fun delete(owner: String)
}
