/*
 * Shows a modal bottom sheet that links one archive entry to a subject. The choices are the
 * primary user, no subject, a related person loaded for the entry's owner, or a related person
 * created on the spot. A LaunchedEffect loads the related-person list, and every write runs
 * through AppGraph.repository in a coroutine guarded by a shared busy flag. Each async path first
 * captures a session operation token from appState, and only touches UI state or dismisses while
 * that token is still current, so results from a superseded session are dropped.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.ProfileSubject
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.UUID

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveSubjectSheet(
    item: ArchiveEntity,
    appState: BranoVioViewModel,
    onDismiss: () -> Unit,
) {
    // This scope is tied to the composition, so writes started from clicks are cancelled if the
    // sheet leaves composition mid-request.
    val scope = rememberCoroutineScope()
    // These plain remember values are lost when the activity is recreated, and then the list
    // simply loads again.
    var subjects by remember { mutableStateOf(emptyList<ProfileSubject>()) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter is the only way to rerun the loading effect for the same owner.
    var retry by remember { mutableIntStateOf(0) }
    var creating by rememberSaveable { mutableStateOf(false) }
    var draftName by rememberSaveable { mutableStateOf("") }
    var draftType by rememberSaveable { mutableStateOf("other") }
    // The id is generated once and saved across recreation, so repeated save taps after a failure
    // send the same id for the new person.
    val draftId = rememberSaveable { UUID.randomUUID().toString() }
    val ownerKey = item.ownerKey

    // This reruns whenever ownerKey changes or retry is incremented, and the previous run is
    // cancelled first.
    LaunchedEffect(ownerKey, retry) {
        loading = true
        error = null
        // The token is taken before the request, so a list that arrives after the session has
        // changed is discarded instead of shown.
        val operation = appState.captureSessionOperation()
        try {
            val loaded = AppGraph.repository.profileSubjects(item.ownerKey)
            if (appState.isSessionOperationCurrent(operation)) subjects = loaded
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect ends quietly instead of
            // reporting an error.
            throw cancelled
        } catch (failure: Exception) {
            // The failure goes to handleProtectedError along with its token, and the message is
            // shown only if that session is still current.
            appState.handleProtectedError(failure, operation)
            if (appState.isSessionOperationCurrent(operation)) {
                error = ApiException.friendly(failure)
            }
        } finally {
            // This runs on cancellation too. A run cancelled by a retry clears loading, and the
            // new run immediately sets it back to true.
            loading = false
        }
    }

    // While a write is in flight, further taps return early. The sheet closes only after a
    // successful bind in the current session; on failure it stays open and shows the error.
    fun bind(subject: ArchiveSubject) {
        if (busy) return
        busy = true
        error = null
        val operation = appState.captureSessionOperation()
        scope.launch {
            try {
                AppGraph.repository.bindSubject(item, subject)
                if (appState.isSessionOperationCurrent(operation)) onDismiss()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                appState.handleProtectedError(failure, operation)
                if (appState.isSessionOperationCurrent(operation)) {
                    error = ApiException.friendly(failure)
                }
            } finally {
                // Clearing busy in finally makes the sheet dismissable again after failure or
                // cancellation, not just after success.
                busy = false
            }
        }
    }

    // While saving, the sheet can neither be swiped away nor dismissed.
    val sheetState =
        rememberModalBottomSheetState(skipPartiallyExpanded = true) {
            // This returns false only when the target is Hidden while busy is true; every other
            // transition is allowed.
            it != SheetValue.Hidden || !busy
        }
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = sheetState,
        containerColor = MXTheme.paperCream,
    ) {
        // imePadding keeps the name field above the keyboard, and verticalScroll lets the content
        // exceed the sheet height.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 28.dp)
                    .testTag("archive-subject-sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "标注命主",
                style = MXFont.heading(22),
            )
            Text(
                item.title,
                style = MXFont.body(14),
                color = MXTheme.textSecondary,
            )
            Text(
                "请选择这份命卷对应的人。未指定命主的命卷仍可解读。",
                style = MXFont.body(13),
                color = MXTheme.textMuted,
            )
            // The bar shows only during writes; the initial list load shows text instead.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = MXTheme.mineralInk)
            error?.let {
                Text(
                    it,
                    color = MXTheme.cinnabar,
                    style = MXFont.body(13),
                )
            }
            // The self choice uses kind "primary_user" with a null id.
            SubjectChoice("本人", busy) {
                bind(ArchiveSubject("primary_user", null, "本人", "self"))
            }
            // The unassigned choice binds an ArchiveSubject built entirely from its default
            // arguments.
            SubjectChoice("未指定命主", busy) { bind(ArchiveSubject()) }
            HorizontalDivider(color = MXTheme.folioRule)
            Text(
                "关系人",
                style = MXFont.heading(16),
            )
            // Loading takes precedence over error. Because bind failures also set error, a failed
            // bind swaps the status text for the retry button, and tapping it reloads the list.
            if (loading) {
                Text(
                    "正在读取关系人…",
                    style = MXFont.body(13),
                )
            } else if (error != null) {
                TextButton(
                    onClick = { retry += 1 },
                    enabled = !busy,
                ) { Text("重试") }
            } else if (subjects.isEmpty()) {
                Text(
                    "还没有关系人",
                    color = MXTheme.textMuted,
                    style = MXFont.body(13),
                )
            }
            // Subjects render whatever the status branch above shows. During a reload the previous
            // list stays visible, because subjects is only replaced on success.
            subjects.forEach { subject ->
                SubjectChoice(subject.displayName, busy) {
                    bind(
                        ArchiveSubject(
                            "secondary_person",
                            subject.id,
                            subject.displayName,
                            subject.type,
                        ),
                    )
                }
            }
            // Once the form is opened it stays open until the sheet is dismissed, since nothing
            // sets creating back to false.
            if (!creating) {
                TextButton(
                    onClick = { creating = true },
                    enabled = !busy,
                ) { Text("新增关系人") }
            } else {
                OutlinedTextField(
                    value = draftName,
                    onValueChange = { draftName = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("称呼") },
                    singleLine = true,
                )
                // The first string of each pair is stored as the type and the second is the chip
                // label. draftType starts as "other", so that chip is preselected.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(
                        "partner" to "伴侣",
                        "family" to "家人",
                        "friend" to "朋友",
                        "colleague" to "同事",
                        "other" to "其他",
                    ).forEach { (id, label) ->
                        FilterChip(
                            selected = draftType == id,
                            onClick = { draftType = id },
                            label = { Text(label) },
                            enabled = !busy,
                        )
                    }
                }
                Text(
                    "请先取得对方同意。同名关系人不会自动合并。",
                    color = MXTheme.textMuted,
                    style = MXFont.caption(12),
                )
                // Two calls run in sequence. If saving the person succeeds but binding fails, the
                // person stays saved and the error is shown, and a retry resends the same draftId.
                Button(
                    onClick = {
                        if (!busy) {
                            busy = true
                            error = null
                            val operation = appState.captureSessionOperation()
                            scope.launch {
                                try {
                                    val profile =
                                        AppGraph.repository.saveProfileSubject(
                                            item.ownerKey,
                                            ProfileSubject(
                                                id = draftId,
                                                displayName = draftName.trim(),
                                                type = draftType,
                                            ),
                                        )
                                    // The bind uses the id, name and type returned by
                                    // saveProfileSubject rather than the draft values.
                                    AppGraph.repository.bindSubject(
                                        item,
                                        ArchiveSubject(
                                            "secondary_person",
                                            profile.id,
                                            profile.displayName,
                                            profile.type,
                                        ),
                                    )
                                    if (appState.isSessionOperationCurrent(operation)) onDismiss()
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (failure: Exception) {
                                    appState.handleProtectedError(failure, operation)
                                    if (appState.isSessionOperationCurrent(operation)) {
                                        error = ApiException.friendly(failure)
                                    }
                                } finally {
                                    busy = false
                                }
                            }
                        }
                    },
                    enabled = !busy && draftName.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = MXTheme.mineralInk),
                ) { Text("保存") }
            }
            // Cancel is disabled while busy, and its label switches to a saving message to match
            // the locked sheet.
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(if (busy) "正在保存…" else "取消")
            }
        }
    }
}

/**
 * Draws one tappable subject row. The 48 dp minimum height keeps a usable touch target, and the
 * click is disabled while busy so a second write cannot start.
 */
@Composable
private fun SubjectChoice(
    title: String,
    busy: Boolean,
    action: () -> Unit,
) {
    Text(
        title,
        style = MXFont.body(16),
        color = MXTheme.inkBlack,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(enabled = !busy, onClick = action)
                .padding(vertical = 12.dp),
    )
}
