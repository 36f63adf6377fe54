package com.branovio.xuanji.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.awaitMain
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.BranoVioTheme
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.account.AccountView
import com.branovio.xuanji.features.account.changePassword
import com.branovio.xuanji.standIn
import com.branovio.xuanji.stub.StandInServer
import com.branovio.xuanji.stub.document
import com.branovio.xuanji.stub.putDocument
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The 账号 tab's jobs, run through AccountView on the app's view model against the stand-in. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w420dp-h2600dp")
class AccountTabTest {
    // Effects resume on the main thread, as under AndroidUiDispatcher in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    private fun newEmail() = "acc${System.nanoTime()}@example.com"

    /**
     * awaitMain idles the main looper until the status the view model reaches matches the expected
     * one, so screens are shown only after the session check has finished.
     */
    private fun viewModel(status: AuthenticationStatus) = BranoVioViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        awaitMain { vm.ui.value.authenticationStatus == status }
    }

    /**
     * Order matters: the user, the token mapping and the stored session (owner key user:<id>) must
     * exist before the view model is built, because the view model reads the session when it is
     * created.
     */
    private fun signedIn(email: String = newEmail()): Pair<BranoVioViewModel, StandInServer.User> {
        val user = StandInServer.User(standIn.nextId(), email, "password1").also { standIn.users[email] = it }
        standIn.tokens["token-${user.id}"] = user
        AppGraph.tokenStore.saveSession("token-${user.id}", "user:${user.id}")
        return viewModel(AuthenticationStatus.SIGNED_IN) to user
    }

    private fun show(vm: BranoVioViewModel, onArchives: () -> Unit = {}) = rule.setContent {
        BranoVioTheme { AccountView(vm, onComplete = {}, openArchivesAfterAuthentication = onArchives) }
    }

    /**
     * By default this waits for an enabled match; enabled = false drops that filter so disabled
     * nodes such as the cooldown button can be found. The returned node is matched by text alone.
     */
    private fun text(value: String, substring: Boolean = false, enabled: Boolean = true): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(if (enabled) hasText(value, substring) and isEnabled() else hasText(value, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNode(hasText(value, substring))
    }

    /**
     * Waits for an enabled node with the tag, so a click is never sent to a control that is still
     * disabled.
     */
    private fun tag(value: String): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(androidx.compose.ui.test.hasTestTag(value) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithTag(value)
    }

    /**
     * Content descriptions are matched without the enabled filter.
     */
    private fun desc(value: String): SemanticsNodeInteraction {
        rule.waitUntil(30_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription(value)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithContentDescription(value)
    }

    // Markdown pages are drawn by a TextView inside the composition.
    private fun androidText(part: String) = rule.waitUntil(30_000) {
        // Walks the view tree depth-first, collecting the text of every TextView under each
        // ViewGroup.
        fun View.texts(): List<CharSequence> = when (this) {
            is TextView -> listOf(text)
            is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
            else -> emptyList()
        }
        // True once any TextView in the activity window contains part.
        rule.activity.window.decorView.texts().any { part in it }
    }

    private fun StandInServer.User.json(key: String) = Json.parseToJsonElement(document(key)!!)

    /**
     * The cast fails the case if the field is missing or is not a primitive.
     */
    private fun JsonObject.str(key: String) = (this[key] as JsonPrimitive).content

    /**
     * Scrolls the first scrollable node, assuming the page's own scroll container comes first.
     */
    private fun scrollTo(value: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(value))

    @Test
    fun guestPageOpensArchivesAndTheLegalPages() {
        var archivesOpened = false
        // The local-archives entry calls the callback synchronously, so the flag can be asserted
        // right after the click.
        show(viewModel(AuthenticationStatus.SIGNED_OUT)) { archivesOpened = true }
        text("本机档案").performClick()
        assertTrue(archivesOpened)
        text("用户协议").performClick()
        // The legal and help pages are Markdown, so their text is read from TextViews rather than
        // semantics.
        androidText("本文件为占位文本")
        desc("返回").performClick()
        text("隐私政策").performClick()
        androidText("正式隐私政策发布前")
        desc("返回").performClick()
        text("帮助与反馈").performClick()
        androidText("排盘和模型解读仅作文化参考")
    }

    @Test
    fun registerWithTheMailedCodeLogInAndRequestAReset() {
        val vm = viewModel(AuthenticationStatus.SIGNED_OUT)
        show(vm)
        val email = newEmail()
        tag("account-open-register").performClick()
        desc("同意协议").performClick()
        // Nothing typed: the form says so and nothing is asked of the service.
        tag("auth-register").performClick()
        // An empty e-mail is rejected before the password is checked.
        text("请输入完整的邮箱地址")
        rule.onNodeWithTag("field-邮箱").performTextInput(email)
        rule.onNodeWithTag("field-密码").performTextInput("short")
        tag("auth-register").performClick()
        text("密码至少 8 位，需包含字母和数字")
        assertFalse(standIn.mailbox.containsKey(email))
        rule.onNodeWithTag("field-密码").performTextReplacement("password1")
        text("发送验证码").performClick()
        text("验证码已发送，请查收邮箱")
        // After a code is sent, the button shows a countdown and stays disabled, hence enabled =
        // false.
        text("秒后重试", substring = true, enabled = false).assertIsNotEnabled()
        // A wrong code is refused by the service; the right one signs in.
        rule.onNodeWithTag("field-邮箱验证码").performTextInput("000000x")
        tag("auth-register").performClick()
        text("请检查填写的内容后重试")
        assertEquals(AuthenticationStatus.SIGNED_OUT, vm.ui.value.authenticationStatus)
        rule.onNodeWithTag("field-邮箱验证码").performTextReplacement(standIn.mailbox.getValue(email))
        tag("auth-register").performClick()
        tag("signed-in-account-screen")
        assertEquals(email, vm.ui.value.user?.email)

        // Sign-out sits below the fold even on the tall test screen, so it is scrolled into view
        // first.
        scrollTo("退出登录")
        text("退出登录").performClick()
        tag("account-open-login").performClick()
        desc("同意协议").performClick()
        rule.onNodeWithTag("field-邮箱").performTextInput(email)
        rule.onNodeWithTag("field-密码").performTextInput("password2")
        tag("auth-login").performClick()
        text("邮箱或密码不正确")
        rule.onNodeWithTag("field-密码").performTextReplacement("password1")
        tag("auth-login").performClick()
        tag("signed-in-account-screen")

        // Signing out through the view model returns to the guest page without going through the
        // menu again.
        vm.signOut()
        tag("account-open-login").performClick()
        text("忘记密码？").performClick()
        desc("同意协议").performClick()
        rule.onNodeWithTag("field-邮箱").performTextInput(email)
        tag("auth-reset").performClick()
        text("如果该邮箱已注册，将会收到重置链接。")
        assertTrue(standIn.mailbox.getValue(email).startsWith("moxuan://login?reset_token="))
    }

    @Test
    fun homeShowsIdentityAndArchivesEditsIdentityAndSignsOut() {
        val (vm, user) = signedIn()
        user.putDocument("identity", """{"display_name":"青衫客","avatar_id":"ink"}""")
        // Two archives are seeded for the user's owner key in sync states local and pending, so
        // the page should count 2 with 0 synced and 2 kept on the device.
        runBlocking {
            listOf("local", "pending").forEachIndexed { i, state ->
                AppGraph.database.archives().upsert(ArchiveEntity("a$i-${user.id}", "user:${user.id}", "r$i-${user.id}", system = "bazi", title = "八字盘", summary = "", inputJson = "{}", resultJson = "{}", createdAt = i.toLong(), syncState = state))
            }
        }
        show(vm)
        text("青衫客")
        text("2 份")
        text("已同步 0 份 · 2 份保留在本机")
        tag("account-edit-name").performClick()
        tag("account-identity-screen")
        // The padded name is trimmed before saving, as the stored display_name checked below
        // shows.
        rule.onNodeWithTag("field-昵称").performTextReplacement("  墨客  ")
        rule.onNodeWithTag("avatar-bamboo").performClick()
        tag("save-identity").performClick()
        text("头像与昵称已保存")
        assertEquals("墨客", user.json("identity").jsonObject.str("display_name"))
        assertEquals("bamboo", user.json("identity").jsonObject.str("avatar_id"))
        desc("返回").performClick()
        text("墨客")
        scrollTo("退出登录")
        text("退出登录").performClick()
        tag("guest-account-screen")
        assertEquals(null, AppGraph.tokenStore.load())
    }

    @Test
    fun birthProfileLoadsAndSaves() {
        val (vm, user) = signedIn()
        // The stored time has seconds; after a save the document holds "08:30", so the form keeps
        // only hours and minutes.
        user.putDocument("birth_profile", """{"birth_date":"1990-05-01","birth_time":"08:30:00","gender":"male","birth_place":"杭州","timezone":"Asia/Shanghai"}""")
        show(vm)
        text("本人资料").performClick()
        text("1990-05-01 08:30")
        text("杭州", substring = true)
        text("女").performClick()
        tag("save-personal-profile").performClick()
        text("资料已保存")
        val saved = user.json("birth_profile").jsonObject
        assertEquals("female", saved.str("gender"))
        assertEquals("08:30", saved.str("birth_time"))
    }

    @Test
    fun rechargeCreatesAnUnpaidOrderAndResumesItsCheckout() {
        val (vm, user) = signedIn()
        show(vm)
        text("玄墨充值").performClick()
        tag("create-recharge").performClick()
        text("订单已创建，请完成支付后查询到账。勿重复创建订单。")
        text("前往安全收款页")
        text("查询到账").performClick()
        text("待支付")
        // Continuing payment restores the existing order instead of creating another, so exactly
        // one order is stored.
        text("继续支付").performClick()
        text("原订单已恢复，请点击上方“前往安全收款页”")
        val orders = user.json("recharge_orders").jsonArray
        assertEquals(1, orders.size)
        assertEquals("unpaid", orders[0].jsonObject.str("status"))
        assertEquals("0", runBlocking { vm.billingAccount() }!!.str("balance"))
    }

    @Test
    fun securityExportsChangesPasswordAndDeletesTheAccount() {
        val (vm, user) = signedIn()
        show(vm)
        text("隐私与安全").performClick()
        text(user.email)
        // Export: the picked file receives what the service holds for the user.
        val file = Uri.parse("content://test/moxuan-data.json")
        val written = ByteArrayOutputStream()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(file, written)
        scrollTo("导出个人数据 ZIP...")
        text("导出个人数据 ZIP...").performClick()
        rule.waitForIdle()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        text("数据已保存到所选文件")
        assertTrue(written.toString(Charsets.UTF_8).contains(user.email))

        // Deleting needs the account's e-mail typed in; another address leaves the button off.
        scrollTo("永久删除云端账号")
        rule.onNodeWithTag("field-输入当前邮箱确认").performTextInput("other@example.com")
        rule.onNodeWithText("永久删除云端账号").assertIsNotEnabled()
        // The uppercased address is accepted, so the confirmation match ignores case.
        rule.onNodeWithTag("field-输入当前邮箱确认").performTextReplacement(user.email.uppercase())
        rule.onNodeWithText("永久删除云端账号").performClick()
        text("永久注销").performClick()
        tag("guest-account-screen")
        assertFalse(standIn.users.containsKey(user.email))
        assertEquals(0, runBlocking { AppGraph.database.archives().all("user:${user.id}") }.size)
    }

    @Test
    fun changingThePasswordSignsOutAndAWrongOldPasswordSaysSo() {
        val (vm, user) = signedIn()
        show(vm)
        text("隐私与安全").performClick()
        // A wrong current password is refused by the service, and the stored password stays
        // password1.
        tag("field-当前密码").performTextInput("password9")
        rule.onNodeWithTag("field-新密码").performTextInput("password2")
        text("更新密码").performClick()
        text("请检查填写的内容后重试")
        assertEquals("password1", user.password)
        rule.onNodeWithTag("field-当前密码").performTextReplacement("password1")
        text("更新密码").performClick()
        tag("guest-account-screen")
        assertEquals("password2", user.password)
        // After a successful change the user is signed out and the view model carries the notice
        // for the login page.
        assertEquals("密码已更新，请使用新密码重新登录", vm.ui.value.notice)
    }

    @Test
    fun theSharedPasswordStepReportsAWrongOldPassword() {
        val message = mutableStateOf<String?>(null)
        // Calls the shared password step directly with plain state holders; the refusal is written
        // into message.
        runBlocking { changePassword(signedIn().first, mutableStateOf("password9"), mutableStateOf("password2"), message) }
        assertEquals("请检查填写的内容后重试", message.value)
    }

    @Test
    fun feedbackIsSubmittedAndListed() {
        val (vm, user) = signedIn()
        show(vm)
        scrollTo("帮助与反馈")
        text("帮助与反馈").performClick()
        text("还没有留言")
        // The padded message is trimmed before it is sent and listed.
        rule.onNodeWithTag("field-留言").performTextInput("  排盘很好用  ")
        tag("submit-feedback").performClick()
        text("留言已提交，可在下方查看处理情况")
        text("排盘很好用")
        assertEquals("排盘很好用", user.json("feedback").jsonArray.single().jsonObject.str("message"))
    }

    @Test
    fun aSecondCodeRequestWaitsOutTheServiceRetryAfter() {
        val email = newEmail()
        runBlocking {
            assertEquals("验证码已发送，请查收邮箱", viewModel(AuthenticationStatus.SIGNED_OUT).sendRegistrationCode(email))
            // Another app start knows no cooldown; the service answers 429 with Retry-After.
            val again = viewModel(AuthenticationStatus.SIGNED_OUT)
            assertEquals(null, again.sendRegistrationCode(email))
            val state = again.emailRequests.state.value
            // The cooldown is taken from Retry-After and must fall between 1 and 60 seconds.
            assertTrue(state.remaining(email, reset = false) in 1..60)
            // While that cooldown lasts, a further request returns null and sets an error instead
            // of sending another code.
            assertEquals(null, again.sendRegistrationCode(email))
            assertTrue(again.emailRequests.state.value.error!!.startsWith("请在"))
        }
    }
}
