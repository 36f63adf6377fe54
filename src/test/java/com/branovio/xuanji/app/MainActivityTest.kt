/*
 * Drives MainActivity end to end on a 360×640 dp screen. Each test first waits for the activity's
 * BranoVioViewModel to report SIGNED_OUT, then works the screen through compose semantics and
 * checks results in the same view model, in AppGraph.database and on the standIn server. tab() and
 * awaitTag() find the bar's tabs and wait for tagged nodes, and screen() writes what the window
 * shows to a PNG named after the step. The tests cover each tab keeping its state across the bar,
 * the app-wide error dialog, the guest-import prompt after sign-in, and a guest chart carried
 * through sign-in into a question.
 */
package com.branovio.xuanji.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.MainActivity
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as it starts: MainActivity, the root navigation, the deep link and the app-wide dialogs. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Tabs are matched as selectable nodes with the title, so assertIsSelected checks the bar's
     * own selection state and not some other text with the same title.
     */
    private fun tab(title: String): SemanticsNodeInteraction = rule.onNode(isSelectable() and hasText(title))

    /**
     * Passing true searches the unmerged tree, so a tag on a child inside a merged node still
     * counts; the wait lasts up to 30 seconds.
     */
    private fun awaitTag(tag: String) = rule.waitUntil(30_000) { rule.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Looked up afresh on each read through the activity's ViewModelProvider, so it resolves to
     * the activity-scoped instance.
     */
    private val vm get() = ViewModelProvider(rule.activity)[BranoVioViewModel::class.java]

    /** Draws the window as a person would see it, to target/screens/NAME.png. */
    private fun screen(name: String) {
        // Moves the compose clock a second ahead first, so running animations settle before the
        // capture.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's pixel size, and NATIVE graphics mode is what lets
        // drawing fill it with real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The screenshot.dir system property, when set, replaces target/screens, and mkdirs
        // creates the folder on first use.
        val out = File(System.getProperty("screenshot.dir", "target/screens"), "$name.png")
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun startShowsTheChatTabAndEachTabKeepsItsStateAcrossTheBar() {
        // Start-up work counts as done once the view model settles on SIGNED_OUT; acting earlier
        // would race the screen's first state.
        rule.waitUntil(30_000) { vm.ui.value.authenticationStatus == AuthenticationStatus.SIGNED_OUT }
        rule.onNodeWithTag("root-tab-bar").assertExists()
        tab("玄机子").assertIsSelected()
        screen("1-xuanjizi")

        tab("藏经阁").performClick()
        // The library's categories appear asynchronously, so the test waits for the 中医 category
        // before clicking it.
        awaitTag("sutra-category-中医")
        rule.onNodeWithTag("sutra-category-中医").performClick()
        screen("3-library")
        tab("档案").performClick()
        screen("4-archive")
        tab("账号").performClick()
        screen("5-account")
        tab("藏经阁").performClick()
        // suwen showing again after visiting the other tabs proves the library kept its chosen 中医
        // category.
        awaitTag("sutra-book-suwen")

        // A module opened from the hall shows its form above the tab bar; a tab chosen there goes back to the root.
        tab("占算").performClick()
        // Lets the hall's entry motion finish before its title is checked.
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("hall-title").assertExists()
        screen("2-divination")
        // module-bazi may sit below the fold, so the hall list is scrolled to it before the click.
        rule.onNodeWithTag("modules-hall").performScrollToNode(hasTestTag("module-bazi"))
        rule.onNodeWithTag("module-bazi").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("hall-title").assertDoesNotExist()
        rule.onNodeWithTag("root-tab-bar").assertExists()
        screen("2b-module-form")
        tab("藏经阁").performClick()
        // The bar still switches tabs from a module form, and 藏经阁 comes back with its earlier
        // content.
        awaitTag("sutra-book-suwen")
        tab("藏经阁").assertIsSelected()
    }

    @Test
    fun signInWithGuestChartsAsksToImportThemAndErrorsShowOutsideTheAccountTab() {
        rule.waitUntil(30_000) { vm.ui.value.authenticationStatus == AuthenticationStatus.SIGNED_OUT }
        runBlocking {
            // A local row g1 owned by guest:android exists before sign-in, so the later successful
            // login has one guest chart to offer.
            AppGraph.database.archives().upsert(
                ArchiveEntity("g1", "guest:android", "r-g1", null, "bazi", "游客盘", "s", "{}", "{}", createdAt = 1),
            )
        }
        // login returns false for a wrong password, and its error shows in a dialog even though no
        // account tab is open.
        runBlocking { assertTrue(!vm.login("nobody@example.com", "wrong")) }
        rule.onNodeWithText("邮箱或密码不正确").assertExists()
        // onNode demands exactly one match, so the dialog's single clickable node is the one that
        // dismisses it.
        rule.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("邮箱或密码不正确").assertDoesNotExist()

        // getOrPut reuses the user when the same email is already registered on standIn.
        val user = standIn.users.getOrPut("guest-import@example.com") { StandInServer.User(standIn.nextId(), "guest-import@example.com", "password1") }
        runBlocking { assertTrue(vm.login(user.email, "password1")) }
        rule.onNodeWithText("本机有 1 份游客档案", substring = true).assertExists()
        screen("7-guest-import")
        // The confirming button, the right one of the dialog's two, imports them.
        val buttons = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))
        // Picks the button with the largest right edge; with right edges of, say, 300 and 620 px,
        // index 1 is chosen.
        val confirm = buttons.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.right }.index
        buttons[confirm].performClick()
        rule.waitUntil(30_000) { vm.ui.value.guestImportCount == 0 }
        // The import rewrites the row's owner key from guest:android to user:<id> of the signed-in
        // account.
        assertEquals("user:${user.id}", runBlocking { AppGraph.database.archives().get("g1") }?.ownerKey)
        rule.onNodeWithText("本机有 1 份游客档案", substring = true).assertDoesNotExist()
    }

    @Test
    fun aGuestChartSentToXuanjiziIsStagedAfterSignInAndImportAndTheQuestionCarriesItsCloudId() {
        rule.waitUntil(30_000) { vm.ui.value.authenticationStatus == AuthenticationStatus.SIGNED_OUT }
        // The chart carries a birth year input and a day pillar result, so it has board data to
        // show in the chat.
        val chart = ArchiveEntity("g2", "guest:android", "r-g2", null, "bazi", "游客八字", "s", "{\"year\":1990}", "{\"day\":\"甲子\"}", createdAt = 1)
        runBlocking { AppGraph.database.archives().upsert(chart) }
        // 发送给玄机子 on a cast's result attaches its chart; signed out, 玄机子 sends the guest to sign in.
        rule.runOnUiThread { vm.attachArchive(chart) }
        awaitTag("auth-login")
        val user = standIn.users.getOrPut("guest-chart@example.com") { StandInServer.User(standIn.nextId(), "guest-chart@example.com", "password1") }
        // The terms toggle has to be on before the login button acts.
        rule.onNodeWithContentDescription("同意协议").performClick()
        rule.onNodeWithTag("field-邮箱").performTextInput(user.email)
        rule.onNodeWithTag("field-密码").performTextInput("password1")
        rule.onNodeWithTag("auth-login").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("本机有 1 份游客档案", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Only clickable nodes inside the dialog that holds the import text are taken; the
        // rightmost of them confirms.
        val importDialog = hasAnyAncestor(isDialog() and hasAnyDescendant(hasText("本机有 1 份游客档案", substring = true)))
        val buttons = rule.onAllNodes(hasClickAction() and importDialog)
        buttons[buttons.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.right }.index].performClick()
        rule.waitUntil(30_000) { vm.ui.value.guestImportCount == 0 }

        // The imported chart is synced and staged on the question, which is sent with its cloud id.
        val owner = "user:${user.id}"
        // Steps the compose clock one frame on each poll, so the UI keeps recomposing while the
        // import, the sync and the staging finish; the wait ends when the owner's draft points at
        // g2.
        awaitMain { rule.mainClock.advanceTimeByFrame(); runBlocking { AppGraph.database.drafts().get(owner) }?.localArchiveId == "g2" }
        val cloudId = runBlocking { AppGraph.database.archives().get("g2") }?.cloudId
        // The draft's artifactId must equal the cloud id that sync gave g2, showing the chart was
        // uploaded before the question is sent.
        assertEquals(cloudId, runBlocking { AppGraph.database.drafts().get(owner) }?.artifactId)
        rule.onNodeWithTag("xuanjizi-messages").performScrollToNode(hasText("游客八字"))
        rule.onNodeWithTag("xuanjizi-question-input").performTextInput("我的事业运如何")
        // Waits until the send button is enabled after typing, so the click never lands on a
        // disabled button.
        awaitMain { rule.mainClock.advanceTimeByFrame(); rule.onAllNodes(hasTestTag("chat-send-stop") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("chat-send-stop").performClick()
        // Passes once any assistant message in any of the owner's conversations quotes the chart's
        // cloud id, showing the question went out with the attached chart.
        awaitMain {
            rule.mainClock.advanceTimeByFrame()
            runBlocking { AppGraph.database.conversations().observe(owner).first().flatMap { AppGraph.database.conversations().messages(it.sessionId, owner).first() } }
                .any { it.role == "assistant" && "结合所附命盘 $cloudId，" in it.content }
        }
    }
}
