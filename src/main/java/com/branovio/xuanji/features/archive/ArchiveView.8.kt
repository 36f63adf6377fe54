package com.branovio.xuanji.features.archive

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.divination.board.ExpandedBoardButton
import kotlinx.serialization.json.jsonObject

// Detail screen for one archive: paper background, a header row with rename and delete actions,
// a scrollable body with metadata, summary, subject and board, and a bottom ask button.
// Rename and delete each open a dialog that stays open while a change is in progress.
@Composable
private fun ArchiveDetail(item: ArchiveEntity, vm: BranoVioViewModel, onDismiss: () -> Unit, onAsk: () -> Unit, onAssign: () -> Unit, modifier: Modifier = Modifier) {
    // System back closes the detail through the same callback as the header's dismiss button.
    BackHandler(onBack = onDismiss)
    val localId = item.localId
    // Keyed on localId so that showing a different archive drops any draft title from the previous
    // one; the other flags are not keyed and carry over.
    val titleState = remember(localId) { mutableStateOf(item.title) }
    val renamingState = remember { mutableStateOf(false) }
    val deletingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val mutationBusyState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Box(modifier = modifier.fillMaxSize().background(MXTheme.paperCream).testTag("archive-detail")) {
        Image(painterResource(R.drawable.qingyipapertexture), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = .12f)
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(58.dp).background(MXTheme.paperCream.copy(alpha = .98f)).border(.6.dp, MXTheme.folioRule).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onDismiss) { dismissIcon() }
                Text(item.title , Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.heading(17), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Reloads the draft from the current title on every open, so text typed into a
                // cancelled rename does not reappear.
                IconButton(onClick = { setTitle(titleState, item.title); setRenaming(renamingState, true) }, enabled = !isMutationBusy(mutationBusyState)) { renameIcon() }
                IconButton(onClick = { setDeleting(deletingState, true) }, enabled = !isMutationBusy(mutationBusyState)) { deleteIcon() }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(archiveMetadata(item), color = MXTheme.textSecondary, style = MXFont.caption(12))
                item.summary.takeIf(String::isNotBlank)?.let { Text(it, color = MXTheme.textSecondary, style = MXFont.body(13)) }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(subjectLabel(item), color = MXTheme.textSecondary, style = MXFont.body(12), modifier = Modifier.weight(1f)); SubjectBadge(item, onAssign = onAssign) }
                readError(errorState)?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(13)) }
                val module = DivinationModule.fromRaw(item.system)
                // Parsing is redone only when resultJson changes. Malformed JSON or a non-object
                // root throws, and runCatching turns that into null so the fallback message shows
                // instead of a crash.
                val value = remember(item.resultJson) { runCatching { FlexValue(AppGraph.json.parseToJsonElement(item.resultJson).jsonObject) }.getOrNull() }
                // The board needs both a known module and a parsed value; if either is missing,
                // only the message is shown.
                if (module != null && value != null) { ExpandedBoardButton(module, value); ArchiveBoard(module, value) } else Text("这份档案暂时无法恢复盘面。", color = MXTheme.cinnabar, style = MXFont.body(13))
                // 72dp here plus the 14dp bottom padding (86dp) is more than the 80dp the ask
                // button covers (48dp height plus 16dp padding above and below), so the last
                // content can scroll clear of it.
                Spacer(Modifier.height(72.dp))
            }
        }
        // Placed after the Column in the Box so it is drawn over the scrolling body.
        Button(onAsk, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp).height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = MXTheme.mineralInk)) { askLabel() }
    }
    // While a save is running, outside taps and back do not close the dialog and both buttons are
    // disabled. Save also stays disabled while the draft title is blank.
    if (isRenaming(renamingState)) AlertDialog(onDismissRequest = { if (!isMutationBusy(mutationBusyState)) setRenaming(renamingState, false) }, confirmButton = { TextButton(onClick = { saveRename(vm, scope, mutationBusyState, item, titleState, renamingState, errorState) }, enabled = !isMutationBusy(mutationBusyState) && !readTitle(titleState).isBlank()) { Text(if (isMutationBusy(mutationBusyState)) "正在保存…" else "保存") } }, dismissButton = { TextButton(onClick = { setRenaming(renamingState, false) }, enabled = !isMutationBusy(mutationBusyState)) { renameCancelLabel() } }, title = { renameDialogTitle() }, text = { OutlinedTextField(readTitle(titleState), { setTitle(titleState, it) }, Modifier.fillMaxWidth(), label = { renameFieldLabel() }, singleLine = true) }, containerColor = MXTheme.paperWhite)
    // Same busy guard as rename, so the dialog cannot be dismissed while a delete is in flight.
    if (isDeleting(deletingState)) AlertDialog(onDismissRequest = { if (!isMutationBusy(mutationBusyState)) setDeleting(deletingState, false) }, confirmButton = { TextButton(onClick = { confirmDelete(vm, scope, mutationBusyState, item, onDismiss, errorState, deletingState) }, enabled = !isMutationBusy(mutationBusyState)) { Text(if (isMutationBusy(mutationBusyState)) "正在删除…" else "确认删除", color = MXTheme.cinnabar) } }, dismissButton = { TextButton(onClick = { setDeleting(deletingState, false) }, enabled = !isMutationBusy(mutationBusyState)) { deleteCancelLabel() } }, title = { deleteDialogTitle() }, text = { deleteDialogText() }, containerColor = MXTheme.paperWhite)
}
