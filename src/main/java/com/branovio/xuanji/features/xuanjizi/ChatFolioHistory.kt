/*
 * Shows saved conversations in a full-screen dialog where each one can be opened or, after a
 * confirmation, deleted. The caller supplies the list, the current session id, an optional error
 * text and the three callbacks. The sheet keeps only one piece of state: the id waiting for delete
 * confirmation. Tapping a row passes its session id to open. Tapping its delete button stores that
 * id, and confirming clears the id and then calls delete.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXIcon
import com.branovio.xuanji.core.design.MXIcons
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.storage.ConversationEntity

@Composable
fun ChatHistorySheet(items: List<ConversationEntity>, currentId: String, error: String?, close: () -> Unit, open: (String) -> Unit, delete: (String) -> Unit) {
    // rememberSaveable keeps the pending id across configuration changes, so an open confirmation
    // survives rotation. A null value means no confirmation is showing.
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }
    // Turning off the platform width lets the panel span the whole screen. With
    // decorFitsSystemWindows off, the safeDrawingPadding below handles the insets.
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        ChatPaper(Modifier.testTag("xuanjizi-history-panel")) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).heightIn(min = 76.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("对话记录", Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.title(24))
                    IconButton(onClick = close) { MXIcon(MXIcons.Close, stringResource(R.string.close), tint = MXTheme.inkBlack) }
                }
                HorizontalDivider(color = MXTheme.folioRule)
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
                    // The empty-list hint and the error are separate items, so both can appear
                    // together. The error also shows above the rows when the list is not empty.
                    if (items.isEmpty()) item { Text("还没有旧对话，新的一页会在第一次发送后保存。", color = MXTheme.inkGrey) }
                    if (error != null) item { Text(error, color = MXTheme.cinnabar, style = MXFont.body(14), modifier = Modifier.padding(vertical = 12.dp)) }
                    // Keys must be unique within the list, as LazyColumn requires. Keying by
                    // sessionId keeps each row's state tied to its conversation when others are
                    // removed.
                    items(items, key = { it.sessionId }) { item ->
                        val current = item.sessionId == currentId
                        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { open(item.sessionId) }) {
                            Row(verticalAlignment = Alignment.Top) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.title, color = MXTheme.inkBlack, style = MXFont.body(17), maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                                }
                                // The button takes its own click, so pressing delete only asks for
                                // confirmation and does not also open the row.
                                TextButton({ deleting = item.sessionId }) { Text("删除", color = MXTheme.cinnabar, modifier = Modifier.testTag("xuanjizi-history-delete")) }
                            }
                            Text(if (current) "当前页" else "上次记录", color = if (current) MXTheme.cinnabar else MXTheme.inkSubtle, style = MXFont.body(13))
                        }
                    }
                }
            }
        }
        // Confirming resets the pending id before calling delete, so the dialog closes whatever
        // delete does. Dismissing or keeping only clears the id.
        deleting?.let { id ->
            AlertDialog(
                onDismissRequest = { deleting = null },
                confirmButton = { TextButton({ deleting = null; delete(id) }) { Text("删除") } },
                dismissButton = { TextButton({ deleting = null }) { Text("保留") } },
                title = { Text("清除这页？") },
                text = { Text("这会删除这段对话及其保存的消息。") },
                containerColor = MXTheme.paperWhite,
            )
        }
    }
}
