/*
 * Runs one send of a question as a unit of work tied to a run number. send() stores a "sending"
 * draft, checks the session, writes the conversation, the user message and an empty assistant
 * placeholder, then builds the request and hands it to the view model to stream. execute() only
 * reports errors or clears the streaming flag while runId still equals the view model's
 * generation, so an older run never disturbs a newer one.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.core.storage.ConversationEntity
import com.branovio.xuanji.core.storage.MessageEntity
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.CancellationException

internal class XuanjiziSendWork(
    private val account: String,
    private val session: String,
    private val question: String,
    private val activeArtifactId: String?,
    private val clarification: JsonObject?,
    private val viewModel: XuanjiziViewModel,
    private val deepReport: Boolean,
    private val token: String,
    private val runId: Int,
    private val persona: XuanjiziPersona,
    private val responseMode: String,
    private val planOnce: Boolean,
) {
    /**
     * Cancellation is rethrown untouched and never reaches fail. Any other exception, including
     * the missing-artifact error from send, is reported only if this run is still current.
     */
    suspend fun execute() {
        try {
            send()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (runId == viewModel.generation) {
                viewModel.fail(error, account, token)
            }
        } finally {
            // Runs on every exit, but a superseded run must not clear the streaming flag of the
            // newer run.
            resetIfCurrent()
        }
    }
    internal fun resetIfCurrent() {
        if (runId == viewModel.generation) {
            viewModel._ui.update { it.copy(streaming = false) }
        }
    }

    private fun artifactIdsJson(artifacts: List<String>): String =
        JsonArray(artifacts.map { JsonPrimitive(it) }).toString()

    private suspend fun send() {
        // Uses the explicit clarification first, then the current draft's, then "{}". "{}" later
        // means no clarification_response field is sent.
        val clarification = clarification?.toString()
            ?: viewModel._ui.value.draft?.clarificationJson
            ?: "{}"
        // localArchiveId is taken from the current draft, so it carries over into the replacement.
        val pending = ChatDraftEntity(
            account,
            session,
            question,
            activeArtifactId,
            clarification,
            "sending",
            if (deepReport) "report" else "query",
            viewModel._ui.value.draft?.localArchiveId,
        )
        viewModel._ui.update { it.copy(draft = pending) }
        viewModel.persistDraft(pending)

        // A changed token or account ends the run as a cancellation. The draft is already
        // persisted by then, but no conversation rows are written.
        if (viewModel.tokens.session() != token to account) {
            throw CancellationException()
        }
        val now = System.currentTimeMillis()
        val assistantId = UUID.randomUUID().toString()
        val origin = if (deepReport) "report" else "query"
        val artifacts = listOfNotNull(activeArtifactId)
        // An existing title is kept; a new conversation is titled with the first 30 characters of
        // the question.
        val existingConversation = viewModel.database.conversations().conversation(session)
        viewModel.database.conversations().upsertConversation(
            ConversationEntity(
                session,
                account,
                existingConversation?.title ?: question.take(30),
                now,
            ),
        )
        viewModel.database.conversations().upsertMessage(
            MessageEntity(
                UUID.randomUUID().toString(), session, "user", question,
                now, artifactIdsJson(artifacts),
                buildJsonObject { put("android_origin", origin) }.toString(),
            ),
        )
        // The assistant row starts empty and is stamped one millisecond after the user row, so it
        // follows the question by timestamp.
        viewModel.database.conversations().upsertMessage(
            MessageEntity(
                assistantId, session, "assistant", "",
                now + 1, artifactIdsJson(artifacts),
                buildJsonObject { put("android_origin", origin) }.toString(),
            ),
        )
        val request = buildJsonObject {
            put("session_id", session); put("locale", "zh"); put("question", question)
            put("current_module", "xuanjizi"); put("user_id", account)
            put("active_artifact_ids", JsonArray(artifacts.map { JsonPrimitive(it) }))
            put("intent_schema_version", "2")
            put("persona_hints", viewModel.json.encodeToJsonElement(XuanjiziPersona.serializer(), persona.normalized()))
            // Any mode other than "quick", including an empty string, is sent as "normal".
            put("response_mode", if (responseMode == "quick") "quick" else "normal")
            put("plan_once", planOnce)
            if (pending.clarificationJson != "{}") put(
                "clarification_response",
                viewModel.json.parseToJsonElement(pending.clarificationJson),
            )
        }
        val path = xuanjiziGenerationPath(deepReport)
        // A deep report sends a smaller body keyed on the artifact, with the question as focus.
        // Without an active artifact it throws InvalidData after the draft and both messages are
        // already stored.
        val actualRequest = if (!deepReport) request else buildJsonObject {
            put("artifact_id", activeArtifactId ?: throw ApiException.InvalidData("请选择要深入解读的命盘"))
            put("session_id", session)
            put("focus", question)
            put("locale", "zh")
            put(
                "persona_hints",
                viewModel.json.encodeToJsonElement(XuanjiziPersona.serializer(), persona.normalized()),
            )
        }
        // assistantId and now + 1 identify the placeholder row written above.
        viewModel.consume(path, actualRequest, token, account, session, assistantId, now + 1, artifacts, null, run = runId)
    }
}
