/*
 * Saves generation jobs and finds an owner's newest queued or running job, checking ownership
 * through the job's conversation.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface JobDao {
    @Upsert
    suspend fun upsert(value: GenerationJobEntity)

    /**
     * Changes nothing when the job's session belongs to another owner or has no conversation row.
     */
    @Query("UPDATE generation_jobs SET status = :status, updatedAt = :updatedAt WHERE jobId = :jobId AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey = :owner)")
    suspend fun markTerminal(jobId: String, owner: String, status: String, updatedAt: Long)

    @Query("SELECT * FROM generation_jobs WHERE status IN ('queued','running') AND sessionId IN (SELECT sessionId FROM conversations WHERE ownerKey = :owner) ORDER BY updatedAt DESC LIMIT 1")
    suspend fun active(owner: String): GenerationJobEntity?
}
