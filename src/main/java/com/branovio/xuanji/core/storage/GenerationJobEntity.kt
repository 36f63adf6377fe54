/*
 * One row per generation job, recording its session, last seq, assistant message id, creation time
 * and status.
 */
package com.branovio.xuanji.core.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "generation_jobs")
data class GenerationJobEntity(
    @PrimaryKey val jobId: String,
    val sessionId: String,
    val lastSeq: Int,
    val assistantId: String,
    val messageCreatedAt: Long,
    val status: String,
    val updatedAt: Long
)
