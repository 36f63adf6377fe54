package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.MessageEntity
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class XuanjiziViewModel(application: Application) : AndroidViewModel(application) {
    private val tokens = TokenStore(application)
    private val database = BranoVioDatabase.get(application)
    private val api: BranoVioApiClient
    private val json: Json

    private val _ui = MutableStateFlow(ChatUiState())
    private var owner: String

    private var streamJob: Job? = null
    internal val answerFeedback: AnswerFeedbackController

    private var stopRequested = false
    private var generation = 0

    fun openConversation(id: String, token: String) = viewModelScope.launch {
        val account = owner
        // Switching conversations is refused while an answer is streaming, can be resumed, or has
        // a pending draft.
        if (_ui.value.streaming || _ui.value.canResume || hasPendingDraft()) return@launch
        val conversation = database.conversations().conversation(id)
        // A missing conversation also stops here, because a null owner key never equals the
        // non-null account.
        if (conversation?.ownerKey != account) return@launch
        answerFeedback.close()
        _ui.update { it.copy(sessionId = id, error = null) }
        acceptDraft(account, id)
        observeMessages(id)
        if (!account.startsWith("user:")) return@launch
        try {
            val turns = api.getAllPages("/xuanjizi/conversations/$id", "turns", token, 200)
            // The fetch can outlast an account switch or sign-out, so its result is dropped unless
            // both the owner and the stored session still match what the request started with.
            if (owner != account || tokens.session() != token to account) return@launch
            if (turns.isNotEmpty()) {
                // Locally created query messages are dropped before the server's turns are stored.
                val provisional = database.conversations().messages(id, account).first()
                    .filter { message ->
                        runCatching { json.parseToJsonElement(message.metadataJson).jsonObject.text("android_origin") == "query" }
                            .getOrDefault(false)
                    }
                // Only runs when the server returned turns, so an empty reply keeps local query
                // messages.
                database.withTransaction {
                    provisional.forEach { database.conversations().deleteMessage(it.id) }
                }
            }
            turns.forEach { turn ->
                if (tokens.session() != token to account) return@launch
                val metadata = turn["metadata"] as? JsonObject ?: buildJsonObject { }
                // Turns without an id cannot be upserted and are skipped.
                val messageId = turn.text("id")?.takeIf { it.isNotBlank() } ?: return@forEach
                database.conversations().upsertMessage(
                    MessageEntity(
                        id = messageId,
                        sessionId = id,
                        role = turn.text("role"),
                        content = turn.text("content"),
                        createdAt = parseTime(turn.text("created_at")),
                        artifactIds = artifactIds(metadata).toString(),
                        metadataJson = metadata.toString(),
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failure.
            throw error
        } catch (error: Exception) {
            fail(error, account, token)
        }
    }


    internal fun openAnswerFeedback(messageId: String) {
        val message = _ui.value.messages.firstOrNull { it.id == messageId && it.role == "assistant" } ?: return
        if (_ui.value.streaming || _ui.value.canResume) return
        // Unparseable metadata falls back to an empty object.
        val metadata = runCatching { json.parseToJsonElement(message.metadataJson).jsonObject }.getOrDefault(buildJsonObject {})
        answerFeedback.open(messageId, metadata, tokens.session()?.takeIf { it.second == owner })
    }

    internal fun submitAnswerFeedback(rating: AnswerFeedbackRating, reasons: Set<AnswerFeedbackReason>, consent: Boolean) =
        viewModelScope.launch {
            answerFeedback.submit(rating, reasons, consent)
        }

    fun send(
        question: String,
        token: String,
        activeArtifactId: String?,
        persona: XuanjiziPersona = XuanjiziPersona(),
        responseMode: String = "normal",
        planOnce: Boolean = false,
        clarification: JsonObject? = null,
        deepReport: Boolean = false,
    ): Boolean {
        val clean = question.trim()
        // Blank questions, a busy stream, non-user accounts or a token that differs from the
        // stored session return false without touching state.
        if (clean.isEmpty() || _ui.value.streaming || _ui.value.canResume || !owner.startsWith("user:") || tokens.session() != token to owner) return false
        stopRequested = false
        // Streaming is set before the coroutine starts, so a second send made right away sees it
        // and returns false.
        _ui.update { it.copy(streaming = true, error = null, status = null) }
        val account = owner
        // Each send gets a new run number, and the account and session are captured now, so the
        // stream keeps the values from when it began.
        val run = ++generation
        val session = _ui.value.sessionId
        streamJob = viewModelScope.launch {
            sendStream(
                account = account,
                session = session,
                question = clean,
                activeArtifactId = activeArtifactId,
                clarification = clarification,
                deepReport = deepReport,
                token = token,
                run = run,
                persona = persona,
                responseMode = responseMode,
                planOnce = planOnce,
            )
        }
        return true
    }

}
