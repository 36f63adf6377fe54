package com.branovio.xuanji.features.account

import android.net.Uri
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
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Account and security screen. When openData is true it scrolls straight to the data section;
 * system back always calls onBack.
 */
@Composable
private fun AccountSecurityScreen(
    vm: BranoVioViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    openData: Boolean = false,
    onEditIdentity: () -> Unit = {},
) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val mail by vm.emailRequests.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var details by remember { mutableStateOf<JsonObject?>(null) }
    var detailsLoading by remember { mutableStateOf(true) }
    // The password fields use plain remember, so they are not restored after recreation, while the
    // delete text and message are saved.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmDelete by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingExport by remember { mutableStateOf<Uri?>(null) }
    var deleteDialog by rememberSaveable { mutableStateOf(false) }
    // The picker passes a null uri when cancelled. pendingExport is handed over together with
    // setters, so exportResult can clear it and report a message.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        scope.exportResult(uri, context, vm, pendingExport, { pendingExport = it }, { message = it })
    }
    // The loading flag is cleared whether the request succeeds or fails.
    LaunchedEffect(Unit) {
        try {
            details = vm.accountDetails()
        } finally {
            detailsLoading = false
        }
    }
    // details is still null while loading, so the cooldown is computed without a known email until
    // accountDetails returns.
    val cooldownSeconds = emailCooldown(mail, details.primitive("email"), true)
    val listState = rememberLazyListState()
    // Index 3 is a fixed position in the list and must be updated if items are added before it.
    LaunchedEffect(openData) { if (openData) listState.scrollToItem(3) }
    BackHandler(onBack = onBack)
    AccountPaperScene(R.drawable.inksceneaccountrefined, modifier.testTag("account-security-screen"), 0.54f) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize().systemBarsPadding(),
                contentPadding = PaddingValues(start = 22.dp, top = 18.dp, end = 22.dp, bottom = 118.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                account(
                    ui = ui, details = details, detailsLoading = detailsLoading,
                    cooldownSeconds = cooldownSeconds, message = message,
                    onEditIdentity = onEditIdentity,
                    oldPassword = oldPassword, newPassword = newPassword,
                    onOldPasswordChange = { oldPassword = it },
                    onNewPasswordChange = { newPassword = it },
                    onBindingRequest = { function, email, code ->
                        if (function != null && email.isNotBlank() && code != null) {
                            // Nothing is sent unless function and code are non-null and email is
                            // not blank. The lambda returns message before this coroutine
                            // finishes, so the caller gets the previous message, not this
                            // request's outcome.
                            scope.launch {
                                // On success the returned object replaces details, so the screen
                                // shows the new binding.
                                runCatching { vm.bindEmail(email, code, function) }
                                    .onSuccess { details = it }
                                    .onFailure { message = it.message }
                            }
                        }
                        message
                    },
                    visitorToken = details?.primitive("visitor_token"), emailToken = details?.primitive("token"),
                    onPasswordResetRequest = { email, token ->
                        if (token != null) {
                            scope.launch {
                                // Success leaves message unchanged; only a failure writes to it.
                                runCatching { vm.resetAccountPassword(email, null, null, token) }
                                    .onFailure { message = it.message }
                            }
                        }
                        message
                    },
                    mail = mail, onData = {
                    scope.launch {
                        runCatching { vm.exportData() }.onSuccess { message = it }.onFailure { message = it.message }
                    }
                },
                confirmDelete = confirmDelete, onDeleteConfirmChange = { confirmDelete = it; message = null },
                deleteDialog = deleteDialog, onDeleteDialogChange = { deleteDialog = it },
                    onReady = { setDetails(it, exportLauncher, { pendingExport = it }, vm, details, detailsLoading, { message = it }) },
                    onBack = onBack)
            }
    }
    if (deleteDialog) {
        val paper = MXTheme.paperCream
        AlertDialog(
            onDismissRequest = { if (!ui.busy) deleteDialog = false },
            confirmButton = { TextButton({
                // On success the dialog is closed and view-model state is reset before leaving the
                // screen. On failure the dialog stays open and shows the error.
                scope.launch {
                    runCatching { vm.deleteAccount(confirmDelete) }
                        .onSuccess { deleteDialog = false; vm.resetAfterAccountDeletion(); onBack() }
                        .onFailure { message = it.message }
                }
            }, enabled = !ui.busy) {
                // While ui.busy is set, both buttons and outside dismissal are disabled, so a
                // second delete cannot start.
                Text(if (ui.busy) "正在注销…" else "永久注销", color = MXTheme.cinnabar)
            } },
            dismissButton = { TextButton({ deleteDialog = false }, enabled = !ui.busy) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.account_delete_dialog_title)) },
            text = { Text(stringResource(R.string.account_delete_prompt)) },
            containerColor = paper,
        )
    }
}
