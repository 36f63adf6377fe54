package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.storage.ArchiveEntity

@Composable
private fun ArchiveSearchField(query: String, onQuery: (String) -> Unit) {
    // The field is controlled: it shows only what the caller passes back as query after onQuery.
    OutlinedTextField(query, onQuery, Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp), textStyle = MXFont.body(14), placeholder = { Text("Search", color = MXTheme.textSecondary, style = MXFont.body(14)) }, leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(17.dp), MXTheme.inkMedium) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MXTheme.cinnabar, unfocusedBorderColor = MXTheme.folioRule))
}

@Composable
private fun LatestFolio(item: ArchiveEntity, onAssign: () -> Unit, onOpen: () -> Unit) {
    // The whole card opens the entry; the test tag lets UI tests find and click it.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp).height(108.dp).background(MXTheme.paperWhite.copy(alpha = .4f), RoundedCornerShape(4.dp)).border(.8.dp,MXTheme.folioRule.copy(.9f),RoundedCornerShape(4.dp)).testTag("archive-latest-entry").clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
        // wrapContentSize after size centres the seal text inside the fixed 54dp bordered square
        // rather than pinning it top-left.
        Text(archiveSeal(item.system), Modifier.padding(horizontal = 16.dp).size(54.dp).border(1.dp, MXTheme.cinnabar).wrapContentSize(), color = MXTheme.cinnabar, style = MXFont.display(22))
        // The divider height repeats the row's 108dp so the rule spans the full card; change both
        // together.
        Box(Modifier.width(.7.dp).height(108.dp).background(MXTheme.folioRule))
        // weight(1f) gives the text column only the width left after the seal, badge and arrow, so
        // long titles and summaries ellipsize at one line instead of pushing those out.
        Column(Modifier.weight(1f).padding(start = 15.dp), Arrangement.Top, Alignment.Start) {
            Text(item.title, color = MXTheme.textPrimary, style = MXFont.heading(20), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(archiveMetadata(item), color = MXTheme.textSecondary, style = MXFont.body(12))
            Text(item.summary, color = MXTheme.textMuted, style = MXFont.body(12), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        SubjectBadge(item, onAssign = onAssign)
        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, null, Modifier.padding(horizontal = 14.dp).size(16.dp), MXTheme.inkMedium)
    }
}
