package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.ConversationEntity
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.TokenStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class XuanjiziViewModel(application: Application) : AndroidViewModel(application) {
    private var bootstrap: Job? = null
    private var boundToken: String? = null
    private var generation = 0
    private var historyObserver: Job? = null
    private var messageObserver: Job? = null
    private var stopRequested = false
    private var streamJob: Job? = null
    private val database = BranoVioDatabase.get(application)
    private val api = BranoVioApiClient()
    private val tokens = TokenStore(application)
    private val _ui = MutableStateFlow(ChatUiState("user:"))
    private var owner = "user:"
    private val answerFeedback = AnswerFeedbackController()
    // 草稿写入队列。
    private val draftWrites = Channel<Pair<ChatDraftEntity, CompletableDeferred<Unit>?>>(Channel.CONFLATED)

    // 清空指定会话的草稿，并排队写入存储。
    private fun acceptDraft(accepted: String, session: String) {
        val cleared = ChatDraftEntity(accepted, session)
        // Storage is still written for an owner who is no longer shown.
        if (owner == accepted) _ui.update { it.copy(draft = cleared) }
        // With a CONFLATED channel, a write not yet consumed is replaced, so only the latest draft
        // is kept. The null deferred means nothing waits on it.
        draftWrites.trySend(cleared to null)
    }

    // 只保留问题文本，把草稿来源改回普通查询。
    fun detachDraftArchive() {
        val draft = _ui.value.draft
        editDraft(draft?.question ?: "", null, source = "query", volume = null)
    }
    fun bindOwner(nextOwner: String, token: String?) {
        if (owner == nextOwner && boundToken == token) return
        // Cancels every job tied to the previous owner before switching, so late results from the
        // old account stop reaching the new state. A repeat call with the same owner and token
        // returns early and keeps everything running.
        answerFeedback.close(); bootstrap?.cancel(); streamJob?.cancel(); messageObserver?.cancel(); historyObserver?.cancel(); owner = nextOwner; boundToken = token; generation += 1; stopRequested = false
        // 切换用户或登录态时重置页面状态。
        _ui.value = ChatUiState(nextOwner)
        historyObserver = viewModelScope.launch { database.conversations().observe(nextOwner).collect { items -> if (owner == nextOwner) _ui.update { it.copy(histories = items) } } }
        bootstrap = viewModelScope.launch {
            val stored = database.drafts().get(nextOwner) ?: ChatDraftEntity(nextOwner, _ui.value.sessionId)
            // The draft read suspends, and bindOwner may run again meanwhile; stop here so a stale
            // owner's draft never reaches the current state.
            if (owner != nextOwner) return@launch
            // 上次停在 sending 的草稿无法确认是否送达，标为 uncertain。
            val draft = if (stored.status == "sending") stored.copy(status = "uncertain") else stored
            _ui.update { it.copy(sessionId = draft.sessionId) }
            observeMessages(draft.sessionId)
            if (!token.isNullOrEmpty() && nextOwner.startsWith("user:")) { refreshHistories(token); resume(token) }
            _ui.update { it.copy(draft = draft) }
        }
    }

    fun refreshHistories(token: String) = viewModelScope.launch {
        val forAccount = owner
        try {
            for (item in api.getAllPages("/xuanjizi/conversations", "conversations", token)) {
                // 账号或登录态已变化时停止写入。
                if (owner != forAccount || tokens.session() != token to forAccount) break
                val conversation = item as? JsonObject ?: continue
                // 云端会话写入当前账号 Room 作用域；后续进入历史时再拉完整消息。
                val sessionId = conversation.text("session_id")
                if (sessionId.isBlank()) continue
                database.conversations().upsertConversation(
                    ConversationEntity(
                        sessionId,
                        forAccount,
                        conversation.text("title").ifBlank { "历史对话" },
                        parseTime(conversation.text("updated_at")),
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation on rebind is not reported through fail as an error.
            throw error
        } catch (error: Exception) {
            fail(error, forAccount, token)
        }
    }

    private fun hasPendingDraft(): Boolean {
        _ui.value.draft?.question?.takeIf { it.isNotBlank() } ?: return false
        _ui.update { it.copy(error = "已保留尚未发送的问题，请先发送或清空输入，再切换会话。") }
        return true
    }

    fun newConversation() {
        // Short-circuit order matters: hasPendingDraft sets an error message, so it only runs once
        // streaming and resumable answers are ruled out.
        if (!_ui.value.streaming && !_ui.value.canResume && !hasPendingDraft()) {
            answerFeedback.close()
            UUID.randomUUID().toString().let { fresh ->
                _ui.value = ChatUiState(owner, fresh, histories = _ui.value.histories)
                observeMessages(fresh)
                acceptDraft(owner, fresh)
            }
        }
    }
}
