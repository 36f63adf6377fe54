/*
 * Upserts an empty assistant message in the job's session with the given id and timestamp, then
 * upserts the job, so the message is stored first.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.GenerationJobEntity
import com.branovio.xuanji.core.storage.MessageEntity

internal suspend fun resumeJobUpsert(model: XuanjiziViewModel, assistantId: String, job: GenerationJobEntity, messageCreatedAt: Long) {
    model.database.conversations().upsertMessage(MessageEntity(assistantId, job.sessionId, "assistant", "", messageCreatedAt))
    model.database.jobs().upsert(job)
}
