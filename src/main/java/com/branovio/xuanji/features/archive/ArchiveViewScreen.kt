/*
 * Shows the archive tab for the current owner, where the owner is the signed-in user or a guest
 * key. ArchiveView reads the archive list and UI state from the view model, keeps the filter,
 * search, section and selection state, and derives the owner-scoped lists. It then hands them to
 * ArchiveContent, which builds its LazyColumn through ArchiveItems. Selecting a row opens
 * ArchiveDetail in place of the list. Assigning a subject shows ArchiveSubjectSheet over whichever
 * view is on screen. ArchiveDetail sends rename and delete through saveRename and confirmDelete,
 * and one busy flag locks its header buttons and dialogs while either change runs.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.PersonAddAlt
import com.branovio.xuanji.core.model.DivinationModule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.rememberCoroutineScope
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.board.ExpandedBoardButton
import kotlinx.serialization.json.jsonObject

/*
 * Archive screen: keeps the search, section and selection state, shows the
 * subject sheet for the selected subject and either the detail of the
 * selected entry or the list of the current owner's entries.
 */
@Composable
fun ArchiveView(appState: BranoVioViewModel, onAsk: (ArchiveEntity) -> Unit, modifier: Modifier = Modifier, onRequestAccount: () -> Unit = {}) {
    val archives by appState.archives.collectAsStateWithLifecycle()
    val state by appState.ui.collectAsStateWithLifecycle()
    // The owner key scopes every lookup and filter below; a user with id 42 gives "user:42", and
    // no user gives "guest:android".
    val ownerKey = state.user?.let { "user:${it.id}" } ?: "guest:android"
    // A null system means no module filter, so every system passes the shown filter.
    var system by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var searchVisible by rememberSaveable { mutableStateOf(false) }
    // Section is one of the strings "charts" or "profile"; ArchiveItems and ArchiveContent compare
    // against "profile" and treat anything else as the charts view.
    var section by rememberSaveable { mutableStateOf("charts") }
    // Selections are reset whenever the owner changes.
    val detailId = rememberSaveable(ownerKey) { mutableStateOf<String?>(null) }
    val subjectId = rememberSaveable(ownerKey) { mutableStateOf<String?>(null) }
    // Both lookups also match ownerKey, so an id left over from another owner resolves to null
    // rather than to a foreign entry.
    val detail = archives.firstOrNull { it.localId == detailId.value && it.ownerKey == ownerKey }
    val subject = archives.firstOrNull { it.localId == subjectId.value && it.ownerKey == ownerKey }
    // The sheet is composed before the early return below, so it can appear over both the detail
    // view and the list; dismissing it clears subjectId.
    if (subject != null) ArchiveSubjectSheet(subject, appState) { subjectId.value = null }
    // Owner, system and text filters all must pass; a query "wu" keeps an entry whose title or
    // summary contains "Wu" in any case, and a blank query keeps every entry of the owner.
    val shown = archives.filter {
        it.ownerKey == ownerKey &&
            (system == null || it.system == system) &&
            (query.isBlank() || it.title.contains(query, ignoreCase = true) || it.summary.contains(query, ignoreCase = true))
    }
    // While an entry is selected, the detail view replaces the whole list for this composition.
    if (detail != null && detail.ownerKey == ownerKey) {
        ArchiveDetail(
            detail,
            appState,
            { detailId.value = null },
            {
                // onAsk receives the entry before the selection is cleared, so the caller still
                // gets the entry even though the detail closes on the next recomposition.
                onAsk(detail)
                detailId.value = null
            },
            { subjectId.value = detail.localId },
            modifier
        )
        // Returning here skips ArchiveContent, so the list, its filters and the profile are not
        // composed while the detail is open.
        return
    }
    // Unlike shown, this list ignores the system filter and the query; ArchiveItems uses it for
    // the latest folio and the synced count, so those stay the same while the user searches.
    val all = archives.filter { it.ownerKey == ownerKey }
    val hasUser = state.user != null
    // Because system is a nullable String, only the overload whose selectedSystem is String? fits
    // this call. Opening search through onSearchVisible also forces the "charts" section, and
    // closing it empties the query.
    ArchiveContent(
        archives = shown,
        allArchives = all,
        signedIn = hasUser,
        selectedSystem = system,
        query = query,
        searchVisible = searchVisible,
        section = section,
        onSection = {
            section = it
            // The search field goes away with the section change, so its query goes too.
            searchVisible = false
            query = ""
        },
        onSystem = { system = it },
        onQuery = { query = it },
        onSearchVisible = {
            section = "charts"
            searchVisible = it
            if (!it) query = ""
        },
        onSync = appState::enqueueSync,
        onOpen = { detailId.value = it.localId },
        profile = {
            archiveNatalProfile(
                owner = ownerKey,
                onAsk = onAsk,
                onSignIn = onRequestAccount,
                appState = appState
            )
        },
        onAssign = { subjectId.value = it.localId },
        modifier = modifier
    )
}

/**
 * Returns the current value of the given archive state; reading it inside composition subscribes
 * the caller to later changes.
 */
private fun readArchives(
    state: State<List<ArchiveEntity>>,
): List<ArchiveEntity> = state.value

/**
 * Returns the current UI state value, in the same way as readArchives.
 */
private fun readAccount(
    state: State<BranoVioUiState>,
): BranoVioUiState = state.value

/**
 * This and the following extension properties expose a MutableState's value under a named
 * property; each reads and writes value directly.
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

/**
 * Clears the selection before calling onAsk, so the item passed in is the only reference the
 * callback gets.
 */
private fun askAndClear(
    onAsk: (ArchiveEntity) -> Unit,
    item: ArchiveEntity,
    selected: MutableState<String?>,
) {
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
        // The method reference is remembered per view model, so NatalProfileView receives the same
        // function instance across recompositions.
        val recomputeNatal = remember(appState) { appState::recomputeNatal }
        NatalProfileView(
            accountOwner = owner,
            onAsk = onAsk,
            onSignIn = onSignIn,
            recomputeNatal = recomputeNatal
        )
    }
}

@Composable
fun ArchiveContent(
    archives: List<ArchiveEntity>,
    allArchives: List<ArchiveEntity>,
    signedIn: Boolean,
    selectedSystem: String?,
    query: String,
    searchVisible: Boolean,
    section: String,
    onSection: (String) -> Unit,
    onSystem: (String?) -> Unit,
    onQuery: (String) -> Unit,
    onSearchVisible: (Boolean) -> Unit,
    onSync: () -> Unit,
    onOpen: (ArchiveEntity) -> Unit,
    profile: @Composable () -> Unit,
    onAssign: (ArchiveEntity) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The profile section sits on paperWhite and the charts section on paperCream; the test tag
    // lets UI tests locate the screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(if (section == "profile") MXTheme.paperWhite else MXTheme.paperCream)
            .testTag("archive-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The paper texture fills the box at 10% opacity under everything else.
        Image(
            painter = painterResource(R.drawable.qingyipapertexture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.10f,
        )
        // The ink scene sits over the texture at 82% opacity and is left out for the profile
        // section, which keeps a plain white page.
        if (section != "profile") {
            Image(
                painter = painterResource(R.drawable.inkscenearchiverefined),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.82f,
            )
        }
        // The 108dp bottom padding lets the last row scroll clear of whatever overlays the bottom
        // of the screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 108.dp),
        ) {
            ArchiveItems(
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

// Builds the lazy list content of the archive screen: masthead, section picker, search field,
// latest folio, cloud status, filter rail and the archive list.
@Composable fun ArchiveContent(
  section: String,
  searchVisible: Boolean,
  archives: List<ArchiveEntity>,
  allArchives: List<ArchiveEntity>,
  query: String,
  signedIn: Boolean,
  selectedSystem: String,
  onSearchVisible: (Boolean) -> Unit,
  onSection: (String) -> Unit,
  onQuery: (String) -> Unit,
  onAssign: (ArchiveEntity) -> Unit,
  onOpen: (ArchiveEntity) -> Unit,
  onSync: () -> Unit,
  onSystem: (String?) -> Unit,
  modifier: Modifier = Modifier,
  profile: @Composable () -> Unit = {},
) {
  // The list state is remembered here, so the scroll position survives recomposition of this
  // overload but not leaving the composable.
  val lazyListState = rememberLazyListState()

  // This overload paints MXTheme.surface with no texture or scene images and uses its own padding
  // and 8dp item spacing.
  Box(modifier = modifier.fillMaxSize().background(MXTheme.surface)) {
    LazyColumn(
      state = lazyListState,
      contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 160.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      ArchiveItems(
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

/**
 * Adds items to the enclosing LazyColumn instead of composing directly, so both ArchiveContent
 * overloads share one item layout. The masthead and section picker come first. Then comes either
 * the profile slot or the charts stack: search field, heading, latest folio, cloud status, filter
 * rail and rows.
 */
fun LazyListScope.ArchiveItems(
  section: String,
  searchVisible: Boolean,
  archives: List<ArchiveEntity>,
  onSearchVisible: (Boolean) -> Unit,
  onSection: (String) -> Unit,
  profile: @Composable () -> Unit,
  query: String,
  onQuery: (String) -> Unit,
  allArchives: List<ArchiveEntity>,
  onAssign: (ArchiveEntity) -> Unit,
  onOpen: (ArchiveEntity) -> Unit,
  signedIn: Boolean,
  onSync: () -> Unit,
  selectedSystem: String?,
  onSystem: (String?) -> Unit,
) {
    // The masthead is compact in the profile section; its button flips searchVisible through
    // onSearchVisible, which in ArchiveView also switches back to "charts".
    item {
      ArchiveMasthead(
          searchVisible = searchVisible,
          compact = section == "profile",
          toggle = { onSearchVisible(!searchVisible) },
      )
    }
    item {
      ArchiveSectionPicker(section = section, select = onSection)
    }
    // In the profile section the caller's profile composable replaces all chart items, so search,
    // filters and rows are not emitted.
    if (section == "profile") {
      item {
        profile()
      }
    } else {
      // The search field is its own item and appears only while search is visible, so the heading
      // below adjusts its top padding from 28dp to 20dp to keep the spacing even.
      if (searchVisible) {
        item {
          ArchiveSearchField(query = query, onQuery = onQuery)
        }
      }
      item {
        Text(
            "最近命卷",
            color = MXTheme.textPrimary,
            style = MXFont.heading(18),
            letterSpacing = 2.sp,
            modifier = Modifier.padding(top = if (searchVisible) 20.dp else 28.dp),
        )
      }
      // The newest entry by createdAt across all of the owner's archives is shown; maxByOrNull
      // returns the first of equal maxima, and an owner with no archives reaches the
      // EmptyLatestFolio branch.
      item {
        allArchives.maxByOrNull { it.createdAt }
            ?.let { latest ->
              LatestFolio(latest, onAssign = { onAssign(latest) }, onOpen = { onOpen(latest) })
            } ?: EmptyLatestFolio()
      }
      // The count covers only entries whose syncState is exactly "synced"; with states "synced",
      // "pending", "synced" it shows 2.
      item {
        ArchiveCloudStatus(
            signedIn = signedIn,
            synced = allArchives.count { it.syncState == "synced" },
            onSync = onSync,
        )
      }
      item {
        ArchiveFilterRail(
            selected = selectedSystem,
            select = onSystem,
        )
      }
      item {
        Spacer(Modifier.height(4.dp))
      }
      // The empty message depends only on the query; a non-blank query with no matches reads as a
      // search miss, otherwise as an empty category.
      if (archives.isEmpty()) {
        item {
          Text(
              if (query.isBlank()) "此分类暂无命卷" else "没有找到相关命卷",
              color = MXTheme.textSecondary,
              style = MXFont.body(13),
              modifier = Modifier.fillMaxWidth().padding(vertical = 38.dp),
          )
        }
      } else {
        // Keying by localId keeps each row's identity across reorders; LazyColumn rejects
        // duplicate keys, so localId must be unique within the filtered list.
        items(
            items = archives,
            key = { it.localId },
        ) { item ->
          ArchiveDirectoryRow(
              item = item,
              onAssign = { onAssign(item) },
              onOpen = { onOpen(item) },
          )
        }
      }
    }
}

// Archive masthead: the archive title, a cinnabar seal and a search toggle button.
@Composable
private fun ArchiveMasthead(
    searchVisible: Boolean,
    compact: Boolean = false,
    toggle: () -> Unit,
) {
    // The compact form drops the 24dp top padding and shrinks the height from 70dp to 48dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (compact) 0.dp else 24.dp)
            .height(if (compact) 48.dp else 70.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "档案",
                color = MXTheme.inkBlack,
                letterSpacing = 5.sp,
                style = MXFont.display(24),
            )
            Text(
                text = "藏",
                modifier = Modifier
                    .size(18.dp)
                    .border(.8.dp, MXTheme.cinnabar)
                    .wrapContentSize(),
                color = MXTheme.cinnabar,
                style = MXFont.caption(8),
            )
        }
        // The button is aligned to the end of the box, independent of the centred title row, so
        // the title stays centred.
        IconButton(
            onClick = toggle,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(44.dp),
        ) {
            // The icon and its content description both follow searchVisible, so accessibility
            // services announce the action the tap will perform.
            Icon(
                imageVector = if (searchVisible) Icons.Filled.Close else Icons.Filled.Search,
                contentDescription = if (searchVisible) "关闭搜索" else "搜索命卷",
                modifier = Modifier.size(20.dp),
                tint = MXTheme.inkBlack,
            )
        }
    }
}

@Composable
private fun EmptyLatestFolio() {
    // The fixed 94dp height keeps the placeholder the same size as the folio slot it stands in
    // for.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(94.dp)
            .border(0.8.dp, MXTheme.folioRule, RoundedCornerShape(4.dp))
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("卷", color = MXTheme.textHint, style = MXFont.display(22))
        Spacer(Modifier.width(15.dp))
        Column {
            Text("尚无命卷", style = MXFont.heading(17))
            Text("完成一次排盘后，最近命卷会出现在这里", color = MXTheme.textSecondary, style = MXFont.caption(12))
        }
    }
}

@Composable
private fun ArchiveCloudStatus(
    signedIn: Boolean,
    synced: Int,
    onSync: () -> Unit,
) {
    // The 22dp top padding separates the status line from the folio above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.CloudDownload,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MXTheme.textSecondary,
        )
        Spacer(Modifier.width(9.dp))
        // When signed out the line prompts for sign-in instead of showing a count, and the count
        // is not rendered at all.
        Text(
            text = if (signedIn) "云端已同步 $synced 卷" else "登录后同步云端命卷",
            color = MXTheme.textSecondary,
            style = MXFont.body(13),
        )
        // The weighted spacer takes the remaining width, which pushes the sync button to the end
        // of the row.
        Spacer(Modifier.weight(1f))
        // Sync is disabled while signed out, so onSync is only reachable with a user.
        TextButton(onClick = onSync, enabled = signedIn) { Text("同步") }
    }
}

// A clickable directory row showing the system seal, the item's title and metadata,
// a subject badge and an arrow, above a thin rule.
@Composable
private fun ArchiveDirectoryRow(
    item: ArchiveEntity,
    onAssign: () -> Unit,
    onOpen: () -> Unit,
) {
    // The whole row opens the entry; the subject badge inside has its own clickable, which takes
    // taps on the badge instead of the row.
    Row(
        Modifier.fillMaxWidth().height(66.dp).clickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The seal box has a fixed 30 by 34dp size, so every row's title starts at the same x
        // position whatever character archiveSeal returns.
        Text(
            archiveSeal(item.system),
            modifier = Modifier
                .size(30.dp, 34.dp)
                .border(0.8.dp, MXTheme.folioRule)
                .wrapContentSize(),
            color = MXTheme.inkMedium,
            style = MXFont.heading(13),
        )
        Spacer(Modifier.width(13.dp))
        // The weighted column takes the width left after the seal, badge and arrow, and the title
        // ellipsizes on one line within it.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                color = MXTheme.textPrimary,
                style = MXFont.heading(15),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                archiveMetadata(item),
                color = MXTheme.textSecondary,
                style = MXFont.caption(11),
            )
        }
        SubjectBadge(item, compact = true, onAssign = onAssign)
        Icon(
            Icons.AutoMirrored.Filled.ArrowForwardIos,
            contentDescription = null,
            modifier = Modifier.padding(start = 10.dp).size(14.dp),
            tint = MXTheme.textMuted,
        )
    }
    // The rule is emitted after the row in the same item, so each directory entry ends in its own
    // 0.7dp divider.
    Box(Modifier.fillMaxWidth().height(0.7.dp).background(MXTheme.folioRule.copy(alpha = 0.85f)))
}

@Composable
internal fun SubjectBadge(
    item: ArchiveEntity,
    compact: Boolean = false,
    onAssign: () -> Unit
) {
    // A non-blank subject name always wins as the label, even when the entry cannot be tapped.
    val displayName = item.subjectDisplayName
    // Without a subject name, the badge prompts to assign one (synced entries) or to sync first.
    val label = when {
        !displayName.isNullOrBlank() -> displayName
        item.cloudId != null && item.syncState == "synced" -> "添加命主"
        else -> "同步后标注"
    }
    // The badge is tappable only for entries with a cloudId and syncState "synced". A named entry
    // that is still pending therefore shows its name but ignores taps, and an unsynced entry
    // without a name shows the sync prompt.
    val enabled = item.cloudId != null && item.syncState == "synced"
    // The 48dp minimum height keeps a usable touch target even in the compact form. The width cap
    // of 96 or 110dp and maxLines = 1 keep long names from crowding the row. The tag includes
    // localId so tests can reach one entry's badge.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(max = if (compact) 96.dp else 110.dp)
            .clickable(enabled = enabled, onClick = onAssign)
            .testTag("archive-subject-${item.localId}")
            .border(
                0.7.dp,
                MXTheme.cinnabar.copy(alpha = 0.48f),
                RoundedCornerShape(2.dp)
            )
            .padding(horizontal = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.PersonAddAlt,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 12.dp else 14.dp),
            tint = MXTheme.cinnabar
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = label,
            style = MXFont.caption(if (compact) 9 else 10),
            color = MXTheme.cinnabar,
            maxLines = 1
        )
    }
}

/**
 * Maps each known module to a one-character seal; a system string that fromRaw does not recognise
 * gets the generic fallback character.
 */
internal fun archiveSeal(system: String): String =
    when (DivinationModule.fromRaw(system)) {
        DivinationModule.ZIWEI -> "紫"
        DivinationModule.BAZI -> "八"
        DivinationModule.QIMEN -> "奇"
        DivinationModule.TAIYI -> "太"
        DivinationModule.LIUREN -> "壬"
        DivinationModule.LIUYAO -> "爻"
        DivinationModule.QIZHENG -> "政"
        null -> "卷"
    }

internal fun archiveMetadata(item: ArchiveEntity): String {
    // An unknown module falls back to the raw system string, so the metadata line is never empty
    // of a module label.
    val moduleLabel = DivinationModule.fromRaw(item.system)?.title ?: item.system
    // createdAt is taken as epoch milliseconds and formatted as month and day in the device's
    // default time zone. The formatter is built on every call.
    val dateLabel = SimpleDateFormat("M月d日", Locale.CHINA)
        .format(Date(item.createdAt))
    // An entry of a known module created on 5 March yields its title, a middle dot and "3月5日".
    return "$moduleLabel · $dateLabel"
}

// The detail's icons and dialog labels are the shared archive singletons.
private val dismissIcon = `ComposableSingletons$ArchiveViewKt`.dismissIcon
private val renameIcon = `ComposableSingletons$ArchiveViewKt`.renameIcon
private val deleteIcon = `ComposableSingletons$ArchiveViewKt`.deleteIcon
private val askLabel = `ComposableSingletons$ArchiveViewKt`.askLabel
private val renameCancelLabel = `ComposableSingletons$ArchiveViewKt`.renameCancelLabel
private val renameDialogTitle = `ComposableSingletons$ArchiveViewKt`.renameDialogTitle
private val renameFieldLabel = `ComposableSingletons$ArchiveViewKt`.renameFieldLabel
private val deleteCancelLabel = `ComposableSingletons$ArchiveViewKt`.deleteCancelLabel
private val deleteDialogTitle = `ComposableSingletons$ArchiveViewKt`.deleteDialogTitle
private val deleteDialogText = `ComposableSingletons$ArchiveViewKt`.deleteDialogText

/**
 * These helpers read and write state values directly; reads made during composition subscribe the
 * detail screen to their changes.
 */
private fun setTitle(state: MutableState<String>, value: String) { state.value = value }
private fun readTitle(state: MutableState<String>): String = state.value
private fun setRenaming(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isRenaming(state: MutableState<Boolean>): Boolean = state.value
private fun setDeleting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDeleting(state: MutableState<Boolean>): Boolean = state.value
private fun isMutationBusy(state: MutableState<Boolean>): Boolean = state.value
private fun readError(state: MutableState<String?>): String? = state.value

// Detail screen for one archive: paper background, a header row with rename and delete actions,
// a scrollable body with metadata, summary, subject and board, and a bottom ask button.
// Rename and delete each open a dialog that stays open while a change is in progress.
@Composable
private fun ArchiveDetail(item: ArchiveEntity, vm: BranoVioViewModel, onDismiss: () -> Unit, onAsk: () -> Unit, onAssign: () -> Unit, modifier: Modifier = Modifier) {
    // System back closes the detail and returns to the list instead of leaving the screen.
    BackHandler(onBack = onDismiss)
    val localId = item.localId
    // The title draft is keyed by localId, so opening a different entry starts from that entry's
    // title.
    val titleState = remember(localId) { mutableStateOf(item.title) }
    val renamingState = remember { mutableStateOf(false) }
    val deletingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // One busy flag guards both mutations: while set, the header buttons, dialog buttons and
    // outside-tap dismissal are all disabled.
    val mutationBusyState = remember { mutableStateOf(false) }
    // This scope is tied to the detail's composition and is handed to saveRename and confirmDelete
    // for their work.
    val scope = rememberCoroutineScope()
    Box(modifier = modifier.fillMaxSize().background(MXTheme.paperCream).testTag("archive-detail")) {
        Image(painterResource(R.drawable.qingyipapertexture), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = .12f)
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(58.dp).background(MXTheme.paperCream.copy(alpha = .98f)).border(.6.dp, MXTheme.folioRule).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onDismiss) { dismissIcon() }
                Text(item.title , Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.heading(17), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Opening rename resets the draft to the current title, so an edit abandoned
                // earlier does not reappear.
                IconButton(onClick = { setTitle(titleState, item.title); setRenaming(renamingState, true) }, enabled = !isMutationBusy(mutationBusyState)) { renameIcon() }
                IconButton(onClick = { setDeleting(deletingState, true) }, enabled = !isMutationBusy(mutationBusyState)) { deleteIcon() }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(archiveMetadata(item), color = MXTheme.textSecondary, style = MXFont.caption(12))
                // A blank summary is omitted instead of rendered as an empty text.
                item.summary.takeIf(String::isNotBlank)?.let { Text(it, color = MXTheme.textSecondary, style = MXFont.body(13)) }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(subjectLabel(item), color = MXTheme.textSecondary, style = MXFont.body(12), modifier = Modifier.weight(1f)); SubjectBadge(item, onAssign = onAssign) }
                // An error stored by saveRename or confirmDelete appears here in cinnabar until
                // one of them clears it.
                readError(errorState)?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(13)) }
                val module = DivinationModule.fromRaw(item.system)
                // The board is rebuilt from resultJson and remembered per JSON string. A parse
                // failure, or a root that is not a JSON object, makes runCatching yield null.
                val value = remember(item.resultJson) { runCatching { FlexValue(AppGraph.json.parseToJsonElement(item.resultJson).jsonObject) }.getOrNull() }
                // Both a recognised module and a parsed value are required for the board;
                // otherwise a fixed message says the board cannot be restored.
                if (module != null && value != null) { ExpandedBoardButton(module, value); ArchiveBoard(module, value) } else Text("这份档案暂时无法恢复盘面。", color = MXTheme.cinnabar, style = MXFont.body(13))
                // The 72dp spacer plus the 14dp bottom padding gives 86dp, which keeps the last
                // content above the ask button's 80dp footprint (48dp plus 16dp padding on each
                // side).
                Spacer(Modifier.height(72.dp))
            }
        }
        // The ask button floats over the scroll column at the bottom of the box instead of
        // scrolling with the content.
        Button(onAsk, Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp).height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = MXTheme.mineralInk)) { askLabel() }
    }
    // The rename dialog cannot be dismissed while a save runs, and save needs a non-blank draft; a
    // draft of only spaces keeps the button disabled.
    if (isRenaming(renamingState)) AlertDialog(onDismissRequest = { if (!isMutationBusy(mutationBusyState)) setRenaming(renamingState, false) }, confirmButton = { TextButton(onClick = { saveRename(vm, scope, mutationBusyState, item, titleState, renamingState, errorState) }, enabled = !isMutationBusy(mutationBusyState) && !readTitle(titleState).isBlank()) { Text(if (isMutationBusy(mutationBusyState)) "正在保存…" else "保存") } }, dismissButton = { TextButton(onClick = { setRenaming(renamingState, false) }, enabled = !isMutationBusy(mutationBusyState)) { renameCancelLabel() } }, title = { renameDialogTitle() }, text = { OutlinedTextField(readTitle(titleState), { setTitle(titleState, it) }, Modifier.fillMaxWidth(), label = { renameFieldLabel() }, singleLine = true) }, containerColor = MXTheme.paperWhite)
    // Delete passes onDismiss to confirmDelete, which can close the detail once the entry is gone;
    // the dialog cannot be dismissed while the delete runs.
    if (isDeleting(deletingState)) AlertDialog(onDismissRequest = { if (!isMutationBusy(mutationBusyState)) setDeleting(deletingState, false) }, confirmButton = { TextButton(onClick = { confirmDelete(vm, scope, mutationBusyState, item, onDismiss, errorState, deletingState) }, enabled = !isMutationBusy(mutationBusyState)) { Text(if (isMutationBusy(mutationBusyState)) "正在删除…" else "确认删除", color = MXTheme.cinnabar) } }, dismissButton = { TextButton(onClick = { setDeleting(deletingState, false) }, enabled = !isMutationBusy(mutationBusyState)) { deleteCancelLabel() } }, title = { deleteDialogTitle() }, text = { deleteDialogText() }, containerColor = MXTheme.paperWhite)
}
