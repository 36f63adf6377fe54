/*
 * Composes parts of the Xuanjizi tab under a Compose rule. Two tests render the whole XuanjiziView
 * for a user signed into standIn. They use a BranoVioViewModel that is already SIGNED_IN, and
 * capture the tab's XuanjiziViewModel from viewModel() so the test can edit its draft and watch
 * the stream. The other tests render Bubble or ModuleWheelPicker alone, with lambdas that record
 * the opened module.
 */
package com.branovio.xuanji.xuanjizi

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.openUntilShown
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.MessageEntity
import com.branovio.xuanji.features.xuanjizi.Bubble
import com.branovio.xuanji.features.xuanjizi.ModuleWheelPicker
import com.branovio.xuanji.features.xuanjizi.XuanjiziView
import com.branovio.xuanji.features.xuanjizi.XuanjiziViewModel
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The tab's sheets and shortcuts: persona preferences, answer options, module wheel, module shortcut, sources, linked charts. */
@RunWith(AppTestRunner::class)
class XuanjiziTabExtrasTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun preferencesEditedInTheActionsSheetAreSavedAndSentWithTheQuickAnswerOption() {
        val email = "persona${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        val owner = "user:${user.id}"
        standIn.tokens["persona-token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("persona-token-${user.id}", owner)
        // Waits until the app view model has read the saved session as SIGNED_IN before the tab is
        // composed.
        val app = BranoVioViewModel(RuntimeEnvironment.getApplication()).also { vm -> awaitMain { vm.ui.value.authenticationStatus == AuthenticationStatus.SIGNED_IN } }
        lateinit var chat: XuanjiziViewModel
        // chat is assigned inside setContent, from the composition's view model owner.
        compose.setContent { chat = viewModel(); XuanjiziView(app, {}, {}) }
        // Waits for the draft to load and any stream to end before touching the sheet.
        awaitMain { chat.ui.value.draft != null && !chat.ui.value.streaming }

        compose.onNodeWithContentDescription("对话选项").performClick()
        compose.onNodeWithText("回应偏好").performClick()
        compose.onNodeWithTag("xuanjizi-persona-custom").performTextInput("多举生活中的例子")
        compose.onNodeWithTag("xuanjizi-persona-save").performClick()
        // The persona text is saved under the owner in AppGraph.preferences, and the wait polls
        // the stored value.
        awaitMain { runBlocking { AppGraph.preferences.xuanjiziPersona(owner).first() }?.contains("多举生活中的例子") == true }

        compose.onNodeWithContentDescription("对话选项").performClick()
        // Flips the first toggle in the options sheet, which the checks below expect to be the
        // quick answer option.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("完成").performClick()
        chat.editDraft("我该如何理财")
        // The click sends the draft set by editDraft just above.
        compose.onNodeWithTag("chat-send-stop").performClick()
        // Waits until the last message quotes the question, which marks the answer.
        awaitMain { !chat.ui.value.streaming && "我该如何理财" in chat.ui.value.messages.lastOrNull()?.content.orEmpty() }
        val answer = chat.ui.value.messages.last().content
        // The answer repeats the saved persona text, so the preference reached the server.
        assertTrue(answer, "（已按你的要求：多举生活中的例子）" in answer)
        assertTrue("a quick answer leaves out the longer parts", "二、" !in answer)
    }

    @Test
    fun theWheelAndAnAnswersSuggestedModuleOpenTheModuleAndSourcesAreListed() {
        val opened = mutableListOf<DivinationModule>()
        // One assistant message whose metadata suggests bazi and lists two evidence items: one
        // used, and one read but not used.
        val message = MessageEntity(
            "m1", "s1", "assistant", "可以先排八字看看。", 2,
            metadataJson = """{"suggested_system":"bazi","cognition_snapshot":{"evidence_items":[{"display_label":"命盘 c1","available":true,"used":true,"read":true},{"display_label":"典籍参考","available":true,"used":false,"read":true}]}}""",
        )
        compose.setContent {
            // Only the third argument is watched: it records each module the bubble opens.
            Bubble(message, "user:1", { opened += it }, true, { _, _ -> }, { _, _ -> }, { _, _ -> }, openArchives = {})
        }
        // The suggested_system button opens BAZI.
        compose.onNodeWithText("补充四柱八字信息").performClick()
        // The count in the sources label is the number of evidence items, 2 here.
        compose.onNodeWithText("查看来源 · 2").performClick()
        compose.onNodeWithText("本轮已采用").assertExists()
        // used marks an item as adopted this turn, while read without used gets the other label.
        compose.onNodeWithText("已读取，未作为依据").assertExists()
        assertEquals(listOf(DivinationModule.BAZI), opened)
    }

    @Test
    fun theModuleWheelStartsTheChosenModuleOnce() {
        val opened = mutableListOf<DivinationModule>()
        // LIUYAO is preset on the wheel, and reduceMotion is on.
        compose.setContent { ModuleWheelPicker({}, { opened += it }, DivinationModule.LIUYAO, reduceMotion = true) }
        compose.onNodeWithTag("clean-instrument-start").performClick()
        // Lets the start click settle before opened is checked.
        compose.waitForIdle()
        assertEquals(listOf(DivinationModule.LIUYAO), opened)
        // The button now reads 正在启盘 and is off, so the module opens once.
        compose.onNodeWithTag("clean-instrument-start").assertIsNotEnabled()
        assertTrue(compose.onAllNodesWithText("正在启盘").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun anAnswersLinkedChartOpensInTheArtifactSheetWithItsBoard() {
        val email = "linked${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        val owner = "user:${user.id}"
        standIn.tokens["linked-token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("linked-token-${user.id}", owner)
        val app = BranoVioViewModel(RuntimeEnvironment.getApplication()).also { vm -> awaitMain { vm.ui.value.authenticationStatus == AuthenticationStatus.SIGNED_IN } }
        // A pending chart with no cloud id yet, whose result JSON holds the four pillars the board
        // shows.
        val chart = ArchiveEntity("linked-${user.id}", owner, "req-${user.id}", null, "bazi", "我的八字", "s", "{}",
            """{"pillars":{"year":"甲子","month":"丙寅","day":"戊辰","hour":"庚申"}}""", createdAt = 1, syncState = "pending")
        runBlocking { AppGraph.database.archives().upsert(chart) }
        lateinit var chat: XuanjiziViewModel
        compose.setContent { chat = viewModel(); XuanjiziView(app, {}, {}) }
        awaitMain { chat.ui.value.draft != null && !chat.ui.value.streaming }

        // Attached as from the archive tab: the tab uploads it and stages its cloud id, and the answer links it.
        app.attachArchive(chart)
        // waitForIdle inside the poll lets the composed tab react to attachArchive, until the
        // draft has a cloud artifact id.
        awaitMain { compose.waitForIdle(); chat.ui.value.draft?.artifactId != null }
        chat.editDraft("我的事业运如何")
        compose.onNodeWithTag("chat-send-stop").performClick()
        // Waits until the answer is whole, marked by its 三、建议 part.
        awaitMain { !chat.ui.value.streaming && "三、建议" in chat.ui.value.messages.lastOrNull()?.content.orEmpty() }
        // The sheet fetches the chart by its cloud id and shows its title and board.
        openUntilShown(
            { compose.onAllNodesWithText("查看盘").onLast().performSemanticsAction(SemanticsActions.OnClick) },
            { compose.onNode(hasContentDescription("关闭") and hasAnyAncestor(hasTestTag("xuanjizi-artifact-sheet"))).performClick() },
        ) { compose.onAllNodesWithTag("bazi-result").fetchSemanticsNodes().isNotEmpty() }
        // openUntilShown above is given three lambdas: one clicks the last 查看盘 through its OnClick
        // semantics action, one closes the sheet by its 关闭 button, and one checks for the
        // bazi-result board. The title is then looked for only inside the sheet, scoped by its
        // ancestor tag.
        compose.onNode(hasText("我的八字") and hasAnyAncestor(hasTestTag("xuanjizi-artifact-sheet"))).assertExists()
    }
}
