package com.branovio.xuanji.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatDraftDao {
    /**
     * Returns null when the owner has no draft. Of drafts in several sessions, the last saved wins:
     * a replacing save gives its row a new rowid.
     */
    @Query("SELECT * FROM chat_drafts WHERE ownerKey = :owner ORDER BY rowid DESC LIMIT 1")
    suspend fun get(owner: String): ChatDraftEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(value: ChatDraftEntity)

    /**
     * No-op when the owner has no draft.
     */
    @Query("DELETE FROM chat_drafts WHERE ownerKey = :owner")
    suspend fun delete(owner: String)
}
