package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.GenerationJobEntity
import com.branovio.xuanji.core.storage.MessageEntity
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class XuanjiziViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(ChatUiState())
    private val api = BranoVioApiClient(application)
    private val tokens = TokenStore(application)
    private val database = BranoVioDatabase.get(application)
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private lateinit var owner: String
    private var streamJob: kotlinx.coroutines.Job? = null
    private var stopRequested = false
    private var generation = 0

    // Reattaches to the account's active generation job, if one was left running.
    fun resume(token: String) {
        if (_ui.value.streaming || tokens.session() != token to owner) return
        val account = owner
        // Bumping the counter makes any earlier run fail its `run != generation` checks, so only
        // the newest resume writes UI state.
        val run = ++generation
        stopRequested = false
        _ui.update { it.copy(streaming = true, error = null) }
        streamJob = viewModelScope.launch {
            var active: GenerationJobEntity? = null
            try {
                val job = database.jobs().active(account)
                // Owner, run and session are checked again after the suspending read, because any
                // of them may have changed while it ran.
                if (owner != account || run != generation || tokens.session() != token to account) return@launch
                if (job == null) {
                    _ui.update { it.copy(jobId = null, recoveryNotice = false) }; return@launch
                }
                active = job
                val queuedAssistantId = job.assistantId.takeIf { it.isNotBlank() }
                val hasQueuedTarget = queuedAssistantId?.let {
                    database.conversations().message(it, account) != null
                } == true
                // The queued follow-up is reused only if its assistant message still exists;
                // otherwise the job streams into a "recovered:<jobId>" placeholder.
                val resumingQueuedFollowup = job.assistantId.isNotBlank() && hasQueuedTarget
                val assistant = if (resumingQueuedFollowup) job.assistantId else "recovered:${job.jobId}"
                // A stored time of zero or less falls back to the current time.
                val createdAt = job.messageCreatedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
                val resumeJob = if (resumingQueuedFollowup) job else {
                    // lastSeq is reset to 0 so the stream replays from the start into the new
                    // empty placeholder.
                    val recovered = job.copy(
                        assistantId = assistant, messageCreatedAt = createdAt, lastSeq = 0,
                    )
                    // The target message is gone: store a fresh placeholder and point the job at it.
                    database.withTransaction {
                        database.conversations().insertMessage(
                            MessageEntity(
                                id = assistant,
                                sessionId = recovered.sessionId,
                                role = "assistant",
                                content = "",
                                createdAt = createdAt,
                            ),
                        )
                        database.jobs().upsert(recovered)
                    }
                    recovered
                }
                _ui.update { it.copy(sessionId = resumeJob.sessionId, streaming = true, jobId = resumeJob.jobId, recoveryNotice = false) }
                observeMessages(resumeJob.sessionId)
                val recoveredArtifacts = database.conversations().message(resumeJob.assistantId, account)?.let {
                    // Unparseable artifact ids give an empty list instead of failing the resume.
                    runCatching { json.parseToJsonElement(it.artifactIdsJson).jsonArray.map { e -> e.jsonPrimitive.content } }.getOrNull()
                } ?: emptyList()
                val snapshot = api.getData("/xuanjizi/jobs/${resumeJob.jobId}", token)
                // Checked again after the network call; a newer run or another session drops this
                // result.
                if (run != generation || tokens.session() != token to account) return@launch
                val generationStatus = text(snapshot, "generation_status")
                val lastSeq = (snapshot["last_seq"] as? JsonPrimitive)?.intOrNull
                // A server-terminal job whose events are all stored locally is only marked
                // terminal; there is nothing left to stream.
                val preserveExistingTerminal = resumingQueuedFollowup && generationStatus in setOf("completed", "cancelled", "failed") &&
                    lastSeq != null && resumeJob.lastSeq >= lastSeq
                if (preserveExistingTerminal) {
                    database.jobs().markTerminal(resumeJob.jobId, account, generationStatus, System.currentTimeMillis())
                    _ui.update { it.copy(error = if (generationStatus == "failed") "原任务已结束，已有内容已保留。如需继续，请重新提问。" else null, jobId = null, recoveryNotice = false) }
                } else {
                    // A paused job is resumed before streaming, which continues after the last
                    // stored sequence number.
                    if (text(snapshot, "generation_status") == "paused") api.postData("/xuanjizi/jobs/${resumeJob.jobId}/resume", buildJsonObject { }, token)
                    consume("/xuanjizi/jobs/${resumeJob.jobId}/stream?after_seq=${resumeJob.lastSeq}", null, token, account, resumeJob.sessionId, resumeJob.assistantId, resumeJob.messageCreatedAt, recoveredArtifacts, resumeJob, run)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a stopped run is not reported as an error.
                throw error
            } catch (error: Exception) {
                if (run != generation || tokens.session() != token to account) return@launch
                // A 404 means the server no longer has the job, so it is marked failed locally.
                val gone = error is ApiException.Server && error.status == 404
                if (gone) active?.let { database.jobs().markTerminal(it.jobId, account, "failed", System.currentTimeMillis()) }
                fail(error, account, token)
                _ui.update { it.copy(
                    error = if (gone) "原任务已不可恢复，已有对话已保留。你可以继续提问。" else it.error,
                    jobId = if (gone) null else it.jobId,
                    recoveryNotice = !gone && active != null,
                ) }
            } finally {
                // Only the latest run for the same owner clears the streaming flag, so a newer
                // run's state is not reset.
                if (owner == account && run == generation) _ui.update { it.copy(streaming = false, streamingMessageId = null) }
            }
        }
    }

}
