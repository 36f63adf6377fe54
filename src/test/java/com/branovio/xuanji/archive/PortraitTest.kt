/*
 * Exercises the 画像 section of ArchiveView. showPortrait sets the content and switches to the
 * profile section, and each test then acts through tagged and text nodes and checks what the
 * standIn server stored for the user. signIn saves a session before the view model is built so it
 * starts signed in, and WorkManager is rebuilt for each test. The tests cover the sign-in prompt
 * when signed out, natal birth setup producing three natal charts, a questionnaire draft kept
 * across closing, and confirming and correcting the evidence behind a dimension.
 */
package com.branovio.xuanji.archive

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.BranoVioTheme
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.archive.ArchiveView
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import com.branovio.xuanji.stub.storedItems
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The 档案 tab's 画像 section: natal setup, the portrait, evidence and the questionnaire. */
@RunWith(AppTestRunner::class)
class PortraitTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun startWithThisAppsWorkManager() = freshWorkManager()

    private fun signIn(): StandInServer.User {
        val email = "por${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        standIn.tokens["token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("token-${user.id}", "user:${user.id}")
        return user
    }

    private fun viewModel(status: AuthenticationStatus) = BranoVioViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        awaitMain { vm.ui.value.authenticationStatus == status }
    }

    private fun showPortrait(vm: BranoVioViewModel, onAsk: (ArchiveEntity) -> Unit = {}, onAccount: () -> Unit = {}) {
        rule.setContent { BranoVioTheme { ArchiveView(vm, onAsk, onRequestAccount = onAccount) } }
        // The section tab is clicked only after tag() has waited for it to be composed.
        tag("archive-section-profile").performClick()
    }

    private fun tag(value: String): SemanticsNodeInteraction {
        // Both tag and text wait up to 30 seconds and take the first of several matches.
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag(value)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasTestTag(value))[0]
    }

    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(value, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(value, substring))[0]
    }

    private fun listTo(value: String, substring: Boolean = false) {
        // Scrolls the portrait list to the text, for sections below the fold.
        text(value, substring).performScrollTo()
    }

    /** Answers questions [from].. of the shipped ten-item questionnaire (1..7 scale) through its sheet. */
    private fun answer(from: Int, values: List<Int>) {
        // Each answer waits for its question header, so a click never lands on the previous
        // question. For answer(3, eight values) the positions run 3 to 10, and 下一题 is clicked
        // after every one but the tenth.
        values.forEachIndexed { index, value ->
            val position = from + index
            text("第 $position / 10 题", substring = true)
            tag("portrait-answer-$value").performScrollTo().performClick()
            if (position < 10) text("下一题").performScrollTo().performClick()
        }
    }

    @Test
    fun signedOutThePortraitAsksForSignIn() {
        var account = false
        showPortrait(viewModel(AuthenticationStatus.SIGNED_OUT), onAccount = { account = true })
        text("登录后查看本人画像", substring = true)
        text("登录").performClick()
        // The 登录 button calls onRequestAccount, which sets account to true.
        assertTrue(account)
    }

    @Test
    fun natalSetupSavesTheBirthAndThePortraitShowsTheThreeNatalCharts() {
        val user = signIn()
        val owner = "user:${user.id}"
        // The user's own bazi chart, cast and synced, is the candidate the setup offers.
        runBlocking {
            val input = buildJsonObject { put("birth_datetime", "1990-05-01T08:30"); put("timezone", "Asia/Shanghai"); put("gender", "male") }
            val result = buildJsonObject { putJsonObject("pillars") { put("year", "庚午"); put("month", "辛巳"); put("day", "庚辰"); put("hour", "庚辰") }; put("day_master", "庚") }
            // Saved with subject primary_user and then synced, so the setup offers it as the
            // user's own birth.
            AppGraph.repository.saveChart(DivinationModule.BAZI, input, result, owner, ArchiveSubject("primary_user", null, "本人", "self"))
            AppGraph.repository.syncPending(owner)
        }
        var asked: ArchiveEntity? = null
        showPortrait(viewModel(AuthenticationStatus.SIGNED_IN), onAsk = { asked = it })
        // Once loaded, the cast chart stands in the portrait; setup confirms its birth.
        text("八字 · 四柱八字盘")
        tag("portrait-natal-setup").performScrollTo().performClick()
        // Picking the candidate by its birth time fills the setup from that chart.
        text("1990-05-01 08:30", substring = true).performClick()
        text("确认并记录").performClick()
        // The birth is stored, the three natal charts are made from it and the portrait lists them.
        listTo("本命三盘")
        text("八字 · 本命八字盘")
        text("紫微 · 本命紫微盘")
        text("七政 · 本命七政盘")
        // The server user's documents hold a birth_profile whose JSON includes the confirmed birth
        // datetime.
        assertTrue((user.documents as Map<*, *>)["birth_profile"].toString().contains("\"birth_datetime\":\"1990-05-01T08:30\""))
        listTo("五行：", substring = true)
        text("五行：", substring = true)
        tag("portrait-ask-bazi").performClick()
        awaitMain { asked != null }
        // portrait-ask-bazi hands onAsk a bazi chart already synced.
        assertEquals("bazi" to "synced", asked!!.system to asked!!.syncState)
    }

    @Test
    fun questionnaireAnswersSurviveClosingAndSubmittingShowsTheDimensions() {
        signIn()
        showPortrait(viewModel(AuthenticationStatus.SIGNED_IN))
        tag("portrait-questionnaire").performScrollTo().performClick()
        text("开始十项人格量表").performScrollTo().performClick()
        // Questions 1 and 2 are answered 7 and 2 and left as a draft.
        answer(1, listOf(7, 2))
        // Closing keeps the draft: the sheet opens again where it was left.
        text("关闭").performScrollTo().performClick()
        tag("portrait-questionnaire").performClick()
        // Reopening shows 已答 2 题, so both answers were kept.
        text("已答 2 题", substring = true)
        // Questions 3 to 10 finish the scale; no 下一题 follows the tenth, so submitting comes next.
        answer(3, listOf(6, 3, 5, 2, 6, 3, 5, 2))
        text("提交问卷").performScrollTo().performClick()
        // The submitted answers come back as the portrait's dimensions.
        listTo("大五人格")
        // For answers 7,2,6,3,5,2,6,3,5,2 the portrait shows dimension 1 at 100 and dimension 2 at
        // 17.
        text("十项人格量表 · 1 · 100")
        text("十项人格量表 · 2 · 17")
    }

    @Test
    fun evidenceConfirmsAndCorrectsTheItemBehindADimension() {
        val user = signIn()
        runBlocking {
            AppGraph.branoVioApi.postData("/xuanjizi/memory/profile-assessments", buildJsonObject {
                put("instrument_id", "tipi_10"); put("instrument_version", "1"); put("title", "十项人格量表"); put("summary", "十项人格量表标准化自我报告结果")
                // raw_responses maps odd items to 6 and even items to 3, for example "1" to 6, "2"
                // to 3 and "10" to 3; the portrait shows dimension 1 at 83 for them.
                put("raw_responses", buildJsonObject { (1..10).forEach { put("$it", if (it % 2 == 0) 3 else 6) } }); put("subject_scope", "primary_user")
            }, "token-${user.id}")
        }
        showPortrait(viewModel(AuthenticationStatus.SIGNED_IN))
        listTo("十项人格量表 · 1 · 83")
        // The dimension opens its evidence sheet, whose item starts unreviewed.
        tag("portrait-dimension-big_five_traits.1").performClick()
        text("尚待本人核对")
        text("确认符合").performScrollTo().performClick()
        text("依据已更新", substring = true)
        // Confirming sets the single stored item's status to user_confirmed.
        awaitMain { user.storedItems().single()["status"] == "user_confirmed" }
        text("已由本人确认")
        text("纠正").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("我其实更安静一些。")
        text("保存纠正").performScrollTo().performClick()
        // Saving the correction replaces the item's content on the server.
        awaitMain { user.storedItems().single()["content"] == "我其实更安静一些。" }
        // The correction is the owner's review: once saved, the sheet shows the item as confirmed.
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        text("已由本人确认")
        // Neither the pending label nor the confirm button remains.
        rule.onAllNodes(hasText("尚待本人核对")).assertCountEquals(0)
        rule.onAllNodes(hasText("确认符合")).assertCountEquals(0)
    }
}
