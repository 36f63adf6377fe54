/*
 * Consumes a stream of JSON answer events for one assistant message. It folds each event into a
 * shared stream state and job record, persists both in one database transaction, and mirrors
 * progress into the UI state. The job and state holders are Ref.ObjectRef cells shared with the
 * caller, so each emit starts from the previous event's result. A job_started event creates the
 * job record if none exists and may send a pending stop request. A terminal status resets the
 * draft and clears the job id shown in the UI.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.room.withTransaction
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.GenerationJobEntity
import com.branovio.xuanji.core.storage.MessageEntity
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class ConsumeCollector(
    private val viewModel: XuanjiziViewModel,
    private val account: String,
    private val run: Int,
    private val token: String,
    private val job: Ref.ObjectRef<GenerationJobEntity?>,
    private val session: String,
    private val state: Ref.ObjectRef<XuanjiziStreamState>,
    private val assistant: String,
    private val createdAt: Long
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // Stop collecting once the account, run or session token no longer match this stream.
        if (viewModel.owner != account || run != viewModel.generation || viewModel.tokens.session() != token to account)
            throw CancellationException()
        val expectedJob = job.element?.jobId
        // Identity checks use the job id known before this event, which stays null until a
        // job_started event has been handled.
        validateAnswerEventIdentity(value, expectedJob, session, state.element.metadata.answerTraceId())
        val eventType = value.text("type")
        if (eventType == "job_started") {
            val startedJobId = value.text("job_id")
            if (startedJobId.isNullOrBlank()) throw ApiException.Decoding
            // An existing job record is kept, so a repeated job_started does not reset it. New
            // records start at sequence 0 with status running.
            job.element = job.element ?: GenerationJobEntity(
                startedJobId, session, 0, assistant, createdAt, "running", System.currentTimeMillis()
            )
            viewModel._ui.update { it.copy(jobId = startedJobId) }
            // A stop requested before any job id was known is sent now that there is an id to
            // stop.
            if (viewModel.stopRequested) viewModel.requestStop(token, account, startedJobId, run)
        }
        state.element = state.element.consume(value)
        // lastSeq always follows the state, but the job keeps its previous status until the state
        // reports a terminal one.
        job.element = job.element?.copy(
            lastSeq = state.element.lastSeq,
            status = state.element.terminalStatus ?: job.element!!.status,
            updatedAt = System.currentTimeMillis()
        )
        viewModel.database.withTransaction {
            // A message row is written only once there is text or metadata, so an empty first
            // event does not create a blank assistant message.
            if (state.element.text.isNotEmpty() || state.element.metadata.isNotEmpty()) {
                viewModel.database.conversations().upsertMessage(MessageEntity(
                    assistant, session, "assistant", state.element.text, createdAt,
                    JsonArray(state.element.artifactIds.map { JsonPrimitive(it) }).toString(),
                    state.element.metadata.toString()
                ))
            }
            job.element?.let { viewModel.database.jobs().upsert(it) }
            // At job start and at the terminal event, the stored draft is replaced by one built
            // from only the account and session.
            if (eventType == "job_started" || state.element.terminalStatus != null) {
                viewModel.database.drafts().save(ChatDraftEntity(account, session))
            }
        }
        if (eventType == "job_started" || state.element.terminalStatus != null) {
            viewModel._ui.update { it.copy(draft = ChatDraftEntity(account, session)) }
        }
        // An error from the state replaces the shown one, while a null error keeps the earlier
        // one. The job id is hidden once the stream reaches a terminal status.
        viewModel._ui.update {
            val error = state.element.error ?: it.error
            val currentJobId = if (state.element.terminalStatus != null) null else job.element?.jobId
            it.copy(activity = state.element.activity, error = error, jobId = currentJobId)
        }
    }
}
