/*
 * Each test signs a new user into standIn and AppGraph.tokenStore. chat() builds a
 * XuanjiziViewModel bound to that user, and the ask and answer extensions send as the tab does and
 * read the last assistant message from Room. The tests cover restoring a draft left while sending,
 * streaming and storing an answer, stopping before the job id is known, resuming in a new view
 * model, and the history list's new, open and delete.
 */
package com.branovio.xuanji.xuanjizi

import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.storage.ChatDraftEntity
import com.branovio.xuanji.features.xuanjizi.XuanjiziViewModel
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The chat's jobs through its view model, as the tab drives it, against the stand-in server. */
@RunWith(AppTestRunner::class)
class XuanjiziChatTest {
    private lateinit var owner: String
    private lateinit var token: String

    @Before
    fun signIn() {
        val email = "chat${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        token = "chat-token-${user.id}"
        standIn.tokens[token] = user
        owner = "user:${user.id}"
        AppGraph.tokenStore.saveSession(token, owner)
    }

    private fun chat() = XuanjiziViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        vm.bindOwner(owner, token)
        // bindOwner restores the draft and may resume an answer, so tests begin only once a draft
        // is loaded and nothing streams.
        awaitMain { vm.ui.value.draft != null && !vm.ui.value.streaming }
    }

    private fun XuanjiziViewModel.ask(question: String): Boolean {
        editDraft(question)
        // Returns whether send accepted the question; the draft is edited first so that it matches
        // what is sent.
        return send(question, token, null)
    }

    // Read from Room: the screen's list follows it a moment later.
    private fun XuanjiziViewModel.answer() = runBlocking { AppGraph.database.conversations().messages(ui.value.sessionId, owner).first() }.last { it.role == "assistant" }

    @Test
    fun openingTheTabRestoresAnUnconfirmedDraftAndLoadsTheHistory() {
        // One earlier conversation on the server, and a draft the app left while sending.
        val earlier = chat().apply { ask("第一次来问事业"); awaitMain { !ui.value.streaming } }
        // Removing the local conversation and draft leaves the server as the only source of that
        // history.
        runBlocking {
            AppGraph.database.conversations().deleteConversation(earlier.ui.value.sessionId)
            AppGraph.database.drafts().delete(owner)
            // An older draft in another session: the one saved last is restored.
            AppGraph.database.drafts().save(ChatDraftEntity(owner, "a-older-session", "旧会话里的问题"))
            // Saved after the older draft and marked sending, so this is the draft that gets
            // restored.
            AppGraph.database.drafts().save(ChatDraftEntity(owner, "draft-session", "还没发出去的问题", status = "sending"))
        }

        val vm = chat()
        awaitMain { vm.ui.value.histories.any { it.title == "第一次来问事业" } }
        // A draft restored while marked sending comes back as uncertain.
        assertEquals("uncertain", vm.ui.value.draft?.status)
        assertEquals("还没发出去的问题", vm.ui.value.draft?.question)
    }

    @Test
    fun askingStreamsTheAnswerIntoRoomAndRecordsTheJob() {
        val vm = chat()
        // A whitespace-only question is refused, and send returns false.
        assertFalse("a blank question is refused", vm.ask("   "))
        assertTrue(vm.ask("今年换工作合适吗"))
        awaitMain { vm.ui.value.messages.any { it.role == "assistant" && it.content.isNotBlank() } }
        // A first non-blank piece is shown while the stream is still running, so the answer
        // arrives in parts.
        assertTrue("streaming while pieces arrive", vm.ui.value.streaming)
        awaitMain { !vm.ui.value.streaming }
        val answer = vm.answer().content
        // A full answer opens by quoting the question and contains its 三、建议 part.
        assertTrue(answer, answer.startsWith("关于「今年换工作合适吗」") && "三、建议" in answer)
        assertEquals(null, vm.ui.value.error)
        // A finished answer leaves nothing to resume.
        assertFalse(vm.ui.value.canResume)
        // Kept in Room, and the next question is accepted.
        val stored = runBlocking { AppGraph.database.conversations().message(vm.answer().id, owner) }
        assertEquals(answer, stored?.content)
        assertTrue(vm.ask("那明年呢"))
        awaitMain { !vm.ui.value.streaming }
    }

    @Test
    fun stopPressedBeforeTheJobIdArrivesStillCancelsTheAnswer() {
        val vm = chat()
        assertTrue(vm.ask("请详细分析我的婚姻感情"))
        // send returns before the server's job id is known, so the cancel below must work without
        // one.
        assertEquals(null, vm.ui.value.jobId)
        vm.cancel(token)
        awaitMain { !vm.ui.value.streaming }
        val answer = vm.answer().content
        // The last part is missing, so the stream stopped early.
        assertFalse(answer, "三、建议" in answer)
        assertFalse(vm.ui.value.canResume)
        assertEquals(null, vm.ui.value.jobId)
        assertTrue(vm.ask("换个问题"))
        awaitMain { !vm.ui.value.streaming }
    }

    @Test
    fun anInterruptedAnswerIsResumedAfterARestartWithoutRepeatingText() {
        val first = chat()
        assertTrue(first.ask("网络中断时我的问题会怎样"))
        awaitMain { !first.ui.value.streaming }
        // For this question the stream ends before the last part, and canResume stays true.
        assertTrue(first.ui.value.canResume)
        val partial = first.answer().content
        assertFalse(partial, "三、建议" in partial)

        // The app is opened again: binding resumes the job (paused on the server) from its last seq.
        val again = XuanjiziViewModel(RuntimeEnvironment.getApplication())
        again.bindOwner(owner, token)
        awaitMain { again.ui.value.messages.any { "三、建议" in it.content } && !again.ui.value.streaming }
        val answer = again.answer().content
        // The resumed text extends the partial one, and the question quote appears only once, so
        // no text was sent twice.
        assertTrue(answer.startsWith(partial))
        assertEquals(answer, 1, Regex("关于「").findAll(answer).count())
        assertFalse(again.ui.value.canResume)
    }

    @Test
    fun historyNewOpenAndDelete() {
        val vm = chat()
        vm.ask("第一页的问题"); awaitMain { !vm.ui.value.streaming }
        val firstPage = vm.ui.value.sessionId
        vm.editDraft("写了一半")
        vm.newConversation()
        // A half-written draft blocks the new conversation: the session stays the same and an
        // error is set.
        assertEquals(firstPage, vm.ui.value.sessionId)
        assertNotNull(vm.ui.value.error)
        vm.editDraft("")
        vm.newConversation()
        // Once the draft is emptied, a new session id is given.
        assertTrue(firstPage != vm.ui.value.sessionId)

        // Opening the first page takes its turns from the server in place of the local ones.
        vm.openConversation(firstPage, token)
        // Ids starting with turn- mark the server's turns, which replace the local ones.
        awaitMain { vm.ui.value.sessionId == firstPage && vm.ui.value.messages.size == 2 && vm.ui.value.messages.all { it.id.startsWith("turn-") } }
        assertEquals(listOf("user", "assistant"), vm.ui.value.messages.map { it.role })
        assertTrue(vm.ui.value.messages[1].content.startsWith("关于「第一页的问题」"))

        vm.deleteConversation(firstPage, token)
        // Deleting the open conversation moves off it and drops it from the list, and a refresh
        // from the server must not bring it back.
        awaitMain { vm.ui.value.sessionId != firstPage && vm.ui.value.histories.none { it.sessionId == firstPage } }
        vm.refreshHistories(token)
        awaitMain { vm.ui.value.histories.none { it.sessionId == firstPage } }
    }
}
