/*
 * Keeps the app's sign-in state and sends account, billing, profile, divination and archive
 * requests to the backend. UI state sits in one MutableStateFlow that is exposed read-only, and
 * the owner key ("guest:android" or "user:<id>") picks which archives are observed. Each request
 * first captures a ticket from the session gate holding the loaded token and current owner. After
 * the request, results and errors reach the UI only if the ticket still passes the gate's checks,
 * so a sign-out or new login mid-request is not overwritten by stale data. Mutating calls set the
 * busy flag and refuse to start while it is set.
 */
package com.branovio.xuanji.core.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.AuthUser
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.TokenResponse
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.ArchiveSyncWorker
import com.branovio.xuanji.features.account.EmailRequestController
import com.branovio.xuanji.features.divination.ChartResultValidator
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BranoVioViewModel(application: Application) : AndroidViewModel(application) {
    private val graph = AppGraph
    private val _ui = MutableStateFlow(BranoVioUiState())
    val ui: StateFlow<BranoVioUiState> = _ui.asStateFlow()
    val emailRequests = EmailRequestController(graph.branoVioApi)
    /**
     * Archive owner key; set to "user:<id>" in signedIn and back to "guest:android" whenever the
     * session ends.
     */
    private val owner = MutableStateFlow("guest:android")
    private val operations = SessionOperationGate()
    /**
     * flatMapLatest drops the previous owner's archive flow when the owner changes.
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves. Collectors see an empty list until the first emission.
     */
    val archives: StateFlow<List<ArchiveEntity>> = owner.flatMapLatest { graph.repository.archives(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        viewModelScope.launch { restoreSession() }
    }

    /**
     * Runs from init and can be called again. It first finishes any interrupted local purges, and
     * only then checks the stored token with the server.
     */
    suspend fun restoreSession() {
        // Calls invalidate before capturing, so tickets from earlier work are judged against a
        // newer generation than the one captured here.
        operations.invalidate()
        val restoration = captureOperation()
        // Finish purging local data of accounts whose erasure was left incomplete.
        try {
            // finishCleanup for an owner runs only after its purgeOwner returns, so a failed purge
            // leaves that owner pending for the next restore.
            graph.tokenStore.pendingCleanupOwners().forEach { erasedOwner ->
                graph.repository.purgeOwner(erasedOwner)
                graph.tokenStore.finishCleanup(erasedOwner)
            }
        } catch (e: CancellationException) {
            // CancellationException is caught and rethrown ahead of the general Exception branch
            // so coroutine cancellation is not reported as a cleanup failure.
            throw e
        } catch (_: Exception) {
            if (operations.isSameGeneration(restoration)) {
                _ui.update { it.copy(lastError = "本机数据清理未完成，请重试") }
            }
            // A failed cleanup stops the restore; the stored token is not validated until cleanup
            // succeeds.
            return
        }
        if (!operations.isSameGeneration(restoration)) return
        // Captured after cleanup, so the ticket reflects whatever token is stored at this point.
        val operation = captureOperation()
        val token = operation.token
        if (token == null) {
            _ui.value = BranoVioUiState(AuthenticationStatus.SIGNED_OUT, guest = true)
            owner.value = "guest:android"
            return
        }
        try {
            val user = graph.branoVioApi.get("/auth/me", AuthUser.serializer(), token)
            signedIn(user, token, operation)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures normally surface only if the ticket is still current.
            // SecureStorageUnavailable is also reported when just the generation is unchanged,
            // even if the full current check fails.
            if (isCurrent(operation) || (e is ApiException.SecureStorageUnavailable && operations.isSameGeneration(operation))) {
                // signOut replaces the whole UI state, so it runs before lastError is written; the
                // reverse order would erase the message.
                if (e is ApiException.Unauthorized) signOut()
                _ui.update { it.copy(lastError = ApiException.friendly(e)) }
            }
        }
    }

    /**
     * Email is trimmed and password sent exactly as typed.
     */
    suspend fun login(email: String, password: String): Boolean = authenticate(
        "/auth/login",
        buildJsonObject {
            put("email", email.trim())
            put("password", password)
        }
    )

    /**
     * Email and verification code are trimmed; the password is not.
     */
    suspend fun register(email: String, password: String, code: String): Boolean = authenticate(
        "/auth/register",
        buildJsonObject {
            put("email", email.trim())
            put("password", password)
            put("code", code.trim())
        }
    )

    /**
     * Shares the email controller with requestPasswordReset and differs only in the flag passed
     * (false here, true there).
     */
    suspend fun sendRegistrationCode(email: String): String? = emailRequests.send(email, false)

    suspend fun requestPasswordReset(email: String): String? = emailRequests.send(email, true)

    /**
     * Non-exclusive, so it ignores and leaves the busy flag alone; it returns null when there is
     * no token or the session changed.
     */
    suspend fun accountIdentity(): JsonObject? = authenticated { graph.branoVioApi.getData("/user/identity", it) }

    suspend fun saveAccountIdentity(value: JsonObject): JsonObject? = authenticated(exclusive = true) {
        graph.branoVioApi.putData("/user/identity", value, it)
    }

    /**
     * Pages of 20: offset 0 is the first page and offset 40 the third.
     */
    suspend fun feedbackPage(offset: Int = 0): JsonObject? = authenticated {
        graph.branoVioApi.getData("/user/feedback?limit=20&offset=$offset", it)
    }

    suspend fun submitFeedback(value: JsonObject): JsonObject? = authenticated(exclusive = true) {
        graph.branoVioApi.postData("/user/feedback", value, it)
    }

    suspend fun billingAccount(): JsonObject? = authenticated { graph.branoVioApi.getData("/billing/account", it) }

    suspend fun billingOrders(): JsonObject? = authenticated {
        graph.branoVioApi.getData("/billing/recharge/orders?limit=50", it)
    }

    suspend fun resumeRecharge(orderId: String): JsonObject? = authenticated { token ->
        val encoded = URLEncoder.encode(orderId, "UTF-8")
        graph.branoVioApi.getData("/billing/recharge/orders/$encoded/checkout", token)
    }

    /**
     * The amount is sent unchanged under the "xuanmo" key.
     */
    suspend fun createRecharge(amount: Int): JsonObject? = authenticated(exclusive = true) { token ->
        graph.branoVioApi.postData(
            "/billing/recharge",
            buildJsonObject { put("xuanmo", amount) },
            token
        )
    }

    suspend fun accountDetails(): JsonObject? = authenticated {
        graph.branoVioApi.get("/auth/account", JsonObject.serializer(), it)
    }

    suspend fun birthProfile(): JsonObject? = authenticated {
        graph.branoVioApi.getData("/xuanjizi/profile/birth", it)
    }

    suspend fun saveBirthProfile(value: JsonObject): JsonObject? = authenticated(exclusive = true) {
        graph.branoVioApi.putData("/xuanjizi/profile/birth", value, it)
    }

    // Makes the three natal charts (ziwei, bazi, qizheng) again from the confirmed birth profile.
    suspend fun recomputeNatal(value: JsonObject): JsonObject? = authenticated(exclusive = true) {
        graph.branoVioApi.postData("/xuanjizi/natal/trio", value, it, true)
    }

    /**
     * Runs its own busy handling rather than authenticated, because success must end the session
     * instead of returning data.
     */
    suspend fun changePassword(old: String, newPassword: String): Boolean {
        if (_ui.value.busy) return false
        val operation = captureOperation()
        // Returns false with no token, before busy is set.
        val token = operation.token ?: return false
        _ui.update { it.copy(busy = true, lastError = null, notice = null) }
        return try {
            val value = graph.branoVioApi.post(
                "/auth/change-password",
                buildJsonObject {
                    put("old_password", old)
                    put("new_password", newPassword)
                },
                JsonObject.serializer(),
                token,
            )
            // Anything but the string "true" under "success" counts as a decoding failure and goes
            // through setError.
            if (text(value, "success") != "true") throw ApiException.Decoding
            if (isCurrent(operation)) {
                // Success clears the stored token and UI state and leaves a notice, so the user
                // must log in again with the new password.
                terminateSession(notice = "密码已更新，请使用新密码重新登录")
                true
            } else {
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(e, operation)
            false
        } finally {
            if (operations.isSameGeneration(operation)) _ui.update { it.copy(busy = false) }
        }
    }

    suspend fun exportData(): JsonObject? = authenticated(exclusive = true) {
        graph.branoVioApi.get("/user/export", JsonObject.serializer(), it)
    }

    /**
     * Uses the stored session pair: first is the token sent to the server, second is the owner key
     * whose local data is purged.
     */
    suspend fun deleteAccount(email: String): Boolean {
        if (_ui.value.busy) return false
        val session = graph.tokenStore.session() ?: return false
        val operation = captureOperation()
        // Set once the local session has been torn down after the server confirmed the erasure.
        var cleanupOperation: SessionOperationGate.Ticket? = null
        _ui.update { it.copy(busy = true, lastError = null) }
        return try {
            val value = graph.branoVioApi.post(
                "/user/delete-account",
                buildJsonObject { put("confirm_email", email.trim()) },
                JsonObject.serializer(),
                session.first,
            )
            if (text(value, "success") != "true") throw ApiException.Decoding
            // Read before markAccountErased so the local sign-out below depends on the state when
            // the server confirmed.
            val wasCurrent = isCurrent(operation)
            try {
                graph.tokenStore.markAccountErased(session.second)
            } finally {
                if (wasCurrent) {
                    operations.invalidate()
                    owner.value = "guest:android"
                    _ui.value = BranoVioUiState(AuthenticationStatus.SIGNED_OUT, guest = true)
                    // A fresh guest ticket, so purge errors are reported against the signed-out
                    // state rather than the now invalid old one.
                    cleanupOperation = captureOperation()
                }
            }
            // Same purge-then-finish order as restoreSession's cleanup loop.
            graph.repository.purgeOwner(session.second)
            graph.tokenStore.finishCleanup(session.second)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Reports against the cleanup ticket when local teardown already happened, otherwise
            // against the original one.
            setError(e, cleanupOperation ?: operation)
            // When the server step failed, the user is reloaded so the UI shows the server's
            // current account record; a failed reload is reported only if it is Unauthorized.
            if (cleanupOperation == null && isCurrent(operation)) {
                try {
                    val user = graph.branoVioApi.get("/auth/me", AuthUser.serializer(), session.first)
                    if (isCurrent(operation)) {
                        _ui.update { it.copy(user = user) }
                    }
                } catch (refresh: CancellationException) {
                    throw refresh
                } catch (refresh: Exception) {
                    if (refresh is ApiException.Unauthorized) setError(refresh, operation)
                }
            }
            false
        } finally {
            // busy is cleared against whichever ticket matches the state now on screen.
            if (operations.isSameGeneration(cleanupOperation ?: operation)) {
                _ui.update { it.copy(busy = false) }
            }
        }
    }

    suspend fun cast(
        module: DivinationModule,
        input: JsonObject,
        subject: ArchiveSubject = ArchiveSubject(),
        locationJson: String = "",
    ): Result<ArchiveEntity> {
        // The token may be null, so guests can cast; the chart is then saved under the guest
        // owner.
        val operation = captureOperation()
        return try {
            val response = graph.branoVioApi.postData(module.endpoint, input, operation.token)
            // Validation runs before any session check, so a malformed response is reported even
            // if the session has changed.
            val validatedResult = ChartResultValidator.requireValid(module, response)
            // Checked before saving so the chart is never written under an owner that is no longer
            // active.
            if (!isCurrent(operation)) throw CancellationException("Session changed during calculation")
            val archive = graph.repository.saveChart(module, input, validatedResult, operation.owner, subject, locationJson)
            // A save finished after a session change stays stored but is not returned. The thrown
            // CancellationException is rethrown below, so the caller sees cancellation instead of
            // a failure Result.
            if (!isCurrent(operation)) throw CancellationException("Session changed while saving calculation")
            Result.success(archive)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(e, operation)
            Result.failure(e)
        }
    }

    /**
     * Returns the launched Job. Declining skips the import but still resets guestImportCount to 0.
     */
    fun chooseGuestImport(shouldImport: Boolean) = viewModelScope.launch {
        val operation = captureOperation()
        try {
            if (shouldImport) {
                graph.repository.importGuest(operation.owner)
                if (!isCurrent(operation)) return@launch
                val pending = _ui.value.attachedArchive
                val localId = pending?.localId
                if (pending != null && localId != null) {
                    // The attached archive is reloaded by local id after the import and kept only
                    // if it now belongs to the current owner, otherwise it becomes null.
                    val imported = graph.database.archives().get(localId)
                    if (isCurrent(operation)) {
                        _ui.update {
                            it.copy(attachedArchive = imported?.takeIf { archive -> archive.ownerKey == operation.owner })
                        }
                    }
                }
                if (isCurrent(operation)) enqueueSync()
            }
            if (isCurrent(operation)) _ui.update { it.copy(guestImportCount = 0) }
        } catch (error: Throwable) {
            // Catches Throwable, but setError rethrows cancellation and drops errors from a stale
            // session.
            setError(error, operation)
        }
    }

    suspend fun prepareInterpretation(value: ArchiveEntity): ArchiveEntity? {
        if (_ui.value.authenticationStatus != AuthenticationStatus.SIGNED_IN) {
            // The archive is attached so it survives login: signedIn keeps an attached archive
            // owned by the guest.
            attachArchive(value)
            _ui.update { it.copy(lastError = "请先登录，再选择是否将游客档案归入当前账号") }
            return null
        }
        // A signed-in user may only interpret archives already under their own owner key, so guest
        // archives must be imported first.
        if (value.ownerKey != owner.value) {
            _ui.update { it.copy(lastError = "请先将这份游客档案归入当前账号后解读") }
            return null
        }
        return authenticated {
            val synced = graph.repository.sync(value)
            // A blank cloud id throws inside authenticated, which reports the error and returns null.
            require(!synced.cloudId.isNullOrBlank())
            synced
        }
    }

    fun attachArchive(value: ArchiveEntity?) = _ui.update { it.copy(attachedArchive = value) }

    fun clearError() = _ui.update { it.copy(lastError = null) }

    fun clearNotice() = _ui.update { it.copy(notice = null) }

    /**
     * Calls invalidate first so in-flight results from the ending session are dropped. A failed
     * token delete becomes lastError, but sign-out still completes.
     */
    private fun terminateSession(notice: String? = null) {
        operations.invalidate()
        val revocationError = try {
            graph.tokenStore.delete()
            null
        } catch (error: Exception) {
            ApiException.friendly(error)
        }
        owner.value = "guest:android"
        // Replaces the whole state, which also clears user, busy and attachedArchive.
        _ui.value = BranoVioUiState(
            authenticationStatus = AuthenticationStatus.SIGNED_OUT,
            guest = true,
            lastError = revocationError,
            notice = notice,
        )
    }

    fun continueAsGuest() = terminateSession()

    fun signOut() = continueAsGuest()

    fun enqueueSync() {
        // Skipped when the account status is "deleting". The owner comes from the stored session,
        // not the owner flow, so sync is not queued without a saved session.
        if (_ui.value.user?.status == "deleting") return
        val userOwner = graph.tokenStore.session()?.second ?: return
        ArchiveSyncWorker.enqueue(getApplication(), userOwner)
    }

    /**
     * Shared by login and register. The post carries no token, and the response supplies both user
     * and access token.
     */
    private suspend fun authenticate(path: String, body: JsonObject): Boolean {
        if (_ui.value.busy) return false
        // Calls invalidate before capturing, so work still running from the prior session is no
        // longer applied.
        operations.invalidate()
        val operation = captureOperation()
        emailRequests.clearError()
        _ui.update { it.copy(busy = true, lastError = null, notice = null) }
        return try {
            val response = graph.branoVioApi.post(path, body, TokenResponse.serializer())
            signedIn(response.user, response.accessToken, operation)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the generation test rather than isCurrent, because signedIn saves a new token
            // and owner, and isCurrent is given both.
            if (operations.isSameGeneration(operation)) {
                _ui.update { it.copy(lastError = ApiException.friendly(e)) }
            }
            false
        } finally {
            if (operations.isSameGeneration(operation)) _ui.update { it.copy(busy = false) }
        }
    }

    /**
     * Returns false without saving anything if the ticket went stale, including during the
     * guestCount suspension checked again below.
     */
    private suspend fun signedIn(user: AuthUser, token: String, operation: SessionOperationGate.Ticket): Boolean {
        if (!isCurrent(operation)) return false
        // Keep the attached archive only if it belongs to the guest or to this user.
        val pendingArchive = _ui.value.attachedArchive
            ?.takeIf { it.ownerKey == "guest:android" || it.ownerKey == "user:${user.id}" }
        val guests = graph.repository.guestCount()
        if (!isCurrent(operation)) return false
        // Token and owner are stored before the UI is replaced; user id 42 gives owner "user:42".
        graph.tokenStore.saveSession(token, "user:${user.id}")
        owner.value = "user:${user.id}"
        _ui.value = BranoVioUiState(
            authenticationStatus = AuthenticationStatus.SIGNED_IN,
            user = user,
            guestImportCount = guests,
            attachedArchive = pendingArchive
        )
        if (user.status == "active") {
            enqueueSync()
            // Captured after saving the session, so the background cloud refresh is checked
            // against the new token and owner.
            val refreshOperation = captureOperation()
            viewModelScope.launch {
                if (isCurrent(refreshOperation)) {
                    try {
                        graph.repository.refreshCloud()
                    } catch (error: Throwable) {
                        setError(error, refreshOperation)
                    }
                }
            }
        }
        return true
    }

    /**
     * Each ticket pairs the currently loaded token with the current owner key.
     */
    private fun captureOperation(): SessionOperationGate.Ticket = operations.capture(
        graph.tokenStore.load(),
        owner.value,
    )

    /**
     * Internal wrappers let other classes in the module run protected work under the same ticket
     * rules.
     */
    internal fun captureSessionOperation() = captureOperation()

    internal fun isSessionOperationCurrent(operation: SessionOperationGate.Ticket): Boolean = isCurrent(operation)

    internal fun handleProtectedError(error: Throwable, operation: SessionOperationGate.Ticket) = setError(error, operation)

    private fun isCurrent(operation: SessionOperationGate.Ticket): Boolean = operations.isCurrent(
        operation,
        graph.tokenStore.load(),
        owner.value,
    )

    /**
     * Cancellation is rethrown and errors from a stale session are dropped. Unauthorized signs out
     * before the message is written, so the message survives the state reset.
     */
    private fun setError(error: Throwable, operation: SessionOperationGate.Ticket) {
        if (error is CancellationException) throw error
        if (!isCurrent(operation)) return
        if (error is ApiException.Unauthorized) signOut()
        _ui.update { it.copy(lastError = ApiException.friendly(error)) }
    }

    // Runs an authenticated request; the result is dropped if the session changed meanwhile.
    private suspend fun <T> authenticated(
        exclusive: Boolean = false,
        block: suspend (String) -> T,
    ): T? {
        if (exclusive && _ui.value.busy) return null
        val operation = captureOperation()
        val token = operation.token ?: return null
        if (exclusive) _ui.update { it.copy(busy = true, lastError = null) }
        return try {
            val result = block(token)
            if (isCurrent(operation)) result else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setError(e, operation)
            null
        } finally {
            if (exclusive && operations.isSameGeneration(operation)) {
                _ui.update { it.copy(busy = false) }
            }
        }
    }
}
