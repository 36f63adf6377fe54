package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.room.withTransaction
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.storage.GenerationJobEntity
import com.branovio.xuanji.core.storage.BranoVioDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class XuanjiziViewModel(application: Application) : AndroidViewModel(application) {
    private val database = BranoVioDatabase.get(application)
    private val api = BranoVioApiClient()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val _ui = MutableStateFlow(ChatUiState())
    private var generation = 0
    private var owner: String? = null

    // Streams one assistant reply into the local store and settles the draft and UI state
    // once the stream ends, fails or is cancelled.
    private suspend fun consume(
        path: String,
        body: JsonObject,
        token: String,
        account: String,
        session: String,
        assistant: String,
        createdAt: Long,
        initialArtifactIds: List<String>,
        initialJob: GenerationJobEntity?,
        run: Int,
    ) {
        val current = database.conversations().message(assistant, account)
        // A missing row or unparseable metadata falls back to an empty object.
        val metadata = current?.let { runCatching { json.parseToJsonElement(it.metadataJson).jsonObject }.getOrNull() } ?: buildJsonObject { }
        var job = initialJob
        // Seeded from the stored content and the job's lastSeq so a resumed stream continues where
        // it left off.
        var state = XuanjiziStreamState(current?.content.orEmpty(), initialJob?.lastSeq ?: 0, metadata, initialArtifactIds)
        // Called from finally, so it runs after success, failure and cancellation, but only while
        // the same account and run are current.
        fun publishIfCurrent() { if (owner == account && run == generation) _ui.update { it.copy(isStreaming = false, activeAssistantId = null) } }
        try {
            api.streamEvents(path, body, token).collect { event ->
                        val data = event["data"] ?: JsonNull
                        when (event["event"]?.jsonPrimitive?.content) {
                            "opened" -> data.jsonObject.let { opened ->
                                val openedJob = opened["job_id"]?.jsonPrimitive?.content.orEmpty()
                                val openedConversation = opened["conversation_id"]?.jsonPrimitive?.content.orEmpty()
                                val openedMessage = opened["assistant_message_id"]?.jsonPrimitive?.content.orEmpty()
                                val openedSeq = opened["last_seq"]?.jsonPrimitive?.intOrNull ?: 0
                                state = state.copy(jobId = openedJob, conversationId = openedConversation)
                                job = GenerationJobEntity(openedJob, session, assistant, account, openedConversation, openedMessage, "streaming", openedSeq, createdAt)
                                database.jobs().upsert(job!!)
                                _ui.update { it.copy(isStreaming = true, jobId = openedJob, canResume = true, error = "") }
                            }
                            "delta" -> {
                                val text = data.jsonObject["text"]?.jsonPrimitive?.content.orEmpty()
                                state = state.copy(content = state.content + text)
                                database.conversations().appendDelta(assistant, account, text, createdAt)
                                val checkpoint = event["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: state.lastSeq
                                // The checkpoint never moves backwards; a delta without a numeric
                                // id reuses lastSeq and writes no new sequence.
                                if (checkpoint >= state.lastSeq) {
                                    state = state.copy(lastSeq = checkpoint)
                                    // Deltas arriving before "opened" update the content but write
                                    // no checkpoint, because no job row exists yet.
                                    job?.let {
                                        database.jobs().checkpoint(
                                            it.jobId,
                                            account,
                                            2,
                                            state.lastSeq,
                                            createdAt
                                        )
                                    }
                                }
                            }
                            "artifact" -> {
                                val resourceId = data.jsonObject["id"]?.jsonPrimitive?.content.orEmpty()
                                // Each artifact id is listed once, even if the same event repeats.
                                val artifactIds =
                                    if (state.artifactIds.none { it == resourceId }) state.artifactIds + resourceId
                                    else state.artifactIds
                                state = state.copy(
                                    artifactIds = artifactIds,
                                    metadata = buildJsonObject {
                                        // Existing metadata keys are copied first, then
                                        // gen_resources is rewritten with the new entry appended.
                                        state.metadata.forEach { (key, value) -> put(key, value) }
                                        put(
                                            "gen_resources",
                                            JsonArray(
                                                state.metadata["gen_resources"]?.jsonArray.orEmpty() +
                                                    data
                                            )
                                        )
                                    },
                                )
                                database.conversations().replaceMetadata(assistant, account, json.encodeToString(JsonObject.serializer(), state.metadata), createdAt)
                            }
                            "done" -> {
                                // The final content from "done" replaces the text built from
                                // deltas.
                                state = state.copy(
                                    content = data.jsonObject["content"]?.jsonPrimitive?.content.orEmpty(),
                                    terminalStatus = "done",
                                )
                            }
                            "cancelled" -> state = state.copy(terminalStatus = "cancelled")
                            "failed" -> throw ApiException.Server(500, data.jsonObject["error_code"]?.jsonPrimitive?.content ?: "BRANOVIO_STREAM_FAILED")
                        }
                    }
            // A stream that closes without a done or cancelled event is treated as a network
            // error, which leaves the job resumable.
            if (state.terminalStatus == null) throw ApiException.Network
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic handler so a cancelled collect is never
            // recorded as a failure; the finally block still resets the streaming flags.
            throw error
        } catch (error: Exception) {
            // Only the newest run may touch the draft, the stored rows or the error text, so an
            // older, superseded stream cannot overwrite newer state.
            if (run == generation) {
                // No job means "opened" never arrived, so there is nothing on the server to
                // resume; only the draft status records the outcome.
                if (job == null) {
                    _ui.value.draft?.let { draft ->
                        val updated = draft.copy(status = if (error is ApiException.Unauthorized) "auth_required" else "uncertain")
                        _ui.update { it.copy(draft = updated) }
                        persistDraft(updated)
                    }
                    // An unauthorized request drops the placeholder reply and the user message sent just before it.
                    if (error is ApiException.Unauthorized) database.withTransaction {
                        database.conversations().deleteMessage(assistant)
                        // The user message is matched by a timestamp one below the assistant's
                        // createdAt; only the latest such message is deleted.
                        database.conversations().messages(session, account).first()
                            .lastOrNull { it.role == "user" && it.createdAt == createdAt - 1 }
                            ?.let { database.conversations().deleteMessage(it.id) }
                    }
                }
                val missing =
                    error is ApiException.Server &&
                        error.status == 404
                // A 404 means the server no longer has the job, so it is marked failed locally and
                // the job id and resume option are cleared.
                if (missing) {
                    job?.let {
                        database.jobs().markTerminal(
                            it.jobId,
                            account,
                            "failed",
                            System.currentTimeMillis()
                        )
                    }
                }
                fail(error, account, token)
                // Resume is offered only when a job exists, the server still has it and no
                // terminal event was seen.
                _ui.update {
                    it.copy(
                        error = if (missing && job != null) "原任务已不可恢复，已有对话已保留。你可以继续提问。" else it.error,
                        jobId = if (missing) null else it.jobId,
                        canResume = !missing &&
                            job != null &&
                            state.terminalStatus == null,
                    )
                }
            }
        } finally {
            publishIfCurrent()
        }
    }

}
