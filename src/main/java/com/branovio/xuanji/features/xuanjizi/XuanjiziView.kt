/*
 * Builds the chat tab from the stored session, which supplies a token and an owner key, or a guest
 * key when there is no session. It binds the chat view model to that owner and keeps a persona, a
 * response mode and a plan flag for each owner. An effect stages any attached archive onto the
 * draft, first syncing it when it has no cloud id. The list shows the conversation followed by
 * status rows. Saveable flags open and close the sheets and dialogs. Sending the draft clears the
 * attachment and the one-shot plan flag only when chat.send reports success.
 */
@file:JvmName("XuanjiziViewScreen")

package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.coroutines.launch

/**
 * The 玄机子 tab: binds the chat to the signed-in account (or the guest), lists the current
 * conversation and sends from the composer. Signed out, sending asks for sign-in.
 */
@Composable
fun XuanjiziView(
    vm: BranoVioViewModel,
    onRequestAccount: () -> Unit,
    onOpenModule: (DivinationModule) -> Unit,
    onComposerFocusChange: (Boolean) -> Unit = {},
) {
    // viewModel() ties XuanjiziViewModel to the nearest ViewModelStoreOwner, so the conversation
    // survives recomposition; all four flows are collected with lifecycle awareness.
    val chat: XuanjiziViewModel = viewModel()
    val appState by vm.ui.collectAsStateWithLifecycle()
    val ui by chat.ui.collectAsStateWithLifecycle()
    val feedback by chat.answerFeedback.state.collectAsStateWithLifecycle()
    val archives by vm.archives.collectAsStateWithLifecycle()
    // The stored session is read again whenever the app's signed-in user changes.
    val session = remember(appState.user, appState.authenticationStatus) { AppGraph.tokenStore.session() }
    // session pairs a token (first) with an owner key (second); with no session the token is null,
    // the owner falls back to the guest key and signedIn is false.
    val token = session?.first
    val owner = session?.second ?: "guest:android"
    val signedIn = session != null
    // Keyed on owner and token, so signing in or out rebinds the chat to the other key.
    LaunchedEffect(owner, token) { chat.bindOwner(owner, token) }
    // Keyed on owner, so switching account starts from a default persona and no error instead of
    // showing the previous owner's.
    val personaState = remember(owner) { mutableStateOf(XuanjiziPersona()) }
    val personaErrorState = remember(owner) { mutableStateOf<String?>(null) }
    // Restarted, and the old collection cancelled, when the owner changes; a null or undecodable
    // stored value falls back to a default XuanjiziPersona instead of throwing.
    LaunchedEffect(owner) {
        AppGraph.preferences.xuanjiziPersona(owner).collect { raw ->
            personaState.value = raw?.let { runCatching { AppGraph.json.decodeFromString(XuanjiziPersona.serializer(), it) }.getOrNull() } ?: XuanjiziPersona()
        }
    }
    // Mode is "normal" or "quick", as toggled by changeQuick below; rememberSaveable keyed on
    // owner keeps it across configuration changes but resets it for a new owner.
    val responseModeState = rememberSaveable(owner) { mutableStateOf("normal") }
    val planOnceState = rememberSaveable(owner) { mutableStateOf(false) }
    // A non-empty list opens XuanjiziArtifactSheet at the end of this function; setting it back to
    // empty closes the sheet.
    val visibleArtifactIdsState = remember(owner) { mutableStateOf(emptyList<String>()) }
    var showActions by rememberSaveable { mutableStateOf(false) }
    var showHistory by rememberSaveable { mutableStateOf(false) }
    var showWheel by rememberSaveable { mutableStateOf(false) }
    var showArchives by rememberSaveable { mutableStateOf(false) }
    var showPreferences by rememberSaveable { mutableStateOf(false) }
    // True only while the attach effect syncs or stages an archive; it drives the preparing row in
    // the list.
    var preparing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A paused job that can resume counts as busy too, so sending, clarifying, feedback and
    // detaching stay blocked until it is resumed or stopped.
    val busy = ui.streaming || ui.canResume
    val draft = ui.draft
    // An archive attached here or from the archive tab is synced if needed, then staged on the draft;
    // a guest archive imported after sign-in comes back with the new owner key and is staged then.
    val attached = appState.attachedArchive
    // The key is whether a draft exists, not the draft itself, so typing in the question does not
    // restart this effect; it reruns when the attachment, its owner key or the owner changes.
    LaunchedEffect(attached?.localId, attached?.ownerKey, owner, draft != null) {
        val archive = attached ?: return@LaunchedEffect
        // Returns early when there is no draft yet, or when the archive is already the staged one,
        // so each attachment is staged at most once.
        if (draft == null || draft.localArchiveId == archive.localId) return@LaunchedEffect
        // A guest is sent to sign in and the attachment is kept, so the owner change after sign-in
        // reruns this effect.
        if (!signedIn) { onRequestAccount(); return@LaunchedEffect }
        preparing = true
        try {
            // An archive with no cloud id is prepared first; a null result leaves the draft
            // unstaged, and the finally block clears preparing even if a key change cancels the
            // effect.
            val ready = if (archive.cloudId.isNullOrBlank()) vm.prepareInterpretation(archive) else archive
            if (ready != null) chat.stageArchive(ready.localId)
        } finally { preparing = false }
    }
    // Clarification replies use the same token and the same persona, mode and plan holders as the
    // composer.
    val sendQuery = sendQueryHandler(chat, token, vm, personaState, responseModeState, planOnceState)
    // Signed out, this only asks for an account and leaves the draft as it is; otherwise a true
    // result from send detaches the archive and resets the plan flag, so a plan applies to one
    // send only.
    val sendDraft = {
        val question = draft?.question.orEmpty()
        if (!signedIn) onRequestAccount()
        else if (chat.send(question, token.orEmpty(), draft?.artifactId, personaState.value, responseModeState.value, planOnceState.value)) {
            vm.attachArchive(null)
            planOnceState.value = false
        }
    }
    // Only synced archives can be referenced by messages, so they are indexed by cloudId; the
    // filter makes the non-null assertion hold, and on duplicate cloudIds associateBy keeps the
    // last one.
    val linkedArchives = remember(archives) { archives.filter { !it.cloudId.isNullOrBlank() }.associateBy { it.cloudId!! } }
    // Recomputed only when the messages or the linked map change, not on every recomposition.
    val inline = remember(ui.messages, linkedArchives) { inlineConversationArchives(ui.messages, linkedArchives) }
    // Null when there is no draft or when the draft's localArchiveId matches no listed archive.
    val stagedArchive = archives.firstOrNull { it.localId == draft?.localArchiveId }
    val listState = rememberLazyListState()
    // The last message's length is a key so that each streamed chunk scrolls again;
    // coerceAtLeast(1) keeps the index at 0 rather than -1 before the list has measured any item.
    LaunchedEffect(ui.messages.size, ui.messages.lastOrNull()?.content?.length, ui.canResume) {
        if (ui.messages.isNotEmpty()) listState.scrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1)
    }
    ChatPaper(Modifier.testTag("xuanjizi-view")) {
        Column(Modifier.fillMaxSize().imePadding()) {
            // History and actions only raise flags; a new conversation goes straight to the chat
            // view model.
            ChatFolioHeader(busy, { showActions = true }, { showHistory = true }, chat::newConversation)
            LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("xuanjizi-messages"), listState, PaddingValues(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // For an empty conversation, a signed-in user gets a welcome whose prompts fill
                // the draft, and a guest gets a static welcome.
                if (ui.messages.isEmpty()) {
                    if (signedIn) item { ChatFolioWelcome(true) { prompt -> chat.editDraft(prompt) } }
                    else item(content = `ComposableSingletons$XuanjiziViewKt`.welcomeItem)
                }
                // For guests the sign-in button stays in the list, even when there are messages.
                if (!signedIn) item {
                    Button(onRequestAccount, Modifier.fillMaxWidth().testTag("xuanjizi-sign-in"), colors = ButtonDefaults.buttonColors(MXTheme.inkBlack), content = `ComposableSingletons$XuanjiziViewKt`.signInButtonContent)
                }
                // Items are keyed by message id so their state follows the message as others
                // arrive; clarifying needs a signed-in user and no busy job, feedback is offered
                // only on assistant messages for signed-in users, and opening archives as a guest
                // asks for sign-in.
                items(ui.messages, key = { it.id }) { message ->
                    Bubble(
                        message = message,
                        owner = owner,
                        openModule = onOpenModule,
                        clarificationEnabled = signedIn && !busy,
                        onClarify = sendQuery,
                        onNatalResume = artifactFollowUpHandler(chat, token, owner, ui.sessionId, draft, message, vm, personaState, responseModeState, planOnceState),
                        onDeepReport = artifactFocusHandler(chat, token, personaState),
                        onFeedback = if (signedIn && message.role == "assistant") openFeedbackHandler(chat, message) else null,
                        feedbackEnabled = !busy,
                        inlineArchives = inline[message.id].orEmpty(),
                        openArchives = if (signedIn) visibleArtifactIdsHandler(visibleArtifactIdsState) else signInRequestHandler(onRequestAccount),
                    )
                }
                // The activity text is shown only while streaming, so a stale activity is not
                // shown after the stream ends.
                ui.activity?.takeIf { ui.streaming }?.let { activity -> item { Text(activity, color = MXTheme.textSecondary, style = MXFont.body(14), modifier = Modifier.testTag("xuanjizi-activity")) } }
                // The uncertain notice takes precedence; the restored-draft notice needs an
                // auth_required status and a non-blank question.
                if (draft?.status == "uncertain") item(content = `ComposableSingletons$XuanjiziViewKt`.uncertainDraftNotice)
                else if (draft?.status == "auth_required" && draft.question.isNotBlank()) item(content = `ComposableSingletons$XuanjiziViewKt`.restoredDraftNotice)
                (ui.notice ?: ui.error)?.let { text -> item { Text(text, color = MXTheme.cinnabar, style = MXFont.body(14), modifier = Modifier.testTag("xuanjizi-error")) } }
                // Resume and stop both need the token and appear only for a paused job, not during
                // a live stream.
                if (ui.canResume && !ui.streaming && token != null) item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton({ chat.resume(token) }, Modifier.testTag("xuanjizi-resume"), content = `ComposableSingletons$XuanjiziViewKt`.resumeLabel)
                        TextButton({ chat.cancel(token) }, Modifier.testTag("xuanjizi-stop-job"), content = `ComposableSingletons$XuanjiziViewKt`.stopJobLabel)
                    }
                }
                // Shown only while the attach effect is preparing an archive.
                if (preparing) item(content = `ComposableSingletons$XuanjiziViewKt`.preparingChartItem)
                // Detaching clears both the draft link and the app-level attachment, so the attach
                // effect does not stage the archive again when it next runs.
                if (stagedArchive != null) item {
                    Row {
                        Text(stagedArchive.title, Modifier.weight(1f).padding(top = 12.dp), color = MXTheme.inkBlack, style = MXFont.body(14))
                        TextButton({ chat.detachDraftArchive(); vm.attachArchive(null) }, enabled = !busy, content = `ComposableSingletons$XuanjiziViewKt`.detachChartLabel)
                    }
                }
            }
            // The composer is disabled until a draft exists. During a stream the same button
            // cancels, which needs a token; otherwise it sends, which needs a non-blank question
            // and no busy job.
            ChatFolioComposer(
                value = draft?.question.orEmpty(),
                edit = { chat.editDraft(it) },
                enabled = draft != null,
                streaming = ui.streaming,
                sendEnabled = !busy && draft?.question?.isNotBlank() == true,
                openActions = { showActions = true },
                sendOrStop = { if (ui.streaming) token?.let(chat::cancel) else sendDraft() },
                onFocus = onComposerFocusChange,
                modeLabel = if (responseModeState.value == "quick") "快速回答" else null,
            )
        }
    }
    // Each entry closes the actions sheet before raising its own flag, so only one sheet is shown
    // at a time; the quick toggle flips between "quick" and "normal".
    if (showActions) ChatActionsSheet(
        signedIn, busy, responseModeState.value == "quick", planOnceState.value,
        openWheel = { showActions = false; showWheel = true },
        openArchives = { showActions = false; showArchives = true },
        openPreferences = { showActions = false; showPreferences = true },
        changeQuick = { responseModeState.value = if (responseModeState.value == "quick") "normal" else "quick" },
        changePlan = { planOnceState.value = !planOnceState.value },
        close = { showActions = false },
    )
    // Opening and deleting pass token.orEmpty(), so a guest sends an empty token; opening a
    // conversation also closes the sheet.
    if (showHistory) ChatHistorySheet(
        ui.histories, ui.sessionId, ui.error,
        close = { showHistory = false },
        open = { id -> chat.openConversation(id, token.orEmpty()); showHistory = false },
        delete = { id -> chat.deleteConversation(id, token.orEmpty()) },
    )
    if (showWheel) ModuleWheelPicker({ showWheel = false }, { module -> showWheel = false; onOpenModule(module) })
    // Picking an archive only sets the app attachment and closes the dialog; staging it on the
    // draft is left to the attach effect above.
    if (showArchives) Dialog({ showArchives = false }) {
        ChatPaper(Modifier.testTag("xuanjizi-archive-picker")) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Row {
                    Text("添加档案", Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.title(22))
                    IconButton({ showArchives = false }, content = `ComposableSingletons$XuanjiziViewKt`.closeIcon)
                }
                LazyColumn {
                    if (archives.isEmpty()) item(content = `ComposableSingletons$XuanjiziViewKt`.noArchivesItem)
                    items(archives, key = { it.localId }) { archive ->
                        Text(
                            archive.title,
                            Modifier.fillMaxWidth().clickable(onClick = ArchiveAttachAction({ vm.attachArchive(it); showArchives = false }, archive)).padding(vertical = 12.dp).testTag("xuanjizi-archive-${archive.localId}"),
                            color = MXTheme.inkBlack,
                            style = MXFont.body(16),
                        )
                    }
                }
            }
        }
    }
    // The sheet needs a token, because saving goes to the account.
    if (showPreferences && token != null) {
        // An unkeyed remember holds the edit copy only while the sheet is in the composition, so
        // cancelling discards it and reopening starts from the current persona.
        var edited by remember { mutableStateOf(personaState.value) }
        ChatDetailSheet("回应偏好", { showPreferences = false }) {
            OutlinedTextField(
                edited.customInstructions,
                { edited = edited.copy(customInstructions = it) },
                Modifier.fillMaxWidth().testTag("xuanjizi-persona-custom"),
                label = `ComposableSingletons$XuanjiziViewKt`.customRequestLabel,
            )
            personaErrorState.value?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(14)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Restoring the defaults changes only the edit copy; nothing is stored until save.
                TextButton({ edited = XuanjiziPersona() }, content = `ComposableSingletons$XuanjiziViewKt`.restoreDefaultsLabel)
                TextButton({ showPreferences = false }, content = `ComposableSingletons$XuanjiziViewKt`.cancelLabel)
                // Saves the normalized copy; the sheet closes only when savePersona leaves no
                // error, and otherwise the error is shown above the buttons.
                TextButton({
                    scope.launch {
                        savePersona(token, owner, edited.normalized(), personaState, personaErrorState)
                        if (personaErrorState.value == null) showPreferences = false
                    }
                }, Modifier.testTag("xuanjizi-persona-save"), content = `ComposableSingletons$XuanjiziViewKt`.saveLabel)
            }
        }
    }
    // The feedback sheet shows while the feedback state names a message; closing it goes through
    // answerFeedback itself.
    if (feedback.messageId != null) AnswerFeedbackSheet(feedback, chat::submitAnswerFeedback, chat.answerFeedback::close)
    // If the artifact sheet reports the session as unauthorized, it is closed and sign-in is
    // requested.
    if (visibleArtifactIdsState.value.isNotEmpty() && token != null) XuanjiziArtifactSheet(
        visibleArtifactIdsState.value, owner, token,
        onUnauthorized = { visibleArtifactIdsState.value = emptyList(); onRequestAccount() },
        close = { visibleArtifactIdsState.value = emptyList() },
    )
}
