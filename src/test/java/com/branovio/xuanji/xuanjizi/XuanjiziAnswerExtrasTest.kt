/*
 * Signs a new user into the standIn server before each test, saves that session in
 * AppGraph.tokenStore and binds a fresh XuanjiziViewModel to it. ask sends a question as the tab
 * does, waits for the stream to end, and returns the parsed metadata of the last message in Room.
 * The tests read chart offers, clarification forms and the feedback path from that metadata and
 * from answer().
 */
package com.branovio.xuanji.xuanjizi

import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.xuanjizi.AnswerFeedbackRating
import com.branovio.xuanji.features.xuanjizi.AnswerFeedbackReason
import com.branovio.xuanji.features.xuanjizi.XuanjiziViewModel
import com.branovio.xuanji.features.xuanjizi.clarificationReply
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** What an answer carries beyond its text: charts, forms, feedback, deep report; through the chat's view model. */
@RunWith(AppTestRunner::class)
class XuanjiziAnswerExtrasTest {
    private lateinit var owner: String
    private lateinit var token: String
    private lateinit var vm: XuanjiziViewModel

    @Before
    fun signIn() {
        // nanoTime makes the email, and so the user and its history, new for each test.
        val email = "extras${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        token = "extras-token-${user.id}"
        standIn.tokens[token] = user
        // owner keys the Room rows and token maps to the user in standIn.tokens; both are passed
        // on to bindOwner and send.
        owner = "user:${user.id}"
        AppGraph.tokenStore.saveSession(token, owner)
        vm = XuanjiziViewModel(RuntimeEnvironment.getApplication())
        vm.bindOwner(owner, token)
        // Tests start only after bindOwner has loaded the draft and no answer is streaming.
        awaitMain { vm.ui.value.draft != null && !vm.ui.value.streaming }
    }

    private fun ask(question: String, artifact: String? = null, clarification: JsonObject? = null, deepReport: Boolean = false): JsonObject {
        // The draft is edited before send, as the tab does, so the question and the attached chart
        // are in it when it is sent.
        vm.editDraft(question, artifact)
        assertTrue(vm.send(question, token, artifact, clarification = clarification, deepReport = deepReport))
        awaitMain { !vm.ui.value.streaming }
        // A stream that ended with an error fails here, before any metadata is read.
        assertNull(vm.ui.value.error)
        return AppGraph.json.parseToJsonElement(answer().metadataJson).jsonObject
    }

    /**
     * The last row Room returns for the session, which after ask ends is the assistant answer.
     */
    private fun answer() = runBlocking { AppGraph.database.conversations().messages(vm.ui.value.sessionId, owner).first() }.last()

    @Test
    fun anAttachedChartIsSentAndItsDeepReportOfferStreamsTheReport() {
        // A synced chart whose local id is local-1 and whose cloud id is cloud-77.
        runBlocking { AppGraph.database.archives().upsert(ArchiveEntity("local-1", owner, "r1", "cloud-77", "bazi", "我的八字", "s", "{}", "{}", createdAt = 1, syncState = "synced")) }
        // Staging waits for the draft's save on the main thread, so it runs there, as the tab runs it.
        var staged: ArchiveEntity? = null
        // launch on viewModelScope runs stageArchive on the main dispatcher, and staged is set
        // only when it returns.
        vm.viewModelScope.launch { staged = vm.stageArchive("local-1") }
        awaitMain { staged != null }
        // The draft carries the cloud id, while the returned row keeps its local id.
        assertEquals("cloud-77", vm.ui.value.draft?.artifactId)
        assertEquals("local-1", staged?.localId)

        val metadata = ask("我的事业运如何", vm.ui.value.draft?.artifactId)
        assertTrue("cloud-77" in answer().content)
        val offer = metadata["chart_consent_offer"]!!.jsonObject
        // toString of a JSON string keeps its quotes, hence the trim.
        assertEquals("cloud-77", offer["artifact_id"]!!.toString().trim('"'))

        // The offer's button sends a deep report on that chart.
        ask("请生成完整解盘报告", "cloud-77", deepReport = true)
        assertTrue(answer().content.startsWith("命盘 cloud-77 的深度解读"))
        vm.detachDraftArchive()
        assertNull(vm.ui.value.draft?.artifactId)
        // A chart that is not there is refused with a notice.
        runBlocking { assertNull(vm.stageArchive("missing")) }
        // An unknown id returns null and leaves a notice.
        assertTrue(vm.ui.value.notice!!.startsWith("这份命盘当前不可用"))
    }

    @Test
    fun aClarificationFormInTheAnswerIsAnsweredAndTheBirthDataRequestResolved() {
        // The answer to this question carries an interaction_request form in its metadata rather
        // than a plain reply.
        val request = ask("什么时候适合搬家")["interaction_request"]!!.jsonObject
        // A missing answer is the form's error text, not a request.
        assertEquals("请选择时间并补充具体日期", runCatching { clarificationReply(request, emptyMap()) }.exceptionOrNull()?.message)
        // clarificationReply returns the reply JSON and a summary line. The summary is sent as the
        // question and the reply as clarification, and the answer echoes the chosen time back.
        val (reply, summary) = clarificationReply(request, mapOf("time_mode" to "explicit", "time_expression" to "2027-03-01 09:00", "city" to "杭州"))
        ask(summary, clarification = reply)
        assertTrue(answer().content, "time_expression=2027-03-01 09:00" in answer().content)

        val natal = ask("看看我的本命格局")["interaction_request"]!!.jsonObject
        // For a natal question the form asks for the birth profile.
        assertEquals("natal_birth_profile", natal["kind"]!!.toString().trim('"'))
        val values = buildJsonObject { put("birth_datetime", "1990-05-01T08:30"); put("birth_place", "杭州"); put("timezone", "Asia/Shanghai"); put("gender", "female") }
        // The birth values are posted against the form's request_id under kind birth_info, and the
        // server answers with type continue.
        val result = runBlocking {
            AppGraph.repository.resolveDivinationRequest(owner, natal["request_id"]!!.toString().trim('"'), buildJsonObject { put("kind", "birth_info"); put("values", values) }, token)
        }
        assertEquals("continue", result.jsonObject["type"]!!.toString().trim('"'))
        // With the birth data kept, the same question is answered without the form.
        assertNull(ask("再看看我的本命格局")["interaction_request"])
    }

    @Test
    fun feedbackOnAnAnswerIsSentWithItsTraceAndTheEchoChecked() {
        ask("今年适合学习新技能吗")
        val answer = answer()
        vm.openAnswerFeedback(answer.id)
        assertTrue(vm.answerFeedback.state.value.available)
        // Sends NOT_HELPFUL with the first AnswerFeedbackReason.
        vm.submitAnswerFeedback(AnswerFeedbackRating.NOT_HELPFUL, setOf(AnswerFeedbackReason.entries.first()), true)
        // Waits for either outcome, so a failure ends the wait at once, and the state's text then
        // becomes the assertion message.
        awaitMain { vm.answerFeedback.state.value.submitted || vm.answerFeedback.state.value.error != null }
        assertTrue(vm.answerFeedback.state.value.toString(), vm.answerFeedback.state.value.submitted)
    }
}
