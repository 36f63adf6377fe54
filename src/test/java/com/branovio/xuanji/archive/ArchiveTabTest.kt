/*
 * Exercises the 档案 list and detail screens. Each test seeds charts through AppGraph.repository or
 * the database, builds a fresh BranoVioViewModel, waits for the expected sign-in status and sets
 * ArchiveView as the content. It then checks the result on screen, in the local rows and in what
 * the standIn server stored for the user. signIn has to run before viewModel so the saved session
 * makes it start signed in; WorkManager is rebuilt for each test, uploads start only after
 * networkUp, and io runs repository calls off the main thread.
 */
package com.branovio.xuanji.archive

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.espresso.Espresso
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.openUntilShown
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.BranoVioTheme
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.archive.ArchiveView
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import com.branovio.xuanji.stub.storedArtifacts
import com.branovio.xuanji.stub.storedSubjects
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The 档案 tab's jobs, run through ArchiveView on the app's view model against the stand-in. */
@RunWith(AppTestRunner::class)
class ArchiveTabTest {
    /**
     * A bare ComponentActivity hosts ArchiveView directly, without MainActivity's navigation.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Blocks until the new view model has reached the given status, so no test acts on its initial
     * state.
     */
    private fun viewModel(status: AuthenticationStatus) = BranoVioViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        awaitMain { vm.ui.value.authenticationStatus == status }
    }

    private fun signIn(): StandInServer.User {
        // nanoTime gives every call a fresh email, so users from different tests never collide on
        // standIn.
        val email = "arc${System.nanoTime()}@example.com"
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        // The token is registered on the server and saved locally with owner key user:<id>, so a
        // view model built afterwards starts signed in as this user.
        standIn.tokens["token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("token-${user.id}", "user:${user.id}")
        return user
    }

    /** A chart as a cast saves it (the board data the stand-in's engines answer with). */
    private fun cast(module: DivinationModule, owner: String, birth: String = "1990-05-01T08:30"): ArchiveEntity = runBlocking {
        // A BAZI cast yields four pillars and a day master; every other module yields twelve
        // palaces named 宫1 to 宫12 plus a soul star.
        val result = when (module) {
            DivinationModule.BAZI -> buildJsonObject {
                putJsonObject("pillars") { put("year", "庚午"); put("month", "辛巳"); put("day", "庚辰"); put("hour", "庚辰") }
                put("day_master", "庚")
            }
            else -> buildJsonObject {
                put("palaces", kotlinx.serialization.json.JsonArray((1..12).map { buildJsonObject { put("name", "宫$it") } }))
                put("soul", "贪狼")
            }
        }
        // saveChart stores the row under the given owner and returns it; the birth input defaults
        // to 1990-05-01T08:30 in 杭州.
        AppGraph.repository.saveChart(module, buildJsonObject { put("birth_datetime", birth); put("city", "杭州") }, result, owner)
    }

    /**
     * onAsk and onRequestAccount default to doing nothing, and tests pass them only to record a
     * call.
     */
    private fun show(vm: BranoVioViewModel, onAsk: (ArchiveEntity) -> Unit = {}, onAccount: () -> Unit = {}) = rule.setContent {
        BranoVioTheme { ArchiveView(vm, onAsk, onRequestAccount = onAccount) }
    }

    private fun text(value: String): SemanticsNodeInteraction {
        // Waits up to 30 seconds and returns the first match, because a title can appear on the
        // latest card and in the list at once.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(value))[0]
    }

    /**
     * Counts matches at once without waiting; callers wrap it in waitUntil when a count has to
     * change.
     */
    private fun count(value: String) = rule.onAllNodes(hasText(value)).fetchSemanticsNodes().size


    /**
     * Reads one owner's rows straight from the database, not from the screen.
     */
    private fun rows(owner: String) = runBlocking { AppGraph.database.archives().all(owner) }

    /**
     * Runs before each test, so work the app enqueues lands on this test's Application.
     */
    @Before
    fun startWithThisAppsWorkManager() = freshWorkManager()

    /** The phone's network comes up: WorkManager's network constraint hears of it as Android tells it. */
    private fun networkUp() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Waits until some network callback is registered, because notifications sent earlier
        // would reach no listener.
        awaitMain { shadowOf(manager).networkCallbacks.isNotEmpty() }
        // Uses Robolectric's active network when there is one, otherwise a new shadow network with
        // id 1.
        val network = manager.activeNetwork ?: ShadowNetwork.newInstance(1)
        val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN).forEach { shadowOf(caps).addCapability(it) }
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // Each callback first hears the network is available and then gets its capabilities, in
        // that order.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, capabilities) }
    }

    /** Runs a repository call off the main thread while the main looper keeps turning (the view model resumes there). */
    private fun <T> io(block: suspend () -> T): T {
        // Wrapped in a Result so an exception thrown on the worker thread is rethrown here by
        // getOrThrow; null means the call has not finished.
        var result: Result<T>? = null
        kotlin.concurrent.thread { result = runCatching { runBlocking { block() } } }
        // Waits up to 20 seconds while main-thread work the call depends on keeps running.
        awaitMain(20_000) { result != null }
        return result!!.getOrThrow()
    }

    /**
     * Three swipes on the first scrollable node move the list far enough to show rows under the
     * header, or to bring the header back.
     */
    private fun swipe(up: Boolean) = repeat(3) { rule.onAllNodes(hasScrollAction())[0].performTouchInput { if (up) swipeUp() else swipeDown() } }

    @Test
    fun guestListSearchesAndFiltersOnlyItsOwnCharts() {
        cast(DivinationModule.BAZI, "guest:android")
        // A qimen row owned by user:9 goes straight into the database, so the guest list can be
        // shown to leave it out.
        runBlocking { AppGraph.database.archives().upsert(ArchiveEntity("other", "user:9", "other", null, "qimen", "别人的奇门盘", "", "{}", "{}", createdAt = 1)) }
        // The short pause keeps the two casts from sharing a creation time, so the ziwei chart is
        // the newest.
        Thread.sleep(5)
        val ziwei = cast(DivinationModule.ZIWEI, "guest:android")
        // Renamed so its title differs from the bazi card's.
        runBlocking { AppGraph.repository.rename(ziwei, "紫微命卷") }
        show(viewModel(AuthenticationStatus.SIGNED_OUT))
        // The latest card shows the newest chart; signed out, sync asks for sign-in; rows follow.
        text("紫微命卷")
        text("登录后同步云端命卷")
        rule.onNodeWithText("同步").assertIsNotEnabled()
        swipe(up = true)
        text("四柱八字盘")

        // Back to the top, where the search button is.
        swipe(up = false)
        rule.onNodeWithContentDescription("搜索命卷").performClick()
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("紫微")
        swipe(up = true)
        // Searching 紫微 keeps the renamed ziwei chart and drops the bazi one.
        rule.waitUntil(30_000) { count("四柱八字盘") == 0 && count("紫微命卷") > 0 }
        swipe(up = false)
        search.performTextReplacement("无此卷")
        swipe(up = true)
        text("没有找到相关命卷")
        swipe(up = false)
        rule.onNodeWithContentDescription("关闭搜索").performClick()
        swipe(up = true)
        text("四柱八字盘")

        // Another owner's qimen chart is not listed: the 奇门 filter finds none.
        text("奇门").performScrollTo().performClick()
        swipe(up = true)
        text("此分类暂无命卷")
        text("四柱").performScrollTo().performClick()
        swipe(up = true)
        // The 四柱 filter shows exactly one bazi row and no empty-category notice.
        rule.waitUntil(30_000) { count("四柱八字盘") == 1 && count("此分类暂无命卷") == 0 }
        text("全部").performScrollTo().performClick()
        swipe(up = true)
        text("四柱八字盘")
    }

    @Test
    fun detailShowsTheBoardRenamesAsksAndDeletes() {
        val chart = cast(DivinationModule.BAZI, "guest:android")
        var asked: ArchiveEntity? = null
        show(viewModel(AuthenticationStatus.SIGNED_OUT), onAsk = { asked = it })
        // The latest card appears only once the list has loaded the chart.
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag("archive-latest-entry")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("archive-latest-entry").performClick()
        rule.onNodeWithTag("archive-detail")
        text("未指定命主 · 仍可解读")

        rule.onNodeWithContentDescription("重命名").performClick()
        val field = rule.onNode(hasSetTextAction())
        // A blank title is refused: save stays disabled.
        field.performTextReplacement("   ")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        field.performTextReplacement("庚辰日主")
        rule.onNodeWithText("保存").assertIsEnabled().performClick()
        rule.waitUntil(30_000) { rows("guest:android").single().title == "庚辰日主" }
        // While signed out nothing uploads, so after the rename the row stays in local sync state.
        assertEquals("local", rows("guest:android").single().syncState)

        rule.onNodeWithText("发送给玄机子").performClick()
        rule.waitUntil(30_000) { asked != null }
        // onAsk receives the same chart, matched by localId.
        assertEquals(chart.localId, asked?.localId)

        // Asking returns to the list; open again and delete: a chart never uploaded is removed.
        rule.onNodeWithTag("archive-latest-entry").performClick()
        rule.onNodeWithContentDescription("删除档案").performClick()
        rule.onNodeWithText("确认删除").performClick()
        // A chart never uploaded leaves the database as soon as the deletion is confirmed.
        rule.waitUntil(30_000) { rows("guest:android").isEmpty() }
        text("尚无命卷")
    }

    @Test
    fun guestChartsImportedAfterSignInAreSyncedRenamedAndDeletedInTheCloud() {
        val first = cast(DivinationModule.BAZI, "guest:android")
        val second = cast(DivinationModule.ZIWEI, "guest:android")
        val user = signIn()
        val owner = "user:${user.id}"
        val vm = viewModel(AuthenticationStatus.SIGNED_IN)
        // Right after sign-in, both guest charts on the device are offered for import.
        assertEquals(2, vm.ui.value.guestImportCount)
        // 归入: the guest charts move to the user and the sync worker uploads them.
        vm.chooseGuestImport(true)
        // Uploads wait for the network to come up, so nothing reaches the server before this.
        networkUp()
        // Up to 20 seconds for both artifacts to reach the server and both local rows to read
        // synced.
        awaitMain(20_000) { user.storedArtifacts().size == 2 && rows(owner).all { it.syncState == "synced" } }
        assertEquals(0, vm.ui.value.guestImportCount)
        // Each upload carries its chart's clientRequestId, so the server records map back to the
        // two local casts.
        assertEquals(setOf(first.clientRequestId, second.clientRequestId), user.storedArtifacts().map { it["client_request_id"] }.toSet())

        show(vm)
        text("云端已同步 2 卷")
        // The rename and the delete are only recorded locally here, and neither reaches the server
        // before the next sync.
        io {
            AppGraph.repository.rename(rows(owner).first { it.system == "bazi" }, "改名八字")
            AppGraph.repository.delete(rows(owner).first { it.system == "ziwei" })
        }
        // A renamed chart waits for the next sync; 同步 sends the title and the deletion.
        rule.onNodeWithText("同步").assertIsEnabled().performClick()
        // After 同步 the server holds one artifact carrying the new title, and the ziwei one is
        // gone.
        awaitMain(20_000) { user.storedArtifacts().size == 1 && user.storedArtifacts().single()["title"] == "改名八字" }
        // Locally only the renamed bazi row is left.
        awaitMain { rows(owner).size == 1 }
        text("云端已同步 1 卷")
    }

    @Test
    fun keepingGuestChartsLocalAndSignInPagesTheCloudIn() {
        cast(DivinationModule.BAZI, "guest:android")
        val user = signIn()
        // A chart this user saved from another device is in the cloud only.
        val remote = runBlocking {
            // Posted with the user's token before any view model exists, so this chart is on the
            // server only.
            AppGraph.branoVioApi.postData("/divination/artifacts", buildJsonObject {
                put("client_request_id", "other-device"); put("system", "bazi"); put("title", "别处的八字"); put("summary", "")
                put("input", buildJsonObject { put("birth_datetime", "1988-01-01T00:00") })
                put("engine_result", buildJsonObject { putJsonObject("pillars") { put("year", "丁卯") }; put("day_master", "甲") })
            }, "token-${user.id}")
        }
        val vm = viewModel(AuthenticationStatus.SIGNED_IN)
        // Signing in pages the cloud's charts into the device.
        awaitMain { rows("user:${user.id}").size == 1 }
        val pulled = rows("user:${user.id}").single()
        // A string id prints with quotes, so trim removes them; an id abc prints as "abc" and is
        // compared as abc.
        assertEquals(Triple("别处的八字", "synced", remote["id"].toString().trim('"')), Triple(pulled.title, pulled.syncState, pulled.cloudId))
        // 保留本机: the guest chart stays local and nothing of it goes up.
        vm.chooseGuestImport(false)
        awaitMain { vm.ui.value.guestImportCount == 0 }
        assertEquals(1, rows("guest:android").size)
        // Only the other device's chart is on the server, and the guest chart never went up.
        assertEquals(listOf("other-device"), user.storedArtifacts().map { it["client_request_id"] })
    }

    @Test
    fun subjectSheetBindsSelfThenANewPerson() {
        val user = signIn()
        val owner = "user:${user.id}"
        val chart = cast(DivinationModule.BAZI, owner)
        // Uploaded first, so binding a subject updates an artifact the server already holds.
        runBlocking { AppGraph.repository.syncPending(owner) }
        show(viewModel(AuthenticationStatus.SIGNED_IN))
        text("添加命主")
        // Opens the chart's subject control, with Espresso back as the closing action, until the
        // sheet shows its empty-relations notice 还没有关系人.
        openUntilShown({ rule.onAllNodes(hasTestTag("archive-subject-${chart.localId}"))[0].performClick() }, { Espresso.pressBack() }) {
            count("还没有关系人") > 0
        }
        rule.onNodeWithText("本人").performClick()
        // Choosing 本人 sets subject scope primary_user both in the local row and on the server.
        awaitMain { rows(owner).single().subjectScope == "primary_user" }
        assertEquals("primary_user", user.storedArtifacts().single()["subject_scope"])

        rule.onAllNodes(hasTestTag("archive-subject-${chart.localId}"))[0].performClick()
        text("新增关系人").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("阿明")
        // The relation chip and the save button sit in the sheet's scrolling content, hence
        // performScrollTo.
        rule.onNodeWithText("朋友").performScrollTo().performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        awaitMain { rows(owner).single().subjectDisplayName == "阿明" }
        // The new person is stored on the server as a subject and bound to the artifact as
        // secondary_person.
        assertEquals(listOf("阿明"), user.storedSubjects())
        assertEquals("secondary_person" to "阿明", user.storedArtifacts().single().let { it["subject_scope"] to it["subject_display_name"] })
        // The sheet has closed after saving.
        assertNull(rule.onAllNodes(hasTestTag("archive-subject-sheet")).fetchSemanticsNodes().firstOrNull())
    }
}
