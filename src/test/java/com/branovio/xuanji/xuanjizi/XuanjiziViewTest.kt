package com.branovio.xuanji.xuanjizi

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.features.xuanjizi.XuanjiziView
import com.branovio.xuanji.features.xuanjizi.XuanjiziViewModel
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The 玄机子 tab as BranoVioApp shows it, with the app's view model and the stand-in server. */
@RunWith(AppTestRunner::class)
class XuanjiziViewTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Hands back the view model only after its ui state reports the expected status, so the screen
     * is composed against a settled sign-in state.
     */
    private fun app(status: AuthenticationStatus) = BranoVioViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        awaitMain { vm.ui.value.authenticationStatus == status }
    }

    @Test
    fun aSignedInUserPicksAPromptSendsItAndWatchesTheAnswerArriveThenStopsTheNext() {
        val email = "view${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        standIn.tokens["view-token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("view-token-${user.id}", "user:${user.id}")
        val app = app(AuthenticationStatus.SIGNED_IN)
        lateinit var chat: XuanjiziViewModel
        // Assigned inside composition so the test reads the same instance that viewModel() gives
        // the screen.
        compose.setContent { chat = viewModel(); XuanjiziView(app, {}, {}) }
        awaitMain { chat.ui.value.draft != null && !chat.ui.value.streaming }

        compose.onNodeWithText("请帮我看事业发展与机遇").performClick()
        compose.onNodeWithTag("chat-send-stop").performClick()
        awaitMain { chat.ui.value.messages.any { it.role == "assistant" && it.content.isNotBlank() } }
        // The send button is still there while the answer streams, because it also serves as stop.
        compose.onNodeWithTag("chat-send-stop").assertExists()
        // The test takes "三、建议" in the last message as the sign that the whole answer arrived.
        awaitMain { !chat.ui.value.streaming && "三、建议" in chat.ui.value.messages.last().content }
        assertTrue(chat.ui.value.messages.last().content.startsWith("关于「请帮我看事业发展与机遇」"))

        // The next question is stopped from the same button while it streams.
        compose.onNodeWithTag("xuanjizi-question-input").performClick()
        chat.editDraft("再看看明年的机会")
        compose.onNodeWithTag("chat-send-stop").performClick()
        // A jobId means the second request is under way, so the next click on the same button
        // stops it.
        awaitMain { chat.ui.value.jobId != null }
        compose.onNodeWithTag("chat-send-stop").performClick()
        // Four messages: two questions and two answers, the second of which was cut short.
        awaitMain { !chat.ui.value.streaming && chat.ui.value.messages.size == 4 }
        assertTrue("三、建议" !in chat.ui.value.messages.last().content)
    }

    @Test
    fun signedOutTheTabOffersSignInAndSendingAsksForIt() {
        // With no saved session the app view model settles to SIGNED_OUT.
        AppGraph.tokenStore.delete()
        val app = app(AuthenticationStatus.SIGNED_OUT)
        var asked = 0
        lateinit var chat: XuanjiziViewModel
        compose.setContent { chat = viewModel(); XuanjiziView(app, { asked += 1 }, {}) }
        awaitMain { chat.ui.value.draft != null }
        compose.onNodeWithText("登录后可继续对话，并保存命盘和解读。").assertExists()
        chat.editDraft("没登录也想问")
        compose.onNodeWithTag("chat-send-stop").performClick()
        // The sign-in entry sits inside the scrolling message list, so it is scrolled into view
        // before the click.
        compose.onNodeWithTag("xuanjizi-messages").performScrollToNode(hasTestTag("xuanjizi-sign-in"))
        compose.onNodeWithTag("xuanjizi-sign-in").performClick()
        // One request comes from trying to send while signed out, and one comes from the sign-in
        // button.
        assertEquals(2, asked)
    }
}
