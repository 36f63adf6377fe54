/*
 * Renders the lower part of an account sign-in screen as a lazy-list item, and submits that
 * screen's form. Both functions share the caller's hoisted Compose states (reset, submitted,
 * password, code, message), so switching forms and submitting act on the same fields.
 * AuthenticationItemContent shows a status line, a mode toggle, guest entry and legal links.
 * submitAuthentication checks the input and launches the view model call in the given scope.
 * Results come back only through those states and the onAuthenticated callback.
 */
package com.branovio.xuanji.features.account

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun GuestButtonLabel() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("游客模式进入", color = MXTheme.inkBlack, style = MXFont.title(16))
        Text("体验推演功能", color = MXTheme.textMuted, style = MXFont.body(11))
    }
}

@Composable
private fun TermsButtonLabel() {
    Text("用户协议", color = MXTheme.textMuted, style = MXFont.body(11))
}

@Composable
private fun SupportButtonLabel() {
    Text("联系客服", color = MXTheme.textMuted, style = MXFont.body(11))
}

@Composable
internal fun LazyItemScope.AuthenticationItemContent(
    resetState: MutableState<Boolean>,
    modeState: MutableState<String>,
    register: Boolean,
    messageState: MutableState<String?>,
    vm: BranoVioViewModel,
    onReturnHome: () -> Unit,
    agreedState: MutableState<Boolean>,
    mailState: State<EmailRequestState>,
    uiState: State<BranoVioUiState>,
    submittedState: MutableState<Boolean>,
    passwordState: MutableState<String>,
    codeState: MutableState<String>,
    onLegal: (String) -> Unit
) {
    var reset by resetState
    var mode by modeState
    var message by messageState
    val agreed by agreedState
    val mail by mailState
    val ui by uiState
    var submitted by submittedState
    var password by passwordState
    var code by codeState

    // The hint only shows while agreement is missing; the buttons below stay clickable regardless.
    if (!agreed) Text("请先阅读并同意协议后继续", color = MXTheme.textSecondary, style = MXFont.body(14))
    (mail.error ?: ui.lastError ?: message ?: ui.notice)?.let {
        Text(it, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), color = if (mail.error != null || ui.lastError != null) MXTheme.cinnabar else MXTheme.inkCharcoal, style = MXFont.body(14), textAlign = TextAlign.Center)
    }
    // Besides switching forms, the click clears submitted, message, password, code and all three
    // error or notice holders, so the next form starts without stale text. The email is kept.
    TextButton(onClick = {
        // Leaving password reset returns to the current form; otherwise toggle login/register.
        if (reset) reset = false else mode = if (register) "login" else "register"
        submitted = false; message = null; password = ""; code = ""; vm.clearError(); vm.clearNotice(); vm.emailRequests.clearError()
    }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("auth-switch-mode")) {
        // Reset is checked before register, matching the click handler above, so leaving reset
        // always reads "返回登录".
        val label = when {
            reset -> "返回登录"
            register -> "已有账号？  返回登录"
            else -> "没有账号？注册账号"
        }
        Text(label, color = MXTheme.cinnabar, style = MXFont.body(16))
    }
    AccountFolioRule(modifier = Modifier.padding(top = 6.dp))
    TextButton(onClick = onReturnHome, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("auth-guest")) { GuestButtonLabel() }
    // The terms and support links appear only on the plain login form.
    if (!register && !reset) Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        TextButton(onClick = { onLegal("terms") }) { TermsButtonLabel() }
        TextButton(onClick = { onLegal("support") }) { SupportButtonLabel() }
    }
}

internal fun submitAuthentication(
    register: Boolean,
    scope: CoroutineScope,
    submittedState: MutableState<Boolean>,
    emailState: MutableState<String>,
    resetState: MutableState<Boolean>,
    passwordState: MutableState<String>,
    codeState: MutableState<String>,
    vm: BranoVioViewModel,
    onAuthenticated: () -> Unit,
    messageState: MutableState<String?>
) {
    var submitted by submittedState
    val email by emailState
    var reset by resetState
    var password by passwordState
    var code by codeState
    var message by messageState

    // Submitted is set before validation, so the UI can flag invalid fields even when nothing is
    // sent.
    submitted = true
    val emailOk = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // Registration needs at least 8 characters with a letter and a digit; a reset skips the password check.
    val passwordOk = reset || password.isNotBlank() && (!register || (password.length >= 8 && password.any { it.isLetter() } && password.any { it.isDigit() }))
    // A verification code is required only for registration. If any check fails, nothing is
    // launched.
    if (emailOk && passwordOk && (!register || code.isNotBlank()))
        scope.launch {
            if (reset) {
                val requested = vm.requestPasswordReset(email)
                // A non-null result leaves reset mode, clears the secrets and shows the returned
                // text; a null result keeps the reset form unchanged.
                if (requested != null) { reset = false; password = ""; code = ""; message = requested }
            } else {
                val authenticated = if (register) vm.register(email, password, code) else vm.login(email, password)
                // On failure a local message is set only when the view model reported no error.
                // For registration, false without an error is treated as sent and tells the user
                // to check their mail.
                if (authenticated) {
                    message = null; onAuthenticated()
                } else if (vm.ui.value.lastError == null) message = if (register) "注册请求已完成，请查收邮箱后登录" else "登录失败，请检查邮箱或密码"
            }
        }
}
