package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.storage.ArchiveEntity

// Builds the lazy list content of the archive screen: masthead, section picker, search field,
// latest folio, cloud status, filter rail and the archive list.
@Composable fun ArchiveReplicaContent(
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
  onSystem: (String) -> Unit,
  modifier: Modifier = Modifier,
  profile: @Composable () -> Unit = {},
) {
  val lazyListState = rememberLazyListState()

  Box(modifier = modifier.fillMaxSize().background(MXTheme.surface)) {
    LazyColumn(
      state = lazyListState,
      contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 160.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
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
      // The profile section replaces everything below the picker, so search, folio, cloud status
      // and filters are not built there.
      if (section == "profile") {
        item {
          profile()
        }
      } else {
        if (searchVisible) {
          item {
            ArchiveSearchField(query = query, onQuery = onQuery)
          }
        }
        // Less top padding when the search field sits above this heading.
        item {
          Text(
              "最近命卷",
              color = MXTheme.textPrimary,
              style = MXFont.heading(18),
              letterSpacing = 2.sp,
              modifier = Modifier.padding(top = if (searchVisible) 20.dp else 28.dp),
          )
        }
        item {
          // Taken from allArchives, not the filtered list, so the latest folio ignores search and
          // the system filter. An empty list gives null, which falls through to EmptyLatestFolio.
          allArchives.maxByOrNull { it.createdAt }
              ?.let { latest ->
                LatestFolio(latest, onAssign = { onAssign(latest) }, onOpen = { onOpen(latest) })
              } ?: EmptyLatestFolio()
        }
        item {
          // The synced count also spans allArchives, so it does not shrink when a filter or query
          // narrows the list below.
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
        // A blank query means the system filter alone emptied the list; otherwise the search found
        // nothing, and the message says which.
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
          // Keys must be unique across archives, since LazyColumn rejects duplicate keys; each id
          // keeps its row's state when the list reorders or filters.
          items(
              items = archives,
              key = { it.id },
          ) { item ->
            ArchiveListItem(
                item = item,
                onAssign = { onAssign(item) },
                onOpen = { onOpen(item) },
            )
          }
        }
      }
    }
  }
}
