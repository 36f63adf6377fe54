/*
 * Composable list items for an account screen that show the loaded account details with a retry,
 * offer a password change or a password-setup email, and start data export or account deletion.
 * The caller owns the MutableState holders for details, the loading flag and the status message,
 * and passes them in. The info item fills details. The password item reads has_password from those
 * same details to choose its form. Coroutine work runs in the caller's scope, and each failure
 * becomes user text through safeMessage.
 */
package com.branovio.xuanji.features.account

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.accountInfoItem(
    scope: CoroutineScope,
    vm: BranoVioViewModel,
    details: MutableState<JsonObject?>,
    detailsLoading: MutableState<Boolean>
) {
    AccountSectionTitle("账号资料", Modifier.padding(top = 24.dp))
    if (details.value == null) {
        Text(
            if (detailsLoading.value) "正在读取账号资料…" else "账号信息尚未载入，请检查网络后重试。",
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
            modifier = Modifier.padding(vertical = 16.dp)
        )
        // runCatching swallows any failure, so the loading flag is always reset to false
        // afterward. If the call fails, details stays null and this retry button appears again.
        if (!detailsLoading.value) TextButton({ scope.launch { detailsLoading.value = true; runCatching { details.value = vm.accountDetails() } ; detailsLoading.value = false } }) { Text("重试") }
    } else {
        DetailRow("邮箱", primitive(details.value, "email"))
        DetailRow("注册时间", primitive(details.value, "created_at"))
        // has_password is compared as the string "true", so a missing or any other value shows the
        // prompt to set a password by email.
        DetailRow("密码状态", if (primitive(details.value, "has_password") == "true") "已设置" else "请通过邮箱设置")
    }
}

@Composable
internal fun LazyItemScope.passwordItem(
    scope: CoroutineScope,
    vm: BranoVioViewModel,
    message: MutableState<String?>,
    cooldown: Long,
    details: MutableState<JsonObject?>,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    ui: State<BranoVioUiState>,
    mail: State<EmailRequestState>
) {
    AccountFolioRule(modifier = Modifier.padding(top = 10.dp))
    AccountSectionTitle("修改密码", Modifier.padding(top = 16.dp))
    // When details is null, neither branch renders, so only the rule and the title appear under
    // this section.
    if (primitive(details.value, "has_password") == "true") {
        FolioTextField("当前密码", oldPassword.value, { oldPassword.value = it }, Icons.Default.Lock, secure = true)
        FolioTextField("新密码", newPassword.value, { newPassword.value = it }, Icons.Default.Key, secure = true)
        InkPrimaryButton(
            "更新密码",
            ui.value.busy,
            modifier = Modifier.padding(top = 18.dp),
            action = {
                scope.launch {
                    message.value = null
                    // The inputs are cleared and success is shown only when changePassword returns
                    // true. A false return leaves the message null and keeps both fields as typed.
                    runCatching { if (vm.changePassword(oldPassword.value, newPassword.value)) { oldPassword.value = ""; newPassword.value = ""; message.value = "密码已更新" } }
                        .onFailure { message.value = "密码未更新：${it.safeMessage()}" }
                }
            }
        )
    } else if (details.value != null) {
        Text("此账号尚未设置密码，请先通过邮箱验证。", color = MXTheme.textSecondary, style = MXFont.body(14), modifier = Modifier.padding(top = 10.dp))
        // The button is enabled only when nothing is sending and cooldown is zero. For example, a
        // cooldown of 30 labels it "30 秒后重试" until the value returns to 0.
        OutlinedButton({ scope.launch { message.value = null; runCatching { requestPasswordReset(vm, details, message) }.onFailure { message.value = "发送失败：${it.safeMessage()}" } } }, enabled = !mail.value.sending && cooldown == 0L, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text(if (mail.value.sending) "正在发送…" else if (cooldown > 0) "$cooldown 秒后重试" else "发送密码设置邮件") }
    }
}

internal fun exportAccountData(vm: BranoVioViewModel, exportFile: ManagedActivityResultLauncher<String, android.net.Uri?>, exportSession: MutableState<SessionOperationGate.Ticket?>) {
    // The session ticket is stored before the file picker opens, so it is available when the
    // picked Uri comes back.
    exportSession.value = vm.captureSessionOperation()
    exportFile.launch("moxuan-data.json")
}

private fun launchAccountDelete(scope: CoroutineScope, vm: BranoVioViewModel, onBack: () -> Unit, confirmDelete: MutableState<Boolean>, deleteDialog: MutableState<Boolean>, message: MutableState<String?>) {
    scope.launch {
        confirmDelete.value = false
        // The dialog flag is set for the whole delete call, and the confirm flag is cleared first
        // so the confirmation closes before work begins.
        deleteDialog.value = true
        message.value = null
        // With no signed-in user, an empty email is passed. onBack runs only if deleteAccount
        // returns without throwing.
        runCatching { vm.deleteAccount(vm.ui.value.user?.email.orEmpty()); onBack() }.onFailure { message.value = "删除未完成：${it.safeMessage()}" }
        // This runs after both success and failure, so the dialog flag never stays set.
        deleteDialog.value = false
    }
}

// The user-facing text for a failure, never the raw exception message.
internal fun Throwable.safeMessage(): String = ApiException.friendly(this)
