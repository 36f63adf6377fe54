package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.storage.ArchiveEntity

// A clickable directory row showing the system seal, the item's title and metadata,
// a subject badge and an arrow, above a thin rule.
@Composable
private fun ArchiveDirectoryRow(
    item: ArchiveEntity,
    onAssign: () -> Unit,
    onOpen: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().height(66.dp).clickable(onClick = onOpen),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: the border is drawn around the fixed 30x34 box, and wrapContentSize then
        // centres the seal text inside it.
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
        // The weight gives the text column whatever width the seal, spacer, badge and arrow leave,
        // so a long title shrinks this column rather than pushing the badge and arrow out of the
        // row.
        Column(Modifier.weight(1f)) {
            // One line with an ellipsis keeps long titles inside the fixed 66dp row height.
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
        // The whole row opens the item on click, so the arrow has no description of its own.
        Icon(
            Icons.AutoMirrored.Filled.ArrowForwardIos,
            contentDescription = null,
            modifier = Modifier.padding(start = 10.dp).size(14.dp),
            tint = MXTheme.textMuted,
        )
    }
    // This rule is a sibling of the Row rather than part of it, so the caller's layout decides
    // where it goes.
    Box(Modifier.fillMaxWidth().height(0.7.dp).background(MXTheme.folioRule.copy(alpha = 0.85f)))
}
