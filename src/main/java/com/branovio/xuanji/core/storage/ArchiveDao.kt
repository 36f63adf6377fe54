/*
 * Room queries on the archives table, each scoped by owner key except the lookup and delete by
 * localId. Only observe hides rows flagged deleted. Rename sets a row to pending only once it has
 * a cloudId, so unsynced then returns it.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ArchiveDao {
    /**
     * Newest first. As a Flow, it emits again whenever the table changes.
     */
    @Query("SELECT * FROM archives WHERE ownerKey = :owner AND deleted = 0 ORDER BY createdAt DESC")
    fun observe(owner: String): Flow<List<ArchiveEntity>>

    @Query("SELECT * FROM archives WHERE localId = :id")
    suspend fun get(id: String): ArchiveEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(value: ArchiveEntity)

    @Delete
    suspend fun delete(value: ArchiveEntity)

    /**
     * There is at most one match, because the entity's unique index covers owner and request id.
     */
    @Query("SELECT * FROM archives WHERE ownerKey = :owner AND clientRequestId = :requestId LIMIT 1")
    suspend fun byClientRequest(owner: String, requestId: String): ArchiveEntity?

    @Query("UPDATE archives SET title = :title, syncState = CASE WHEN cloudId IS NULL THEN syncState ELSE 'pending' END WHERE localId = :id")
    suspend fun rename(id: String, title: String)

    @Query("SELECT * FROM archives WHERE ownerKey = :owner AND cloudId = :cloud LIMIT 1")
    suspend fun byCloud(owner: String, cloud: String): ArchiveEntity?

    @Query("SELECT * FROM archives WHERE ownerKey = :owner")
    suspend fun all(owner: String): List<ArchiveEntity>

    @Query("SELECT * FROM archives WHERE ownerKey = :owner AND syncState != 'synced'")
    suspend fun unsynced(owner: String): List<ArchiveEntity>
}
