package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.TokenStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class XuanjiziViewModel(
    application: Application,
    val database: BranoVioDatabase = AppGraph.database,
    private val api: BranoVioApiClient = AppGraph.branoVioApi,
    val tokens: TokenStore = AppGraph.tokenStore,
    val json: Json = AppGraph.json
) : AndroidViewModel(application) {
    internal val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()
    private var owner = ""
    private var boundToken: String? = null
    private var streamJob: Job? = null
    private var historyObserver: Job? = null
    private var messageObserver: Job? = null
    private var bootstrap: Job? = null
    internal var generation = 0
    internal var stopRequested = false
    internal val answerFeedback = AnswerFeedbackController(api, tokens::session) { session ->
        if (owner == session.second && tokens.session() == session) fail(ApiException.Unauthorized, account = session.second)
    }
    private val draftWrites = Channel<Pair<ChatDraftEntity, CompletableDeferred<Unit>?>>(Channel.UNLIMITED)

    init {
        // Writes drafts one at a time; a signed-in user's draft is only saved while that account is still active.
        viewModelScope.launch {
            // Errors are caught per draft so one failed save doesn't stop later writes.
            for ((draft, result) in draftWrites) try {
                if (!draft.ownerKey.startsWith("user:") || tokens.session()?.second == draft.ownerKey) database.drafts().save(draft)
                result?.complete(Unit)
            } catch (error: Exception) {
                result?.completeExceptionally(error)
                fail(error, account = draft.ownerKey)
            }
        }
    }

    private suspend fun persistDraft(value: ChatDraftEntity) {
        val result = CompletableDeferred<Unit>()
        draftWrites.send(value to result)
        // Waiting here surfaces a failed save to the caller as an exception.
        result.await()
    }

    fun editDraft(question: String, artifactId: String? = _ui.value.draft?.artifactId, clarification: JsonObject? = null, operation: String = _ui.value.draft?.operation ?: "query", localArchiveId: String? = _ui.value.draft?.localArchiveId) {
        val current = _ui.value.draft ?: return
        val next = current.copy(
            question = question, artifactId = artifactId, clarificationJson = clarification?.toString() ?: current.clarificationJson,
            status = if (current.status == "uncertain") "uncertain" else "editing",
            operation = operation.takeIf { it == "report" } ?: "query", localArchiveId = localArchiveId
        )
        _ui.update { it.copy(draft = next) }
        // The channel is unlimited, so this never drops for lack of space. Saves stay in edit
        // order, and errors go to fail without reaching the caller.
        draftWrites.trySend(next to null)
    }

    suspend fun stageArchive(localId: String): ArchiveEntity? {
        val captured = owner
        val capturedSession = tokens.session()
        val captured_draft = _ui.value.draft ?: return null
        if (capturedSession?.second != captured || captured_draft.ownerKey != captured) return null
        return try {
            val archive = database.archives().get(localId)
            if (archive == null || archive.deleted || archive.ownerKey != captured) {
                _ui.update { it.copy(notice = "这份命盘当前不可用，请重新选择档案或移除命盘后提问。") }
                return null
            }
            val next = captured_draft.copy(artifactId = archive.cloudId, localArchiveId = localId)
            // The database read suspends, so the account may have changed meanwhile; recheck
            // before touching the draft.
            if (owner != captured || tokens.session() != capturedSession) return null
            _ui.update { it.copy(notice = null, draft = next) }
            persistDraft(next)
            // Persisting also suspends, so the archive is returned only if the same owner and
            // session are still active afterwards; otherwise null.
            archive.takeIf { owner == captured && tokens.session() == capturedSession }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, account = captured, expectedToken = capturedSession?.first)
            null
        }
    }

}
