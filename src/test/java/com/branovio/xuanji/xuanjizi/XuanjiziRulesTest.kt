/*
 * Feeds hand-written JSON events through XuanjiziStreamState.consume and
 * validateAnswerEventIdentity. It then binds a view model to a user whose Room data names a
 * running job the server does not know. event parses a string with AppGraph.json.
 */
package com.branovio.xuanji.xuanjizi

import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.storage.ConversationEntity
import com.branovio.xuanji.core.storage.GenerationJobEntity
import com.branovio.xuanji.core.storage.MessageEntity
import com.branovio.xuanji.features.xuanjizi.XuanjiziStreamState
import com.branovio.xuanji.features.xuanjizi.XuanjiziViewModel
import com.branovio.xuanji.features.xuanjizi.validateAnswerEventIdentity
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The stream rules the answer rests on, and the resume of a job the server no longer has. */
@RunWith(AppTestRunner::class)
class XuanjiziRulesTest {
    private fun event(text: String) = AppGraph.json.parseToJsonElement(text).jsonObject

    @Test
    fun replayedEventsAreIgnoredAndTheFinalTextPrefersTheInterpretation() {
        // consume returns the next state, so each event's result is assigned back.
        var state = XuanjiziStreamState()
        listOf(
            """{"type":"content","seq":1,"content":"甲"}""",
            """{"type":"content","seq":2,"content":"乙"}""",
            """{"type":"content","seq":2,"content":"乙"}""",
            """{"type":"activity","seq":3}""",
        ).forEach { state = state.consume(event(it)) }
        // The repeated seq 2 is dropped, so 乙 appears only once.
        assertEquals("甲乙", state.text)
        // An activity event with no text sets a fixed progress line.
        assertEquals("正在查阅资料与命盘…", state.activity)
        state = state.consume(event("""{"type":"done","seq":4,"interpretation":"甲乙丙","trace_id":"trace-1","artifact_ids":["c1"]}"""))
        // The interpretation carried by done replaces the text built from the pieces, even where
        // it goes beyond it.
        assertEquals("甲乙丙", state.text)
        assertEquals("done", state.terminalStatus)
        // Other fields of done, such as trace_id, are kept in metadata, and artifact_ids become
        // artifactIds.
        assertEquals("trace-1", (state.metadata["trace_id"] as? kotlinx.serialization.json.JsonPrimitive)?.content)
        assertEquals(listOf("c1"), state.artifactIds)
        // An event of another session or job is refused.
        assertThrows(ApiException.Decoding::class.java) { validateAnswerEventIdentity(event("""{"type":"content","session_id":"other"}"""), null, "mine", null) }
        // A job_id other than the expected J1 is refused too; the check before it refused a
        // foreign session_id with no job expected.
        assertThrows(ApiException.Decoding::class.java) { validateAnswerEventIdentity(event("""{"type":"content","job_id":"J2"}"""), "J1", "mine", null) }
        // An event without any ids passes, because an absent field is not counted as a mismatch.
        validateAnswerEventIdentity(JsonObject(emptyMap()), "J1", "mine", "trace-1")
    }

    @Test
    fun aJobTheServerNoLongerHasIsMarkedFailedAndTheConversationKept() {
        val email = "rules${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        val owner = "user:${user.id}"
        standIn.tokens["rules-token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("rules-token-${user.id}", owner)
        runBlocking {
            // Room holds a conversation, its half answer and a running job that points at that
            // answer, and the server has no such job.
            AppGraph.database.conversations().upsertConversation(ConversationEntity("lost-session", owner, "旧问题", 1))
            AppGraph.database.conversations().upsertMessage(MessageEntity("lost-answer", "lost-session", "assistant", "半截回答", 2))
            AppGraph.database.jobs().upsert(GenerationJobEntity("lost-job", "lost-session", 3, "lost-answer", 2, "running", 3))
        }
        val vm = XuanjiziViewModel(RuntimeEnvironment.getApplication())
        vm.bindOwner(owner, "rules-token-${user.id}")
        // Waits for binding to try the resume, fail and settle with an error.
        awaitMain { vm.ui.value.error != null && !vm.ui.value.streaming }
        assertEquals("原任务已不可恢复，已有对话已保留。你可以继续提问。", vm.ui.value.error)
        assertNull(vm.ui.value.jobId)
        // The job is no longer active in Room, while the half answer stays.
        assertNull(runBlocking { AppGraph.database.jobs().active(owner) })
        assertEquals("半截回答", runBlocking { AppGraph.database.conversations().message("lost-answer", owner) }?.content)
    }
}
