/*
 * Gives account screen values small read and write helpers over Compose state holders, and
 * completes an account export once a destination has been picked. Each helper only reads or writes
 * state.value. onExportResult takes the pending ticket from exportSession, clears it, and then
 * starts exportAccountFile in the given scope. The ticket must already be stored in exportSession
 * when the result arrives, or the result is dropped.
 */
package com.branovio.xuanji.features.account

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

private fun uiStateValue(ui: State<BranoVioUiState>): BranoVioUiState = ui.value

private fun emailRequestStateValue(state: State<EmailRequestState?>): EmailRequestState? = state.value

private fun detailsValue(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun setDetails(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = value
}

private fun detailsLoadingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setDetailsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun oldPasswordValue(state: MutableState<String>): String = state.value

private fun setOldPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun newPasswordValue(state: MutableState<String>): String = state.value

private fun setNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun confirmDeleteValue(state: MutableState<String>): String = state.value

private fun setConfirmDelete(state: MutableState<String>, value: String) {
    state.value = value
}

private fun messageValue(state: MutableState<String>): String = state.value

private fun setMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun exportSessionValue(
    state: MutableState<SessionOperationGate.Ticket?>,
): SessionOperationGate.Ticket? = state.value

/**
 * onExportResult writes null through this setter to mark the pending ticket as used.
 */
private fun setExportSession(
    state: MutableState<SessionOperationGate.Ticket?>,
    value: SessionOperationGate.Ticket?,
) {
    state.value = value
}

private fun deleteDialogValue(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Consumes the pending export ticket and starts the export once a destination was picked.
internal fun onExportResult(
    scope: CoroutineScope,
    exportSession: MutableState<SessionOperationGate.Ticket?>,
    vm: BranoVioViewModel,
    state: MutableState<String?>,
    context: Context,
    uri: Uri?,
) {
    // This read must come before the clear below, because afterwards the holder only returns null.
    val expectedSession = exportSessionValue(exportSession)
    // Cleared before checking the result, so a ticket is used at most once, even when the picker
    // was cancelled and uri is null.
    setExportSession(exportSession, null)
    // Both conditions must hold. A null uri (picker dismissed) or a missing ticket ends the call
    // with no export and no message.
    if (uri != null && expectedSession != null) {
        scope.launch {
            // The ticket captured before clearing goes to the export, so the export still gets it
            // even though the holder is already empty.
            exportAccountFile(vm, expectedSession, state, context, uri)
        }
    }
}
