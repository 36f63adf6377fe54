/*
 * Account security screen: it collects the view model's UI and email-request state, loads the
 * account details once, and shows a scrolling paper scene plus a dialog to confirm account
 * deletion. Most state lives here as MutableState holders and is passed whole to
 * accountSecurityContent, so that content, onExportResult and deleteAccount read and write the
 * same values. The export ticket is held by both the content and the document-picker callback. The
 * dialog's confirm button runs deleteAccount in the screen's coroutine scope.
 */
package com.branovio.xuanji.features.account

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun AccountSecurityScreen(
    vm: BranoVioViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    openData: Boolean = false,
    onEditIdentity: () -> Unit = {},
) {
    // Each State holder is kept next to its delegated read, so the holder itself can be passed
    // down to accountSecurityContent.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val ui by uiState
    val mailState = vm.emailRequests.state.collectAsStateWithLifecycle()
    val mail by mailState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Details start as null with loading true, until the LaunchedEffect below fills them in.
    val detailsState = remember { mutableStateOf<JsonObject?>(null) }
    var details by detailsState
    val detailsLoadingState = remember { mutableStateOf(true) }
    var detailsLoading by detailsLoadingState
    // The password fields use remember, not rememberSaveable, so they are lost when the activity
    // is recreated. The delete confirmation text, the message and the dialog flag survive
    // recreation.
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmDeleteState = rememberSaveable { mutableStateOf("") }
    val messageState = rememberSaveable { mutableStateOf<String?>(null) }
    // The export ticket is not saveable, so a recreation while the picker is open leaves it null
    // when the result arrives.
    val exportSession = remember { mutableStateOf<SessionOperationGate.Ticket?>(null) }
    val deleteDialogState = rememberSaveable { mutableStateOf(false) }
    var deleteDialog by deleteDialogState
    // The picker passes a null uri when cancelled. The held session ticket is handed over, so
    // onExportResult can clear it and report a message.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        onExportResult(scope, exportSession, vm, messageState, context, uri)
    }
    // The loading flag is cleared whether the request succeeds or fails.
    LaunchedEffect(Unit) {
        try {
            details = vm.accountDetails()
        } finally {
            detailsLoading = false
        }
    }
    // This is recomputed on every recomposition from the email request state and the "email" field
    // of the loaded details.
    val cooldownSeconds = emailCooldown(mail, primitive(details, "email"), true)
    val listState = rememberLazyListState()
    // This runs on first composition and again whenever openData changes. When openData is true it
    // jumps straight to list index 3, the fourth item.
    LaunchedEffect(openData) { if (openData) listState.scrollToItem(3) }
    BackHandler(onBack = onBack)
    // The test tag lets UI tests find the screen.
    AccountPaperScene(R.drawable.inksceneaccountrefined, modifier.testTag("account-security-screen"), 0.54f) {
        accountSecurityContent(listState, onBack, onEditIdentity, scope, vm, uiState, messageState, mailState, cooldownSeconds,
            exportLauncher, confirmDeleteState, deleteDialogState, detailsState, detailsLoadingState, oldPassword, newPassword, exportSession)
    }
    if (deleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!ui.busy) deleteDialog = false },
            confirmButton = { TextButton({
                // On success the dialog is closed before leaving the screen. On failure it closes
                // too and the error is shown on the screen.
                scope.launch { deleteAccount(vm, onBack, confirmDeleteState, deleteDialogState, messageState) }
            }, enabled = !ui.busy) {
                // While busy, the label shows progress text instead of the action, and the button
                // above is disabled.
                Text(if (ui.busy) "正在注销…" else "永久注销", color = MXTheme.cinnabar)
            } },
            dismissButton = { TextButton({ deleteDialog = false }, enabled = !ui.busy) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.account_delete_dialog_title)) },
            text = { Text(stringResource(R.string.account_delete_prompt)) },
            containerColor = MXTheme.paperCream,
        )
    }
}
