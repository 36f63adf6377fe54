/*
 * Renders the sign-in, register and password-reset form, keeping the field values in local Compose
 * state and turning them into error messages only after a submit attempt. The view model's UI
 * state and email-request state flow in, and user actions flow back out through the callbacks
 * handed to authenticationContent. Switching tabs, opening reset or returning to login clears the
 * code, the errors and the submitted flag, and dismisses any email-request result. Submitting
 * launches a coroutine that calls either the reset or the authenticate method, and onAuthenticated
 * runs only from their completion lambda.
 */
package com.branovio.xuanji.features.account

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.branovio.xuanji.R
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.coroutines.launch

/**
 * Sign-in, register and reset authentication screen: reads the view model state,
 * keeps the form fields, validates them and hands the results to the paper scene.
 */
@Composable
private fun AuthenticationScreen(
    vm: BranoVioViewModel,
    initialMode: String = "login",
    onReturnHome: () -> Unit,
    onAuthenticated: () -> Unit,
    onLegal: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val state by vm.ui.collectAsStateWithLifecycle()
    val emailRequest by vm.emailRequests.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Keyed on initialMode, so a different initialMode replaces the saved mode rather than
    // restoring it.
    var mode by rememberSaveable(initialMode) { mutableStateOf(initialMode) }
    var email by rememberSaveable { mutableStateOf("") }
    // Password and code use plain remember, so unlike email and the flags they are not restored
    // when the screen is rebuilt from saved state.
    var password by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var resetPassword by rememberSaveable { mutableStateOf(false) }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // Set by the send-code and submit callbacks; where it is non-null it wins over the format
    // error when passed down.
    var emailError by rememberSaveable { mutableStateOf<String?>(null) }
    // Gates every field error so a fresh form shows none until the first submit; each mode switch
    // resets it to false.
    var submitted by remember { mutableStateOf(false) }
    val request = emailRequest
    // Sent down as emailCooldownSeconds; it also depends on the current email and the reset flag.
    val sendCodeCooldown = emailCooldown(
        state = request,
        email = email,
        reset = resetPassword
    )
    // The form is busy while the view model reports work or a code request is still sending.
    val busy = state.busy || request.sending
    // Reset overrides register, so register mode with reset open is not treated as signup.
    val signup = mode == "register" && !resetPassword
    val normalizedEmail = email.trim()
    val emailFormatError = normalizedEmail.takeIf {
        submitted && !Patterns.EMAIL_ADDRESS.matcher(it).matches()
    }?.let { "请输入完整的邮箱地址" }
    // "abcdefg1" passes; "abcdefgh" fails for lacking a digit, and "abc123" fails on length. Only
    // signup enforces this.
    val passwordStrong = password.length >= 8 &&
        password.any(Char::isLetter) &&
        password.any(Char::isDigit)
    val passwordError = when {
        // Sign-in, signup and reset all report a blank password.
        submitted && password.isBlank() -> "请输入密码"
        // Sign-in and reset accept any non-blank password, because signup is false in both.
        submitted && signup && !passwordStrong -> "密码至少 8 位，需包含字母和数字"
        else -> null
    }
    // Signup and reset require a code here.
    val codeError = if (submitted && (signup || resetPassword) && emailCode.trim().isBlank()) {
        "请输入邮箱收到的验证码"
    } else {
        null
    }
    val contentListState = rememberLazyListState()
    // Runs on first composition and again each time the mode or reset flag changes, putting the
    // list back at the top.
    LaunchedEffect(mode, resetPassword) { contentListState.scrollToItem(0) }
    // System back always goes home, even from the reset view, instead of stepping back to login.
    BackHandler(enabled = true, onBack = onReturnHome)
    AccountPaperScene(
        modifier = modifier.testTag(
            when {
                // Checked first because reset can be open while mode is still "register".
                resetPassword -> "reset-screen"
                signup -> "register-screen"
                else -> "login-screen"
            }
        )
    ) {
        XuanjiScreenLayout(
            contentListState = contentListState,
            heroBleed = 0.dp,
            background = {
                Image(
                    painter = painterResource(R.drawable.auth_form_bg),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.Center,
                    modifier = Modifier.fillMaxSize()
                )
            },
            hero = {
                AuthenticationHero(
                    mode = mode,
                    resetPassword = resetPassword,
                    onReturnHome = onReturnHome
                )
            },
            content = {
                authenticationContent(
                    signup = signup,
                    resetPassword = resetPassword,
                    email = email,
                    onEmailChange = { email = it },
                    emailError = emailError ?: emailFormatError,
                    password = password,
                    onPasswordChange = { password = it },
                    passwordError = passwordError,
                    emailCode = emailCode,
                    onEmailCodeChange = { emailCode = it },
                    codeError = codeError,
                    termsAccepted = termsAccepted,
                    onTermsAcceptedChange = { termsAccepted = it },
                    emailCooldownSeconds = sendCodeCooldown,
                    emailSending = request.sending,
                    emailRequestPurpose = request.purpose,
                    emailMessage = request.message,
                    busy = busy,
                    onLegal = onLegal,
                    onSendEmailCode = {
                        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                            // A valid address clears an earlier send-code error; the purpose
                            // follows the reset flag.
                            emailError = null
                            vm.requestEmailCode(
                                email = email,
                                purpose = if (resetPassword) EMAIL_CODE_PASSWORD_RESET else EMAIL_CODE_REGISTER
                            )
                        } else {
                            emailError = "请先输入正确的邮箱"
                        }
                    },
                    onModeSelected = {
                        mode = it
                        resetPassword = false
                        if (it == "register") termsAccepted = false
                        submitted = false
                        emailError = null
                        emailCode = ""
                        vm.dismissEmailRequestResult()
                    },
                    onOpenReset = {
                        resetPassword = true
                        submitted = false
                        emailError = null
                        emailCode = ""
                        vm.dismissEmailRequestResult()
                    },
                    onReturnToLogin = {
                        resetPassword = false
                        submitted = false
                        emailError = null
                        emailCode = ""
                        vm.dismissEmailRequestResult()
                    },
                    onSubmit = {
                        emailError = null
                        submitted = true
                        val validEmail = email.trim().let { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
                        val validPassword = password.isNotBlank() &&
                            (!signup || passwordStrong)
                        if (validEmail && validPassword && (!signup && !resetPassword || emailCode.isNotBlank())) {
                            // The scope belongs to this composition, so leaving the screen cancels
                            // a call still in progress.
                            scope.launch {
                                if (resetPassword) {
                                    vm.resetPasswordWithEmailCode(
                                        email = email,
                                        code = emailCode,
                                        password = password
                                    ) { onAuthenticated() }
                                } else {
                                    // The code goes to authenticate only for signup; sign-in
                                    // passes null.
                                    vm.authenticate(
                                        mode = mode,
                                        email = email,
                                        password = password,
                                        emailCode = emailCode.takeIf { signup }
                                    ) {
                                        // Only for signup, this call comes before onAuthenticated.
                                        if (signup) vm.completeSessionArrival("recording")
                                        onAuthenticated()
                                    }
                                }
                            }
                        }
                    }
                )
            }
        )
    }
}
