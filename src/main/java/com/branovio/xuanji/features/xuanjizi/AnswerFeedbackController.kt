/*
 * Collects a user's rating of one answer message and posts it to the feedback endpoint. open binds
 * the controller to the message's trace id and to a session whose second part starts with "user:"
 * and equals the current session, and close clears that binding. Each open and close bumps a
 * revision counter; submit captures the revision and session, so a reply arriving after a reopen,
 * close or session switch cannot change the new state. The server's echo of the trace id, rating,
 * reasons and consent must match the request, or the submission fails as a decoding error.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class AnswerFeedbackController(
    private val api: BranoVioApiClient,
    private val currentSession: () -> Pair<String, String>?,
    private val onUnauthorized: (Pair<String, String>) -> Unit = {},
) {
    private val mutableState = MutableStateFlow(AnswerFeedbackState())
    val state: StateFlow<AnswerFeedbackState> = mutableState.asStateFlow()
    // Non-null only when open accepted the session; submit returns false without a request while
    // it is null.
    private var expectedSession: Pair<String, String>? = null
    private var traceId: String? = null
    // A submission whose captured value no longer equals this has been superseded by open or
    // close.
    private var revision = 0L

    fun open(messageId: String, metadata: JsonObject, session: Pair<String, String>?) {
        revision += 1
        expectedSession = session
            ?.takeIf { scopedSession -> scopedSession.second.startsWith("user:") && scopedSession == currentSession() }
        traceId = answerTraceId(metadata)
        mutableState.value = AnswerFeedbackState(
            messageId = messageId,
            available = traceId != null && expectedSession != null,
        )
    }

    fun close() {
        revision += 1
        expectedSession = null
        traceId = null
        mutableState.value = AnswerFeedbackState()
    }

    // Re-derives the trace id, so the same message id with a changed or unusable trace id no
    // longer matches.
    fun matchesMessage(messageId: String, metadata: JsonObject): Boolean =
        mutableState.value.messageId == messageId && traceId == answerTraceId(metadata)

    suspend fun submit(
        rating: AnswerFeedbackRating,
        reasons: Set<AnswerFeedbackReason>,
        consentToReview: Boolean,
    ): Boolean {
        val current = mutableState.value
        val session = expectedSession ?: return false
        val currentTraceId = traceId ?: return false
        val requestRevision = revision
        if (!isCurrentSubmission(requestRevision, session)) {
            close()
            return false
        }
        // Blocks a second send while one is pending or after one succeeded.
        if (!current.available || current.submitting || current.submitted) return false
        // Comparing against the snapshot read above claims the submitting flag atomically; if the
        // state changed in between, nothing is sent.
        if (!mutableState.compareAndSet(
                current,
                current.copy(submitting = true, error = null),
            )
        ) {
            return false
        }
        // Reasons are never sent with a helpful rating, whatever the caller selected.
        val selectedReasons = if (rating == AnswerFeedbackRating.HELPFUL) emptySet() else reasons
        val body = buildJsonObject {
            put("trace_id", currentTraceId)
            put("rating", rating.wire)
            put("reasons", JsonArray(selectedReasons.map { reason -> JsonPrimitive(reason.wire) }))
            put("consent_to_review", consentToReview)
        }
        return try {
            val data = api.postData(
                "/xuanjizi/feedback",
                body,
                session.first,
            )
            // A missing reasons array, or any element that is not a JSON string, fails decoding;
            // as sets, order and duplicates do not matter.
            val acknowledgedReasons = (data["reasons"] as? JsonArray)
                ?.map { reason ->
                    (reason as? JsonPrimitive)
                        ?.takeIf { primitive -> primitive.isString }
                        ?.content
                        ?: throw ApiException.Decoding
                }
                ?.toSet()
                ?: throw ApiException.Decoding
            if (
                data.text("trace_id") != currentTraceId ||
                data.text("rating") != rating.wire ||
                acknowledgedReasons != selectedReasons.map { reason -> reason.wire }.toSet() ||
                (data["consent_to_review"] as? JsonPrimitive)?.booleanOrNull != consentToReview
            ) {
                throw ApiException.Decoding
            }
            // A stale reply is discarded here; the finally block still cleans up.
            if (!isCurrentSubmission(requestRevision, session)) {
                return false
            }
            mutableState.update { state ->
                state.copy(submitting = false, submitted = true, error = null)
            }
            true
        } catch (cancel: CancellationException) {
            // Cancellation is propagated rather than reported as a failed submission.
            throw cancel
        } catch (error: Exception) {
            if (isCurrentSubmission(requestRevision, session)) {
                val message = if ((error as? ApiException.Server)?.status == 404) {
                    "这条回答的反馈记录暂不可用，请稍后重试。"
                } else {
                    ApiException.friendly(error)
                }
                mutableState.update { state ->
                    state.copy(error = message)
                }
                // Runs only for a still-current submission, so a reply for an old session cannot
                // sign out the new one.
                if (error is ApiException.Unauthorized) onUnauthorized(session)
            }
            false
        } finally {
            finishSubmission(requestRevision, session)
        }
    }

    private fun finishSubmission(requestRevision: Long, session: Pair<String, String>) {
        when {
            isCurrentSubmission(requestRevision, session) -> mutableState.update { state ->
                state.copy(submitting = false)
            }
            // Same revision but a different session means the session changed mid-request, so the
            // whole binding is reset.
            revision == requestRevision -> close()
        }
    }

    private fun isCurrentSubmission(requestRevision: Long, session: Pair<String, String>) =
        revision == requestRevision && expectedSession == session && currentSession() == session
}

/**
 * Reads trace_id from the top level and from cognition_snapshot, keeping strings of 4 to 160
 * characters without surrounding whitespace or control characters. Equal values collapse to one;
 * differing values give null. Example: "abcd" and "abcd" gives "abcd", "abcd" and "wxyz" gives
 * null, "ab" and "wxyz" gives "wxyz".
 */
internal fun answerTraceId(metadata: JsonObject): String? {
    val cognitionSnapshot = metadata["cognition_snapshot"] as? JsonObject
    return sequenceOf(metadata["trace_id"], cognitionSnapshot?.get("trace_id"))
        .mapNotNull { literal ->
            (literal as? JsonPrimitive)
                ?.takeIf { primitive -> primitive.isString }
                ?.content
        }
        .filter { candidate ->
            candidate.length in 4..160 && candidate.isNotBlank() && candidate == candidate.trim() &&
                candidate.none(Char::isISOControl)
        }
        .distinct()
        .singleOrNull()
}
/**
 * The JVM name keeps this extension from clashing with the top-level function, which has the same
 * JVM signature.
 */
@JvmName("answerTraceIdOf") internal fun JsonObject.answerTraceId(): String? = answerTraceId(this)
