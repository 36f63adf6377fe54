package com.branovio.xuanji.features.archive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity

/*
 * Archive screen: keeps the search, section and selection state, shows the
 * subject sheet for the selected subject and either the detail of the
 * selected entry or the list of the current owner's entries.
 */
@Composable
fun ArchiveView(appState: BranoVioViewModel, onAsk: (ArchiveEntity) -> Unit, modifier: Modifier = Modifier, onSignIn: () -> Unit = {}) {
    val archives by appState.archives.collectAsStateWithLifecycle()
    val state by appState.ui.collectAsStateWithLifecycle()
    // A signed-in user's entries are keyed by their id; every signed-out session shares one guest
    // key.
    val ownerKey = state.user?.let { "user:${it.id}" } ?: "guest:android"
    var system by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var searchVisible by rememberSaveable { mutableStateOf(false) }
    var section by rememberSaveable { mutableStateOf("charts") }
    // Selections are reset whenever the owner changes.
    val detailId = rememberSaveable(ownerKey) { mutableStateOf<String?>(null) }
    val subjectId = rememberSaveable(ownerKey) { mutableStateOf<String?>(null) }
    // Matching the owner too means an id left from another owner finds nothing instead of a
    // foreign entry.
    val detail = archives.firstOrNull { it.localId == detailId.value && it.ownerKey == ownerKey }
    val subject = archives.firstOrNull { it.localId == subjectId.value && it.ownerKey == ownerKey }
    // The subject sheet is drawn over either the detail or the list; dismissing it only clears the
    // subject.
    if (subject != null) ArchiveSubjectSheet(subject, appState) { subjectId.value = null }
    // A null system or blank query drops that filter; text matching ignores case over title and
    // summary.
    val shown = archives.filter {
        it.ownerKey == ownerKey &&
            (system == null || it.system == system) &&
            (query.isBlank() || it.title.contains(query, ignoreCase = true) || it.summary.contains(query, ignoreCase = true))
    }
    if (detail != null && detail.ownerKey == ownerKey) {
        ArchiveDetail(
            detail,
            appState,
            { detailId.value = null },
            {
                // The detail is cleared after asking so a return lands on the list.
                onAsk(detail)
                detailId.value = null
            },
            { subjectId.value = detail.localId },
            modifier
        )
        // Returning here keeps the list from being composed under the detail.
        return
    }
    // Unlike shown, this ignores the system and query filters.
    val all = archives.filter { it.ownerKey == ownerKey }
    val hasUser = state.user != null
    // Toggling search always switches to the charts section, and closing it empties the query.
    ArchiveReplicaContent(
        shown = shown,
        all = all,
        hasUser = hasUser,
        system = system,
        query = query,
        searchVisible = searchVisible,
        section = section,
        onSectionChange = {
            section = it
            searchVisible = false
        },
        onSystemChange = { system = it },
        onQueryChange = { query = it },
        onSearchVisibleChange = {
            section = "charts"
            searchVisible = it
            if (!it) query = ""
        },
        onSync = appState::enqueueSync,
        onDetailSelect = { detailId.value = it.localId },
        content = {
            ArchiveBody(
                ownerKey = ownerKey,
                onAsk = onAsk,
                onSignIn = onSignIn,
                appState = appState
            )
        },
        onSubjectSelect = { subjectId.value = it.localId },
        modifier = modifier
    )
}
