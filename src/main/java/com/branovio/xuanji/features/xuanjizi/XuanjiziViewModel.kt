/*
 * Holds the chat screen state for one owner key at a time and coordinates Room storage, the API
 * client and the token store around it. bindOwner resets the state and starts the observers, then
 * send or resume launch a streaming job that consume drives, and cancel with requestStop asks the
 * server to stop it. All of this shares the mutable owner, generation and stopRequested fields.
 * Every async path captures the owner, its run number and often the token, then re-checks them
 * after each suspension, so work left over from another account or an older run cannot change the
 * visible state. Draft saves go through one unbounded channel that a single coroutine drains in
 * order.
 */
package com.branovio.xuanji.features.xuanjizi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.BranoVioDatabase
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.ConversationEntity
import com.branovio.xuanji.core.storage.GenerationJobEntity
import com.branovio.xuanji.core.storage.MessageEntity
import com.branovio.xuanji.core.storage.TokenStore
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
class XuanjiziViewModel @JvmOverloads constructor(
    application: Application,
    val database: BranoVioDatabase = AppGraph.database,
    private val api: BranoVioApiClient = AppGraph.branoVioApi,
    val tokens: TokenStore = AppGraph.tokenStore,
    val json: Json = AppGraph.json
) : AndroidViewModel(application) {
    /**
     * Internal so other code in the module can read and update it, while outside callers get the
     * read-only ui view.
     */
    internal val _ui = MutableStateFlow(ChatUiState())
    val ui: StateFlow<ChatUiState> = _ui.asStateFlow()
    /**
     * Stays empty until bindOwner runs; async work compares the owner it captured against this
     * value before writing anything.
     */
    internal var owner = ""
    /**
     * Paired with owner so that bindOwner with an unchanged owner and token does nothing.
     */
    private var boundToken: String? = null
    private var streamJob: Job? = null
    private var historyObserver: Job? = null
    private var messageObserver: Job? = null
    private var bootstrap: Job? = null
    /**
     * Incremented by bindOwner, send and resume; each stream captures its own number and drops its
     * results once this value has moved on.
     */
    internal var generation = 0
    /**
     * Keeps cancel from sending a second stop request; it is reset when a new run starts or when a
     * stop could not be confirmed.
     */
    internal var stopRequested = false
    /**
     * The callback reports Unauthorized only if the session it receives still matches both the
     * current owner and the stored session.
     */
    internal val answerFeedback = AnswerFeedbackController(api, tokens::session) { session ->
        if (owner == session.second && tokens.session() == session) fail(ApiException.Unauthorized, session.second)
    }
    /**
     * The capacity is unlimited, so trySend never fails for lack of room; the deferred is null
     * when no caller waits on the write.
     */
    private val draftWrites = Channel<Pair<ChatDraftEntity, CompletableDeferred<Unit>?>>(Channel.UNLIMITED)

    init {
        // Writes drafts one at a time; a signed-in user's draft is only saved while that account is still active.
        viewModelScope.launch {
            // Drafts are saved strictly in the order they were sent. A failing save completes its
            // deferred with the error and reports it, but the loop keeps running.
            for ((draft, result) in draftWrites) try {
                // Owner keys without the "user:" prefix are always saved; a user draft is skipped
                // silently yet still completes its deferred.
                if (!draft.ownerKey.startsWith("user:") || tokens.session()?.second == draft.ownerKey) database.drafts().save(draft)
                result?.complete(Unit)
            } catch (error: Exception) {
                result?.completeExceptionally(error)
                fail(error, draft.ownerKey)
            }
        }
    }

    /**
     * Suspends until the writer loop has handled this draft; a save error is rethrown here by
     * await.
     */
    internal suspend fun persistDraft(value: ChatDraftEntity) {
        val result = CompletableDeferred<Unit>()
        draftWrites.send(value to result)
        result.await()
    }

    /**
     * Does nothing until a draft has been loaded. The defaults reuse the current draft's values,
     * and a null clarification keeps the stored one. Any operation other than "report" becomes
     * "query", and an "uncertain" status survives edits. The save is queued and not awaited.
     */
    fun editDraft(question: String, artifactId: String? = _ui.value.draft?.artifactId, clarification: JsonObject? = null, operation: String = _ui.value.draft?.operation ?: "query", localArchiveId: String? = _ui.value.draft?.localArchiveId) {
        val current = _ui.value.draft ?: return
        val next = current.copy(
            question = question, artifactId = artifactId, clarificationJson = clarification?.toString() ?: current.clarificationJson,
            status = if (current.status == "uncertain") "uncertain" else "editing",
            operation = operation.takeIf { it == "report" } ?: "query", localArchiveId = localArchiveId
        )
        _ui.update { it.copy(draft = next) }
        draftWrites.trySend(next to null)
    }

    /**
     * Returns null when the session, the draft or the archive belongs to another account, or when
     * the archive is missing or deleted, which also shows a notice. It also returns null on errors
     * and when the account changes while the call is suspended.
     */
    suspend fun stageArchive(localId: String): ArchiveEntity? {
        val captured = owner
        val capturedSession = tokens.session()
        val capturedDraft = _ui.value.draft ?: return null
        if (capturedSession?.second != captured || capturedDraft.ownerKey != captured) return null
        return try {
            val archive = database.archives().get(localId)
            if (archive == null || archive.deleted || archive.ownerKey != captured) {
                _ui.update { it.copy(notice = "这份命盘当前不可用，请重新选择档案或移除命盘后提问。") }
                return null
            }
            // The draft keeps the archive's cloud id as its artifact and its local id for later
            // lookups.
            val next = capturedDraft.copy(artifactId = archive.cloudId, localArchiveId = localId)
            // Re-checked after the Room read, so a switched account never receives this draft.
            if (owner != captured || tokens.session() != capturedSession) return null
            _ui.update { it.copy(notice = null, draft = next) }
            persistDraft(next)
            // The archive is returned only if the account is still the same after the draft was
            // saved.
            archive.takeIf { owner == captured && tokens.session() == capturedSession }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Passing the captured token hides the error if the user has signed in again in the
            // meantime.
            fail(error, captured, expectedToken = capturedSession?.first)
            null
        }
    }


    // 清空指定会话的草稿，并排队写入存储。
    private fun acceptDraft(accepted: String, session: String) {
        // The cleared draft is built from only the owner key and the session id.
        val cleared = ChatDraftEntity(accepted, session)
        // The UI changes only while the account is still current, but the storage write is queued
        // in every case.
        if (owner == accepted) _ui.update { it.copy(draft = cleared) }
        // The null deferred means nothing waits on it.
        draftWrites.trySend(cleared to null)
    }

    // 只保留问题文本，把草稿来源改回普通查询。
    fun detachDraftArchive() {
        val draft = _ui.value.draft
        // The question is kept while the artifact and the archive are dropped; a null
        // clarification leaves the stored clarification JSON unchanged.
        editDraft(draft?.question ?: "", null, operation = "query", localArchiveId = null)
    }
    fun bindOwner(nextOwner: String, token: String?) {
        // Rebinding with the same owner and token keeps all running work.
        if (owner == nextOwner && boundToken == token) return
        // Every running job is cancelled before the switch, and bumping generation makes streams
        // that captured the old number ignore their results.
        answerFeedback.close(); bootstrap?.cancel(); streamJob?.cancel(); messageObserver?.cancel(); historyObserver?.cancel(); owner = nextOwner; boundToken = token; generation += 1; stopRequested = false
        // 切换用户或登录态时重置页面状态。
        _ui.value = ChatUiState(nextOwner)
        // Rows are applied only while nextOwner is still the bound owner.
        historyObserver = viewModelScope.launch { database.conversations().observe(nextOwner).collect { items -> if (owner == nextOwner) _ui.update { it.copy(histories = items) } } }
        bootstrap = viewModelScope.launch {
            // With no stored draft, a new one is made for the session id of the fresh state that
            // was just set.
            val stored = database.drafts().get(nextOwner) ?: ChatDraftEntity(nextOwner, _ui.value.sessionId)
            // The Room read suspends, so a newer bindOwner may have taken over by now.
            if (owner != nextOwner) return@launch
            // 上次停在 sending 的草稿无法确认是否送达，标为 uncertain。
            val draft = if (stored.status == "sending") stored.copy(status = "uncertain") else stored
            _ui.update { it.copy(sessionId = draft.sessionId) }
            observeMessages(draft.sessionId)
            // Only "user:" owners with a non-empty token load cloud history and try to reattach to
            // a running job; both of these calls launch their own coroutines.
            if (!token.isNullOrEmpty() && nextOwner.startsWith("user:")) { refreshHistories(token); resume(token) }
            // The draft is published last, and editDraft ignores input until this point.
            _ui.update { it.copy(draft = draft) }
        }
    }

    /**
     * Returns the launched Job; pages are read through to the end unless the account or session
     * changes.
     */
    fun refreshHistories(token: String) = viewModelScope.launch {
        val forAccount = owner
        try {
            for (item in api.getAllPages("/xuanjizi/conversations", "conversations", token)) {
                // 账号或登录态已变化时停止写入。
                if (owner != forAccount || tokens.session() != token to forAccount) break
                val conversation = item as? JsonObject ?: continue
                // 云端会话写入当前账号 Room 作用域；后续进入历史时再拉完整消息。
                val sessionId = conversation.text("session_id")
                // Entries without a session id are skipped, since the id is the row key.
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
            throw error
        } catch (error: Exception) {
            fail(error, forAccount, token)
        }
    }

    /**
     * Returns true and shows an error when the draft has a non-blank question.
     */
    private fun hasPendingDraft(): Boolean {
        _ui.value.draft?.question?.takeIf { it.isNotBlank() } ?: return false
        _ui.update { it.copy(error = "已保留尚未发送的问题，请先发送或清空输入，再切换会话。") }
        return true
    }

    fun newConversation() {
        // The checks short-circuit, so the pending-draft error appears only when nothing is
        // streaming or resumable.
        if (!_ui.value.streaming && !_ui.value.canResume && !hasPendingDraft()) {
            answerFeedback.close()
            UUID.randomUUID().toString().let { fresh ->
                _ui.value = ChatUiState(owner, fresh, histories = _ui.value.histories)
                observeMessages(fresh)
                // Clears and saves the draft so that it points at the new session.
                acceptDraft(owner, fresh)
            }
        }
    }


    /**
     * Like newConversation, this refuses while a stream runs, a job can be resumed, or a question
     * is pending.
     */
    fun openConversation(id: String, token: String) = viewModelScope.launch {
        val account = owner
        if (_ui.value.streaming || _ui.value.canResume || hasPendingDraft()) return@launch
        val conversation = database.conversations().conversation(id)
        // An unknown conversation id or one belonging to another owner is ignored.
        if (conversation?.ownerKey != account) return@launch
        answerFeedback.close()
        _ui.update { it.copy(sessionId = id, error = null) }
        acceptDraft(account, id)
        observeMessages(id)
        // Owners without the "user:" prefix only see their local messages.
        if (!account.startsWith("user:")) return@launch
        try {
            val turns = api.getAllPages("/xuanjizi/conversations/$id", "turns", token, 200)
            // Stops if the account or the token changed while the pages were loading.
            if (owner != account || tokens.session() != token to account) return@launch
            // Local query messages are removed only when the server returned turns; an empty
            // result keeps them.
            if (turns.isNotEmpty()) {
                // Locally created query messages are dropped before the server's turns are stored.
                val provisional = database.conversations().messages(id, account).first()
                    .filter { message ->
                        runCatching { json.parseToJsonElement(message.metadataJson).jsonObject.text("android_origin") == "query" }
                            .getOrDefault(false)
                    }
                database.withTransaction {
                    provisional.forEach { database.conversations().deleteMessage(it.id) }
                }
            }
            turns.forEach { turn ->
                if (tokens.session() != token to account) return@launch
                val metadata = turn["metadata"] as? JsonObject ?: buildJsonObject { }
                // A turn without an id is skipped, since the id is the row key.
                val messageId = turn.text("id")?.takeIf { it.isNotBlank() } ?: return@forEach
                database.conversations().upsertMessage(
                    MessageEntity(
                        id = messageId,
                        sessionId = id,
                        role = turn.text("role"),
                        content = turn.text("content"),
                        createdAt = parseTime(turn.text("created_at")),
                        artifactIdsJson = artifactIds(metadata).toString(),
                        metadataJson = metadata.toString(),
                    ),
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fail(error, account, token)
        }
    }


    internal fun openAnswerFeedback(messageId: String) {
        // Only an assistant message currently on screen can get feedback.
        val message = _ui.value.messages.firstOrNull { it.id == messageId && it.role == "assistant" } ?: return
        if (_ui.value.streaming || _ui.value.canResume) return
        // Unparseable metadata falls back to an empty object.
        val metadata = runCatching { json.parseToJsonElement(message.metadataJson).jsonObject }.getOrDefault(buildJsonObject {})
        // The session is passed only when it belongs to the bound owner, otherwise null.
        answerFeedback.open(messageId, metadata, tokens.session()?.takeIf { it.second == owner })
    }

    /**
     * Returns the launched Job.
     */
    internal fun submitAnswerFeedback(rating: AnswerFeedbackRating, reasons: Set<AnswerFeedbackReason>, consent: Boolean) =
        viewModelScope.launch {
            answerFeedback.submit(rating, reasons, consent)
        }

    /**
     * Passes this view model to the send work together with the values captured in send.
     */
    private suspend fun sendStream(
        account: String,
        session: String,
        question: String,
        activeArtifactId: String?,
        clarification: JsonObject?,
        deepReport: Boolean,
        token: String,
        run: Int,
        persona: XuanjiziPersona,
        responseMode: String,
        planOnce: Boolean,
    ) = XuanjiziSendWork(account, session, question, activeArtifactId, clarification, this, deepReport, token, run, persona, responseMode, planOnce).execute()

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
        // A false result means nothing was started. A true result means only that a stream
        // coroutine was launched, not that the question arrived.
        if (clean.isEmpty() || _ui.value.streaming || _ui.value.canResume || !owner.startsWith("user:") || tokens.session() != token to owner) return false
        stopRequested = false
        _ui.update { it.copy(streaming = true, error = null, activity = null) }
        val account = owner
        // This number is claimed before the launch, so any later run makes this one stale.
        val run = ++generation
        // The session is captured now, so switching conversations later does not redirect this
        // send.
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

    // Reattaches to the account's active generation job, if one was left running.
    fun resume(token: String) {
        // Unlike send, this does not check canResume, which is what lets requestStop call it for a
        // resumable job.
        if (_ui.value.streaming || tokens.session() != token to owner) return
        val account = owner
        val run = ++generation
        stopRequested = false
        _ui.update { it.copy(streaming = true, error = null) }
        streamJob = viewModelScope.launch {
            var active: GenerationJobEntity? = null
            try {
                val job = database.jobs().active(account)
                if (owner != account || run != generation || tokens.session() != token to account) return@launch
                if (job == null) {
                    // With no active job, jobId and the recovery notice are cleared, and the
                    // finally block ends streaming.
                    _ui.update { it.copy(jobId = null, recoveryNotice = false) }; return@launch
                }
                active = job
                val queuedAssistantId = job.assistantId.takeIf { it.isNotBlank() }
                val hasQueuedTarget = queuedAssistantId?.let {
                    database.conversations().message(it, account) != null
                } == true
                // Resumes into the queued assistant message only if it still exists locally.
                // Example: job "j1" whose message was deleted gets the assistant id
                // "recovered:j1".
                val resumingQueuedFollowup = job.assistantId.isNotBlank() && hasQueuedTarget
                val assistant = if (resumingQueuedFollowup) job.assistantId else "recovered:${job.jobId}"
                // A non-positive stored timestamp is replaced by the current time.
                val createdAt = job.messageCreatedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
                val resumeJob = if (resumingQueuedFollowup) job else {
                    val recovered = job.copy(
                        assistantId = assistant, messageCreatedAt = createdAt, lastSeq = 0,
                    )
                    // The target message is gone: store a fresh placeholder and point the job at it.
                    database.withTransaction {
                        database.conversations().upsertMessage(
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
                // Artifact ids come from the stored message; unparseable JSON gives an empty list.
                val recoveredArtifacts = database.conversations().message(resumeJob.assistantId, account)?.let {
                    runCatching { json.parseToJsonElement(it.artifactIdsJson).jsonArray.map { e -> e.jsonPrimitive.content } }.getOrNull()
                } ?: emptyList()
                val snapshot = api.getData("/xuanjizi/jobs/${resumeJob.jobId}", token)
                // Re-checked after the network call, before acting on the snapshot.
                if (run != generation || tokens.session() != token to account) return@launch
                val generationStatus = text(snapshot, "generation_status")
                val lastSeq = (snapshot["last_seq"] as? JsonPrimitive)?.intOrNull
                // Streaming is skipped only when the existing message is resumed, the server
                // reports a final status and the local sequence has caught up. Example: local 12
                // and server 12 "completed" marks the job terminal, while local 10 streams with
                // after_seq=10.
                val preserveExistingTerminal = resumingQueuedFollowup && generationStatus in setOf("completed", "cancelled", "failed") &&
                    lastSeq != null && resumeJob.lastSeq >= lastSeq
                if (preserveExistingTerminal) {
                    database.jobs().markTerminal(resumeJob.jobId, account, generationStatus, System.currentTimeMillis())
                    // An error is shown only for "failed"; "completed" and "cancelled" end
                    // quietly.
                    _ui.update { it.copy(error = if (generationStatus == "failed") "原任务已结束，已有内容已保留。如需继续，请重新提问。" else null, jobId = null, recoveryNotice = false) }
                } else {
                    // A paused job is told to resume before its stream is opened.
                    if (text(snapshot, "generation_status") == "paused") api.postData("/xuanjizi/jobs/${resumeJob.jobId}/resume", buildJsonObject { }, token)
                    consume("/xuanjizi/jobs/${resumeJob.jobId}/stream?after_seq=${resumeJob.lastSeq}", null, token, account, resumeJob.sessionId, resumeJob.assistantId, resumeJob.messageCreatedAt, recoveredArtifacts, resumeJob, run)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (run != generation || tokens.session() != token to account) return@launch
                // A 404 means the job no longer exists on the server, so it is marked failed
                // locally.
                val gone = error is ApiException.Server && error.status == 404
                if (gone) active?.let { database.jobs().markTerminal(it.jobId, account, "failed", System.currentTimeMillis()) }
                fail(error, account, token)
                _ui.update { it.copy(
                    error = if (gone) "原任务已不可恢复，已有对话已保留。你可以继续提问。" else it.error,
                    jobId = if (gone) null else it.jobId,
                    recoveryNotice = !gone && active != null,
                ) }
            } finally {
                // Only the current run may clear streaming, so a newer run's flag is left alone.
                if (owner == account && run == generation) _ui.update { it.copy(streaming = false) }
            }
        }
    }


    // Streams one assistant reply into the local store and settles the draft and UI state
    // once the stream ends, fails or is cancelled.
    internal suspend fun consume(
        path: String,
        body: JsonObject?,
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
        // Missing or unparseable metadata starts as an empty object.
        val metadata = current?.let { runCatching { json.parseToJsonElement(it.metadataJson).jsonObject }.getOrNull() } ?: buildJsonObject { }
        // These are mutable boxes handed to the collector; the code after collection reads
        // job.element and state.element, so anything the collector assigns is seen here.
        val job = Ref.ObjectRef<GenerationJobEntity?>().apply { element = initialJob }
        // The stream state starts from the stored content, the job's last sequence (or 0), that
        // metadata and the given artifact ids.
        val state = Ref.ObjectRef<XuanjiziStreamState>().apply { element = XuanjiziStreamState(current?.content.orEmpty(), initialJob?.lastSeq ?: 0, metadata, initialArtifactIds) }
        // Streaming is cleared only if this run is still the current one for the same account.
        fun publishIfCurrent() { if (owner == account && run == generation) _ui.update { it.copy(streaming = false) } }
        try {
            api.streamEvents(path, body, token).collect(ConsumeCollector(this, account, run, token, job, session, state, assistant, createdAt))
            // A stream that ends without a terminal status is treated as a network failure and
            // goes through the catch block.
            if (state.element.terminalStatus == null) throw ApiException.Network
            // A finished answer leaves nothing to resume.
            if (run == generation) _ui.update { it.copy(canResume = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Stale runs skip all error handling except the finally block.
            if (run == generation) {
                // No job means "job_started" never arrived, so there is nothing on the server to
                // resume; only the draft status records the outcome.
                if (job.element == null) {
                    _ui.value.draft?.let { draft ->
                        val updated = draft.copy(status = if (error is ApiException.Unauthorized) "auth_required" else "uncertain")
                        _ui.update { it.copy(draft = updated) }
                        persistDraft(updated)
                    }
                    // An unauthorized request drops the placeholder reply and the user message sent just before it.
                    if (error is ApiException.Unauthorized) database.withTransaction {
                        database.conversations().deleteMessage(assistant)
                        // The user message is the one created exactly 1 ms before the reply;
                        // example: a reply at 1000 removes the user message at 999.
                        database.conversations().messages(session, account).first()
                            .lastOrNull { it.role == "user" && it.createdAt == createdAt - 1 }
                            ?.let { database.conversations().deleteMessage(it.id) }
                    }
                }
                val missing =
                    error is ApiException.Server &&
                        error.status == 404
                if (missing) {
                    job.element?.let {
                        database.jobs().markTerminal(
                            it.jobId,
                            account,
                            "failed",
                            System.currentTimeMillis()
                        )
                    }
                }
                fail(error, account, token)
                _ui.update {
                    it.copy(
                        error = if (missing && job.element != null) "原任务已不可恢复，已有对话已保留。你可以继续提问。" else it.error,
                        jobId = if (missing) null else it.jobId,
                        canResume = !missing &&
                            job.element != null &&
                            state.element.terminalStatus == null,
                    )
                }
            }
        } finally {
            // Runs on success, error and cancellation alike.
            publishIfCurrent()
        }
    }


    fun cancel(token: String) {
        val ownerKey = owner
        val canceling = _ui.value.streaming || _ui.value.canResume
        // Works only while streaming or resumable, and only once until stopRequested is reset.
        if (!canceling || stopRequested) return
        stopRequested = true
        val run = generation
        _ui.update { it.copy(activity = "正在停止生成…") }
        // Without a job id no request is sent, and only the stopping activity text is shown.
        val jobId = _ui.value.jobId ?: return
        viewModelScope.launch { requestStop(token, ownerKey, jobId, run) }
    }

    internal suspend fun requestStop(token: String, ownerKey: String?, jobId: String, run: Int) {
        try {
            val result = api.postData("/xuanjizi/jobs/$jobId/cancel", buildJsonObject {}, token)
            // A newer run has started meanwhile; its state must not be touched.
            if (run != generation) return
            // Counts as stopped if the server accepted the request or reports a final status.
            val stopped = text(result, "accepted") == "true" || text(result, "generation_status") in setOf("completed", "cancelled", "failed")
            if (!stopped) {
                stopRequested = false
                _ui.update { it.copy(error = "暂未确认停止，请重试。") }
            }
            // A resumable job with no stream running is reattached through resume.
            if (!_ui.value.streaming && _ui.value.canResume) resume(token)
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            // Errors from a stale run are dropped.
            if (run != generation) return
            stopRequested = false
            fail(error, ownerKey, token)
        }
    }

    // ---- Delete a conversation ------------------------------------------------

    fun deleteConversation(id: String, token: String) = viewModelScope.launch {
        // The owner is captured before any suspension, for the checks that follow.
        val ownerKey = owner
        // Deleting is refused while a stream runs or a job can be resumed.
        if (_ui.value.streaming || _ui.value.canResume) return@launch
        if (database.conversations().conversation(id)?.ownerKey != ownerKey) return@launch
        try {
            // The server delete comes first; if it throws, local rows stay untouched.
            api.delete("/xuanjizi/conversations/$id", token)
            // Messages and the conversation row are removed together in one transaction.
            database.withTransaction {
                database.conversations().deleteMessages(id)
                database.conversations().deleteConversation(id)
            }
            // newConversation can still refuse when the draft has a pending question.
            if (owner == ownerKey && _ui.value.sessionId == id) newConversation()
        } catch (error: Exception) { fail(error, ownerKey, token) }
    }

    // ---- Room plumbing ---------------------------------------------------------

    private fun observeMessages(session: String) {
        // Only one message observer runs at a time; switching sessions replaces it.
        messageObserver?.cancel()
        val ownerKey = owner
        messageObserver = viewModelScope.launch {
            database.conversations().messages(session, ownerKey).collect(ObserveMessagesCollector(this@XuanjiziViewModel, ownerKey, session, this))
        }
    }

    // ---- Errors, auth, small helpers -------------------------------------------

    internal fun fail(error: Throwable, ownerKey: String?, expectedToken: String? = null) {
        // Cancellation is rethrown so that coroutines stop normally.
        if (error is CancellationException) throw error
        // Errors for another owner are dropped, and so are errors whose expected token no longer
        // matches the stored session.
        if (owner != ownerKey || expectedToken != null && tokens.session() != expectedToken to ownerKey) return
        // authExpired is set only by Unauthorized and cleared by any other error.
        _ui.update { it.copy(error = ApiException.friendly(error), authExpired = error is ApiException.Unauthorized) }
    }

    /**
     * Parses an ISO-8601 instant to epoch milliseconds; invalid text becomes the current time.
     */
    private fun parseTime(value: String): Long = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(System.currentTimeMillis())

    /**
     * Missing or non-array keys add nothing, and duplicates keep their first position. Example:
     * artifact_ids ["a","b"] and display_artifact_ids ["b","c"] give ["a","b","c"].
     */
    private fun artifactIds(value: JsonObject): JsonArray = JsonArray(listOf("artifact_ids", "context_artifact_ids", "display_artifact_ids").flatMap { value[it] as? JsonArray ?: JsonArray(emptyList()) }.distinct())
}
