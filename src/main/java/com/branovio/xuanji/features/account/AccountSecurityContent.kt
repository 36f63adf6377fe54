/*
 * Builds the scrollable body of the account security page. It owns no state of its own: the caller
 * passes every value as a `State` or `MutableState`, and this code reads and writes them during
 * composition. The same `details` object is passed to `accountInfoItem` and `passwordItem`, and
 * the deletion section reads it too, so all three see one copy. The export and delete controls
 * only start work elsewhere: one calls `exportAccountData`, the other sets `deleteDialog` for the
 * caller to act on. Both are disabled while `ui.value.busy` is true.
 */
package com.branovio.xuanji.features.account

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Scrollable content of the privacy and security page: header, identity link, account details,
 * password, data export and account deletion.
 */
@Composable
internal fun BoxScope.accountSecurityContent(
    listState: LazyListState,
    onBack: () -> Unit,
    onEditIdentity: () -> Unit,
    scope: CoroutineScope,
    vm: BranoVioViewModel,
    ui: State<BranoVioUiState>,
    message: MutableState<String?>,
    mail: State<EmailRequestState>,
    cooldown: Long,
    exportFile: ManagedActivityResultLauncher<String, Uri?>,
    confirmDelete: MutableState<String>,
    deleteDialog: MutableState<Boolean>,
    details: MutableState<JsonObject?>,
    detailsLoading: MutableState<Boolean>,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    exportSession: MutableState<SessionOperationGate.Ticket?>
) {
    // `imePadding` adds the keyboard's inset to the list, so the confirmation field near the
    // bottom can still scroll into view while the keyboard is open.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        state = listState,
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp)
    ) {
        item {
            AccountPageHeader("隐私与安全", "安", onBack)
        }
        item {
            AccountNavigationRow("修改头像与昵称", action = onEditIdentity)
        }
        item {
            // `details` and `detailsLoading` are handed over as mutable state, so any value
            // written here appears in the delete section below on the next recomposition.
            accountInfoItem(scope, vm, details, detailsLoading)
        }
        item {
            passwordItem(scope, vm, message, cooldown, details, oldPassword, newPassword, ui, mail)
        }
        item {
            AccountFolioRule(Modifier.padding(top = 24.dp))
            AccountSectionTitle("隐私与安全", Modifier.padding(top = 16.dp))
            Text(
                text = "导出文件包含个人资料，请保存在可信位置。",
                color = MXTheme.textSecondary,
                style = MXFont.body(14)
            )
            // The button stays disabled while `exportSession` holds a ticket. A second export
            // cannot start until that state is reset to null.
            TextButton(
                onClick = { exportAccountData(vm, exportFile, exportSession) },
                enabled = !ui.value.busy && exportSession.value == null
            ) {
                exportButtonLabel()
            }
        }
        item {
            AccountFolioRule(Modifier.padding(top = 16.dp))
            AccountSectionTitle("注销账号", Modifier.padding(top = 16.dp), MXTheme.cinnabar)
            Text(
                text = "注销会永久删除云端账号与账号下的数据。",
                modifier = Modifier.padding(top = 8.dp),
                color = MXTheme.textSecondary,
                style = MXFont.body(14)
            )
            FolioTextField(
                "输入当前邮箱确认",
                confirmDelete.value,
                { confirmDelete.value = it },
                Icons.Default.Email,
                KeyboardType.Email
            )
            // Deletion is only enabled once the typed address matches the account e-mail.
            OutlinedButton(
                onClick = { deleteDialog.value = true },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = !ui.value.busy
                    && details.value != null
                    && confirmDelete.value.trim().equals(primitive(details.value, "email"), ignoreCase = true),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MXTheme.cinnabar)
            ) {
                // Clicking the button deletes nothing by itself; it only sets `deleteDialog` to
                // true, and the dialog that reacts to it lives with the caller.
                deleteButtonLabel()
            }
            // A null `message` renders nothing, so this line takes no space until some code writes
            // a value into it.
            message.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 10.dp),
                    color = MXTheme.stoneBlue,
                    style = MXFont.body(14)
                )
            }
            (mail.value.error ?: ui.value.lastError)?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MXTheme.cinnabar,
                    style = MXFont.body(14)
                )
            }
        }
    }
}

/**
 * Label for the export button, drawn semi-bold in the body font.
 */
@Composable
private fun exportButtonLabel() {
    Text(
        text = "导出个人数据 ZIP...",
        style = MXFont.body(14),
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Label for the delete button. It uses the label font family in bold, while the button's colors
 * make the text cinnabar.
 */
@Composable
private fun deleteButtonLabel() {
    Text(
        text = "永久删除云端账号",
        fontFamily = MXFont.labelFamily(),
        fontWeight = FontWeight.Bold
    )
}
