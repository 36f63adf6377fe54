package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.TokenStore
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class XuanjiziViewModel(
    application: Application,
    private val database: BranoVioDatabase,
    private val api: BranoVioApiClient,
    private val tokens: TokenStore,
) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(ChatUiState())
    private var owner: String? = null
    private var stopRequested = false
    private var messageObserver: Job? = null
    private var generation = 0

    fun cancel(token: String) {
        val ownerKey = owner
        val canceling = _ui.value.streaming || _ui.value.canResume
        // Only one stop request at a time, and only while a run is streaming or resumable.
        if (!canceling || stopRequested) return
        stopRequested = true
        val run = generation
        _ui.update { it.copy(statusText = "正在停止生成…") }
        // Without a job id only the status text changes, and stopRequested stays true.
        val jobId = _ui.value.jobId ?: return
        viewModelScope.launch { requestStop(token, ownerKey, jobId, run) }
    }

    private suspend fun requestStop(token: String, ownerKey: String?, jobId: String, run: Int) {
        try {
            val result = api.postData("/xuanjizi/jobs/$jobId/cancel", buildJsonObject {}, token)
            // A newer run has started meanwhile; its state must not be touched.
            if (run != generation) return
            // Accepted, or already at a terminal status, counts as stopped. Anything else re-arms
            // the stop button.
            val stopped = text(result, "accepted") == "true" || text(result, "generation_status") in setOf("completed", "cancelled", "failed")
            if (!stopped) {
                stopRequested = false
                _ui.update { it.copy(error = "暂未确认停止，请重试。") }
            }
            if (!_ui.value.streaming && _ui.value.canResume) resume(token)
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            if (run != generation) return
            stopRequested = false
            fail(error, ownerKey, token)
        }
    }

    // ---- Delete a conversation ------------------------------------------------

    fun deleteConversation(id: String, token: String) = viewModelScope.launch {
        val ownerKey = owner
        // Deleting is refused while a run is live or resumable, and only the current owner's
        // conversations are deleted.
        if (_ui.value.streaming || _ui.value.canResume) return@launch
        if (database.conversations().conversation(id)?.ownerKey != ownerKey) return@launch
        try {
            // Local rows are removed only after the server delete succeeds, and both tables are
            // cleared in one transaction.
            api.delete("/xuanjizi/conversations/$id", token)
            database.withTransaction {
                database.conversations().deleteMessages(id)
                database.conversations().deleteConversation(id)
            }
            if (owner == ownerKey && _ui.value.sessionId == id) newConversation()
        } catch (error: Exception) { fail(error, ownerKey, token) }
    }

    // ---- Room plumbing ---------------------------------------------------------

    private fun observeMessages(session: String) {
        messageObserver?.cancel()
        val ownerKey = owner
        messageObserver = viewModelScope.launch {
            database.conversations().messages(session, ownerKey).collect { rows ->
                if (owner != ownerKey || _ui.value.sessionId != session) return@collect
                _ui.update { current ->
                    val localPaths = current.turns.mapNotNull { it.assistant?.ownerKey to it.assistant?.imageLocalPath }.filter { it.second != null }.toMap()
                    // Rows sorted by sequence are paired: 1–5 gives (1,2), (3,4) and (5) with no
                    // reply. A pair with no user row is dropped.
                    val turns = rows.sortedBy { it.sequence }.chunked(2).mapNotNull { pair ->
                        val question = pair.firstOrNull { it.role == "user" } ?: return@mapNotNull null
                        val reply = pair.firstOrNull { it.role == "assistant" }?.let { message ->
                            message.copy(imageLocalPath = message.ownerKey?.let(localPaths::get))
                        }
                        ConversationTurn(question, reply)
                    }
                    current.copy(turns = turns)
                }
            }
        }
    }

    // ---- Errors, auth, small helpers -------------------------------------------

    private fun fail(error: Throwable, ownerKey: String?, expectedToken: String? = null) {
        // Coroutine cancellation is rethrown so the coroutine still stops instead of showing an
        // error.
        if (error is CancellationException) throw error
        // `to` binds tighter than `!=`, so the stored session is compared with the pair
        // (expectedToken, ownerKey). Errors are dropped once the owner or signed-in session has
        // changed since the call began.
        if (owner != ownerKey || expectedToken != null && tokens.session() != expectedToken to ownerKey) return
        _ui.update { it.copy(error = ApiException.friendly(error), isUnauthorized = error is ApiException.Unauthorized) }
    }

    private fun parseTime(value: String): Long = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(System.currentTimeMillis())

    /**
     * Missing or non-array keys add nothing. ["a","b"] and ["b","c"] give ["a","b","c"].
     */
    private fun artifactIds(value: JsonObject): JsonArray = JsonArray(listOf("artifact_ids", "context_artifact_ids", "display_artifact_ids").flatMap { value[it] as? JsonArray ?: JsonArray(emptyList()) }.distinct())
}
