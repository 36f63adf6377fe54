package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioUiState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.storage.ArchiveEntity

/**
 * Reading value here subscribes the calling composition to changes in the list.
 */
private fun readArchives(
    state: State<List<ArchiveEntity>>,
): List<ArchiveEntity> = state.value

private fun readAccount(
    state: State<BranoVioUiState>,
): BranoVioUiState = state.value

/**
 * These accessors only forward to value. The name records which state a call site means, and any
 * MutableState<String> accepts system, searchQuery, selectedSection and natalSubjectId alike.
 */
private var MutableState<String>.system: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.searchQuery: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.showSearch: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.selectedSection: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String?>.selectedArchiveId: String?
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.natalSubjectId: String
    get() = value
    set(value) { this.value = value }

private fun askAndClear(
    onAsk: (ArchiveEntity) -> Unit,
    item: ArchiveEntity,
    selected: MutableState<String?>,
) {
    // Clearing comes before onAsk, so a selection that onAsk sets again is kept rather than wiped
    // afterwards.
    selected.selectedArchiveId = null
    onAsk(item)
}

@Composable
private fun archiveNatalProfile(
    owner: String,
    onAsk: (ArchiveEntity) -> Unit,
    onSignIn: () -> Unit,
    appState: BranoVioViewModel,
) {
    // 按 owner 重建，切换账号时不保留旧的 remember 状态。
    androidx.compose.runtime.key(owner) {
        // Keyed on appState, so NatalProfileView gets the same function reference on every
        // recomposition. The surrounding key(owner) still makes a fresh one when the owner
        // changes.
        val viewAction = remember(appState) { appState::recomputeNatal }
        NatalProfileView(
            accountOwner = owner,
            onAsk = onAsk,
            onSignIn = onSignIn,
            action = viewAction
        )
    }
}

@Composable
fun ArchiveReplicaContent(
    archives: List<ArchiveEntity>,
    allArchives: List<ArchiveEntity>,
    signedIn: Boolean,
    selectedSystem: String,
    query: String,
    searchVisible: Boolean,
    section: String,
    onSection: (String) -> Unit,
    onSystem: (String) -> Unit,
    onQuery: (String) -> Unit,
    onSearchVisible: (Boolean) -> Unit,
    onSync: () -> Unit,
    onOpen: (ArchiveEntity) -> Unit,
    profile: @Composable () -> Unit,
    onAssign: (ArchiveEntity) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only the "profile" section gets the white background; every other section value falls back
    // to cream.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(if (section == "profile") MXTheme.paperWhite else MXTheme.paperCream)
            .testTag("archive-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize fills the Box without adding to its measured size, so the LazyColumn
        // alone sets it.
        Image(
            painter = painterResource(R.drawable.qingyipapertexture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.10f,
        )
        // The ink scene is drawn over the texture and is left out for "profile".
        if (section != "profile") {
            Image(
                painter = painterResource(R.drawable.inkscenearchiverefined),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.82f,
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 108.dp),
        ) {
            ArchiveReplicaItems(
                section = section,
                searchVisible = searchVisible,
                archives = archives,
                onSearchVisible = onSearchVisible,
                onSection = onSection,
                profile = profile,
                query = query,
                onQuery = onQuery,
                allArchives = allArchives,
                onAssign = onAssign,
                onOpen = onOpen,
                signedIn = signedIn,
                onSync = onSync,
                selectedSystem = selectedSystem,
                onSystem = onSystem,
            )
        }
    }
}
