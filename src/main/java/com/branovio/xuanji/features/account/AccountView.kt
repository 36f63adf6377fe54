/*
 * Chooses which account screen to show from the view model's authentication status and a set of
 * saved navigation flags, and lays a legal-document overlay on top when one is open. The flags are
 * held with rememberSaveable, so they survive configuration changes. The experience tab and the
 * fetched identity are keyed by the owner key, so they reset when the signed-in user changes. Each
 * composition reports to the caller whether any sub-step is on screen, and leaving composition
 * reports false.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.branovio.xuanji.core.state.AuthenticationStatus
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun AccountView(
    vm: BranoVioViewModel,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
    resumeAuthentication: Boolean = false,
    onAuthenticationResumeConsumed: () -> Unit = {},
    openArchivesAfterAuthentication: () -> Unit = {},
    onAuthenticationStepVisibilityChange: (Boolean) -> Unit = {},
) {
    val uiState by vm.ui.collectAsStateWithLifecycle()
    val archives by vm.archives.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var securityMode by rememberSaveable { mutableStateOf(false) }
    var dataSecurityMode by rememberSaveable { mutableStateOf(false) }
    val legalState = rememberSaveable { mutableStateOf<String?>(null) }
    var legalKey by legalState
    val authModeState = rememberSaveable { mutableStateOf<String?>(null) }
    var authMode by authModeState
    var personalMode by rememberSaveable { mutableStateOf(false) }
    // The owner key is "user:" plus the user id, so id 42 gives "user:42". All guests share one
    // key. The key scopes the experience tab, the identity and the archive list.
    val accountOwnerKey = uiState.user?.let { "user:${it.id}" } ?: "guest:android"
    // Because the owner key is a key here, switching accounts brings the tab back to null.
    var experienceTab by rememberSaveable(accountOwnerKey) { mutableStateOf<String?>(null) }
    val accountIdentity = remember(accountOwnerKey) { mutableStateOf<JsonObject?>(null) }
    // The identity is fetched again when the owner changes or the tab returns to null, so edits
    // made on the identity tab show up on return. It is fetched only while signed in.
    LaunchedEffect(accountOwnerKey, experienceTab) {
        if (uiState.authenticationStatus == AuthenticationStatus.SIGNED_IN && experienceTab == null) {
            accountIdentity.value = vm.accountIdentity()
        }
    }
    // A true flag only opens login. A false flag leaves any current authMode as it is.
    LaunchedEffect(resumeAuthentication) { if (resumeAuthentication) authMode = "login" }
    // authMode counts only while not signed in, because once signed in the auth screen is no
    // longer reachable.
    val authPresented = (authMode != null && uiState.authenticationStatus != AuthenticationStatus.SIGNED_IN) || securityMode || personalMode || legalKey != null || experienceTab != null
    // SideEffect runs after each committed composition, so the caller always holds the current
    // value.
    SideEffect { onAuthenticationStepVisibilityChange(authPresented) }
    // Reports false on leaving composition, so the caller is not left thinking a step is still
    // shown.
    DisposableEffect(Unit) { onDispose { onAuthenticationStepVisibilityChange(false) } }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // When the status leaves SIGNED_IN, flags for signed-in-only screens are cleared. When it
    // becomes SIGNED_IN, authMode is cleared, so a later sign-out shows the guest screen rather
    // than the old form.
    LaunchedEffect(uiState.authenticationStatus) {
        if (uiState.authenticationStatus != AuthenticationStatus.SIGNED_IN) {
            securityMode = false
            personalMode = false
            experienceTab = null
        } else {
            authMode = null
        }
    }
    Box(Modifier.fillMaxSize()) {
    // While a legal document is open, clearAndSetSemantics removes the screen underneath from
    // accessibility, so only the overlay is read.
    Box(Modifier.fillMaxSize().then(if (legalKey != null) Modifier.clearAndSetSemantics { } else Modifier)) {
    // Branch order sets priority: experience tab, then personal, then security. Each of these
    // requires SIGNED_IN, so stale flags fall through to the status branches.
    when {
        // The key(...) wrapper discards child state when the owner or tab changes.
        experienceTab != null && uiState.authenticationStatus == AuthenticationStatus.SIGNED_IN -> key(accountOwnerKey, experienceTab) { AccountExperienceScreen(vm, experienceTab!!, accountIdentity.value, { experienceTab = null }, modifier) }
        personalMode && uiState.authenticationStatus == AuthenticationStatus.SIGNED_IN -> key(accountOwnerKey) { AccountPersonalScreen(vm, accountOwnerKey, { personalMode = false }, modifier) }
        securityMode && uiState.authenticationStatus == AuthenticationStatus.SIGNED_IN -> key(accountOwnerKey) { AccountSecurityScreen(vm, { securityMode = false }, modifier, dataSecurityMode, { experienceTab = "identity" }) }
        uiState.authenticationStatus == AuthenticationStatus.SIGNED_IN -> SignedInAccountScreen(
            email = uiState.user?.email.orEmpty(),
            accountStatus = uiState.user?.status.orEmpty(),
            archives = archives.filter { it.ownerKey == accountOwnerKey && !it.deleted },
            onReturnHome = onComplete,
            onSecurity = { experienceTab = "recharge" },
            onLegal = { legal -> if (legal == "support") experienceTab = "feedback" else showLegal(focusManager, keyboardController, legalState, legal) },
            onSignOut = vm::signOut,
            modifier = modifier,
            onOpenArchives = openArchivesAfterAuthentication,
            onPersonal = { personalMode = true },
            onPrivacyData = { dataSecurityMode = false; securityMode = true },
            identity = accountIdentity.value,
            onEditIdentity = { experienceTab = "identity" },
        )
        // Retry launches a session restore in this composable's scope. Guest continue switches the
        // view model to guest mode before closing.
        uiState.authenticationStatus == AuthenticationStatus.CHECKING -> AccountCheckingScreen(uiState.lastError, { scope.launch { restoreAccountSession(vm) } }, { vm.continueAsGuest(); onComplete() }, modifier)
        // Success and back run the same closeAuth call, so both paths leave by the same route.
        authMode != null -> AuthenticationScreen(vm, authMode!!, onAuthenticated = { closeAuth(focusManager, keyboardController, onAuthenticationResumeConsumed, resumeAuthentication, onComplete, authModeState) }, onReturnHome = { closeAuth(focusManager, keyboardController, onAuthenticationResumeConsumed, resumeAuthentication, onComplete, authModeState) }, onLegal = { showLegal(focusManager, keyboardController, legalState, it) })
        else -> GuestAccountScreen({ authMode = "login" }, { authMode = "register" }, openArchivesAfterAuthentication, { showLegal(focusManager, keyboardController, legalState, it) }, modifier)
    }
    }
    // The overlay is drawn after the content in the outer Box, so it sits above it.
    if (legalKey != null) {
        AccountLegalScreen(document = legalKey.orEmpty(), onBack = { legalKey = null }, modifier = modifier.fillMaxSize())
    }
    }
}
