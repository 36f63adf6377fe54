/*
 * Helpers for the account screen that read and write Compose state holders supplied by the caller,
 * plus actions that dismiss text input before changing that state. showLegal and closeAuth both
 * force focus off and hide the software keyboard first, then set the legal document or clear the
 * auth mode. closeAuth then reports the dismissal and, when startAuth is set, also calls
 * onReturnHome. Sign-out runs in a coroutine on a caller-supplied scope.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Each accessor reads or writes the holder's value directly, and a write to a MutableState causes
 * composables that read it to recompose.
 */
private fun readUiState(ui: State<BranoVioUiState>): BranoVioUiState {
    return ui.value
}
private fun readArchives(archives: State<List<ArchiveEntity>>): List<ArchiveEntity> {
    return archives.value
}
private fun readSecurity(security: MutableState<Boolean>): Boolean {
    return security.value
}
private fun writeSecurity(security: MutableState<Boolean>, value: Boolean): Unit {
    security.value = value
}
private fun writeDataSection(dataSection: MutableState<Boolean>, value: Boolean): Unit {
    dataSection.value = value
}
private fun readDataSection(dataSection: MutableState<Boolean>): Boolean {
    return dataSection.value
}
private fun readLegal(legal: MutableState<String?>): String? {
    return legal.value
}
private fun writeLegal(legal: MutableState<String?>, value: String?): Unit {
    legal.value = value
}
private fun readAuthMode(authMode: MutableState<String?>): String? {
    return authMode.value
}
private fun writeAuthMode(authMode: MutableState<String?>, value: String?): Unit {
    authMode.value = value
}
private fun readPersonal(personal: MutableState<Boolean>): Boolean {
    return personal.value
}
private fun writePersonal(personal: MutableState<Boolean>, value: Boolean): Unit {
    personal.value = value
}
private fun readExtra(extra: MutableState<String>): String {
    return extra.value
}
private fun writeExtra(extra: MutableState<String>, value: String): Unit {
    extra.value = value
}
private fun readIdentity(identity: MutableState<kotlinx.serialization.json.JsonObject>): JsonObject {
    return identity.value
}
private fun writeIdentity(identity: MutableState<JsonObject>, value: JsonObject): Unit {
    identity.value = value
}
/**
 * Passes fullScreen through unchanged, so the callback gets the same flag.
 */
private fun notifyAuthVisibility(onAuthVisibilityChanged: (Boolean) -> Unit, fullScreen: Boolean): Unit {
    onAuthVisibilityChanged(fullScreen)
}
internal fun showLegal(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, legal: MutableState<String?>, document: String): Unit {
    // Passing true forces focus to clear even if the focused node would keep it, so a text field
    // cannot hold input under the legal view.
    focusManager.clearFocus(true)
    // The controller can be null, and then this step is skipped.
    keyboardController?.hide()
    writeLegal(legal, document)
}
internal fun closeAuth(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, onAuthDismissed: () -> Unit, startAuth: Boolean, onReturnHome: () -> Unit, authMode: MutableState<String?>): Unit {
    focusManager.clearFocus(true)
    keyboardController?.hide()
    // This is cleared before onAuthDismissed runs, so anything the callback reads from authMode
    // already sees null.
    writeAuthMode(authMode, null)
    onAuthDismissed()
    // Leaving an auth flow that was opened on start goes back home
    if (startAuth) {
        onReturnHome()
    }
}
private fun launchSignOut(scope: kotlinx.coroutines.CoroutineScope, appState: BranoVioViewModel): Unit {
    // launch returns at once, and signOut runs on the given scope, so it is cancelled along with
    // that scope.
    scope.launch {
        appState.signOut()
    }
}
/**
 * Takes the same steps in the same order as closeAuth.
 */
private fun closeAuthOnClick(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?, onAuthDismissed: () -> Unit, startAuth: Boolean, onReturnHome: () -> Unit, authMode: MutableState<String?>): Unit {
    focusManager.clearFocus(true)
    keyboardController?.hide()
    writeAuthMode(authMode, null)
    onAuthDismissed()
    if (startAuth) {
        onReturnHome()
    }
}
