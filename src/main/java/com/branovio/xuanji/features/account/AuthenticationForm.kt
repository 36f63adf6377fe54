/*
 * Builds the account authentication screen as pieces for a lazy list, used for login, registration
 * and password reset. The mode comes from two inputs: the reset state wins over the register flag.
 * All field values, flags and the shown message live in caller-owned states, and these functions
 * only read or write them. The send-code button checks the address, then calls the view model in a
 * coroutine and shows its result as the message. startPasswordReset switches the screen into reset
 * mode from outside composition.
 */
package com.branovio.xuanji.features.account

import android.util.Patterns
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- 认证页 ----

@Composable
internal fun LazyItemScope.authenticationHeader(
    register: Boolean,
    onReturnHome: () -> Unit,
    reset: MutableState<Boolean>,
) {
    // Reset is checked before register, so with both set the header reads "找回密码".
    AccountPageHeader(
        if (reset.value) "找回密码" else if (register) "注册账号" else "登录墨玄",
        "玄",
        onReturnHome,
    )
}

@Composable
internal fun LazyItemScope.authenticationSubtitle(register: Boolean, reset: MutableState<Boolean>) {
    // The subtitle uses the same order as the header, so it always matches the title's mode.
    Text(
        if (reset.value) "通过邮箱重置密码，完成后返回墨玄登录。"
        else if (register) "创建账号，保存并同步你的档案与对话。"
        else "继续你的对话，查看已同步的档案。",
        modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
        color = MXTheme.textSecondary,
        style = MXFont.body(16),
    )
}

@Composable
internal fun LazyItemScope.authenticationForm(
    email: MutableState<String>,
    busy: Boolean,
    emailError: String?,
    passwordError: String?,
    register: Boolean,
    codeError: String?,
    scope: CoroutineScope,
    message: MutableState<String?>,
    vm: BranoVioViewModel,
    cooldown: Long,
    reset: MutableState<Boolean>,
    password: MutableState<String>,
    code: MutableState<String>,
    submitted: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    mail: State<EmailRequestState>,
) {
    // Every field is disabled while busy is true. The error strings are only shown here, not
    // computed.
    Column(Modifier.padding(top = 8.dp)) {
        FolioTextField(
            "邮箱", email.value, { email.value = it }, Icons.Default.Email, KeyboardType.Email,
            enabled = !busy, error = emailError,
        )
        // The password field is hidden in reset mode. The code field below depends only on
        // register, so it would still appear if reset and register were both set.
        if (!reset.value) {
            FolioTextField(
                "密码", password.value, { password.value = it }, Icons.Default.Lock,
                secure = true, enabled = !busy, error = passwordError,
            )
        }
        if (register) {
            FolioTextField(
                "邮箱验证码", code.value, { code.value = it }, Icons.Default.MarkEmailRead, KeyboardType.Number,
                enabled = !busy, error = codeError,
            )
            // The button needs agreement, a non-blank address and a cooldown of exactly 0. For
            // example, cooldown 30 disables it and the label reads "30 秒后重试". Submitted is set
            // even when the address check fails.
            TextButton(
                onClick = {
                    submitted.value = true
                    // Only request a code once the address is well-formed; otherwise the field error shows.
                    if (Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches()) {
                        // The result of sendRegistrationCode replaces the shown message; the address is
                        // trimmed the same way as in the check above.
                        scope.launch {
                            message.value = vm.sendRegistrationCode(email.value.trim())
                        }
                    }
                },
                modifier = Modifier.align(Alignment.End),
                enabled = !busy && agreed.value && email.value.isNotBlank() && cooldown == 0L,
            ) {
                // The sending state is checked before the cooldown, so "正在发送…" shows even while a
                // cooldown is running.
                Text(
                    if (mail.value.sending) "正在发送…"
                    else if (cooldown > 0L) "$cooldown 秒后重试"
                    else "发送验证码",
                    color = MXTheme.mineralInk,
                    style = MXFont.body(14),
                )
            }
        }
    }
}

/**
 * Clears the message and the view model's error so that neither carries over into reset mode.
 */
internal fun startPasswordReset(vm: BranoVioViewModel, reset: MutableState<Boolean>, message: MutableState<String?>) {
    reset.value = true
    message.value = null
    vm.clearError()
}
