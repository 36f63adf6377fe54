/*
 * Builds the sign-in screen, which can log in, register or send a password reset email, inside a
 * paper-styled scene with a scrolling form above a pinned primary button. Input values and mode
 * flags live in Compose state holders that are created here and handed to helper composables and
 * actions, so those helpers can both read and write them. The view model's UI state and
 * email-request state are collected as Compose state, and each change recomposes the screen. From
 * these the screen derives the busy flag, the email cooldown and the validation messages on every
 * recomposition.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioViewModel

/**
 * Both resetMode and modeState control what is shown. Reset mode overrides the login and register
 * modes for the title, the links and the button.
 */
@Composable
fun AuthenticationScreen(vm: BranoVioViewModel, initialMode: String = "login", onAuthenticated: () -> Unit = {}, onReturnHome: () -> Unit = {}, initialDestination: AccountDestination? = null, onLegal: (String) -> Unit = {}) {
    // The email survives recreation through rememberSaveable. It is prefilled only when the screen
    // was opened with a Login destination; otherwise it starts empty.
    val emailState = rememberSaveable { mutableStateOf((initialDestination as? AccountDestination.Login)?.email.orEmpty()) }
    // The password and code use plain remember, so they are cleared on recreation while the email
    // and the flags are restored.
    val passwordState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val submittedState = rememberSaveable { mutableStateOf(false) }
    val resetState = rememberSaveable { mutableStateOf(false) }
    val agreedState = rememberSaveable { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    // The mode is compared against the literal "register", so any other string acts as login.
    val modeState = rememberSaveable { mutableStateOf(initialMode) }
    val email by emailState
    val password by passwordState
    val code by codeState
    val submitted by submittedState
    val resetMode by resetState
    // This is declared var so the agreement toggle can write through the delegate.
    var agreed by agreedState
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val uiState = vm.ui.collectAsState()
    val mailState = vm.emailRequests.state.collectAsState()
    val busy = uiState.value.busy
    // For example, mode "register" with resetMode true gives register = false, so the reset form
    // is shown.
    val register = modeState.value == "register" && !resetMode
    // The cooldown depends on the current email and on reset mode. The submit button needs it to
    // be exactly 0 only while in reset mode.
    val cooldown = emailCooldown(mailState.value, email, resetMode)
    // The validation messages are recomputed on each recomposition from the current input and the
    // submitted flag. Register and resetMode are also passed to the password and code checks.
    val emailError = emailValidationMessage(email, submitted)
    val passwordError = passwordValidationMessage(register, password, submitted)
    val codeError = verificationCodeValidationMessage(resetMode, code, submitted)
    AccountPaperScene {
        Column(modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding()) {
            // weight(1f) makes the list take the remaining height, so the button below stays
            // visible while the form scrolls.
            LazyColumn(Modifier.weight(1f), listState, contentPadding = PaddingValues(24.dp, 0.dp, 24.dp, 24.dp)) {
                item { authenticationHeader(register, onReturnHome, resetState) }
                item { authenticationSubtitle(register, resetState) }
                // The form receives MutableState holders rather than plain values so it can update
                // the input, message, reset and submitted state directly.
                item { authenticationForm(emailState, busy, emailError, passwordError, register, codeError, coroutineScope, messageState, vm, cooldown, resetState, passwordState, codeState, submittedState, agreedState, mailState) }
                // The password reset link is offered only on the plain login form.
                if (!register && !resetMode) item {
                    TextButton(onClick = { startPasswordReset(vm, resetState, messageState) }, Modifier.fillMaxWidth(), contentPadding = PaddingValues(top = 14.dp)) { Text("忘记密码？") }
                }
                // The agreement toggle is disabled while busy. The submit button stays disabled
                // until it is checked.
                item { Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.Top) { IconToggleButton(checked = agreed, onCheckedChange = { agreed = it }, Modifier.size(48.dp), enabled = !busy) { Icon(if (agreed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, if (agreed) "取消同意协议" else "同意协议", Modifier.size(20.dp), MXTheme.cinnabar) }; Column(Modifier.padding(top = 7.dp)) { Text("我已阅读并同意", style = MXFont.body(14), color = MXTheme.textSecondary); Row { TextButton(onClick = { onLegal("terms") }, contentPadding = PaddingValues(0.dp)) { Text("《服务条款》") }; Text("与", Modifier.padding(horizontal = 4.dp, vertical = 11.dp), style = MXFont.body(14), color = MXTheme.textSecondary); TextButton(onClick = { onLegal("privacy") }, contentPadding = PaddingValues(0.dp)) { Text("《隐私政策》") } } } }
                }
                // This block also gets the mode holder, so it can switch between login and
                // register.
                item { AuthenticationItemContent(resetState, modeState, register, messageState, vm, onReturnHome, agreedState, mailState, uiState, submittedState, passwordState, codeState, onLegal) }
            }
            // The button is enabled only when the screen is not busy, the terms are accepted, and,
            // in reset mode, the cooldown has reached zero.
            InkPrimaryButton(if (resetMode) "发送重置邮件" else if (register) "注册" else "登录", busy, !busy &&
                    agreed &&
                    (!resetMode || cooldown == 0L), Modifier.padding(horizontal = 24.dp, vertical = 12.dp).testTag(if (register) "auth-register" else if (resetMode) "auth-reset" else "auth-login")) {
                // submitAuthentication receives the state holders themselves, so it can set the
                // submitted flag and the message and clear the reset state itself.
                submitAuthentication(register, coroutineScope, submittedState, emailState, resetState, passwordState, codeState, vm, onAuthenticated, messageState)
            }
        }
    }
}
