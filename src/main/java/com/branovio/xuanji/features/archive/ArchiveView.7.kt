package com.branovio.xuanji.features.archive

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAddAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.storage.ArchiveEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun SubjectBadge(
    item: ArchiveEntity,
    compact: Boolean = false,
    onAssign: () -> Unit
) {
    val subjectLabel = item.subjectDisplayName
    // Without a subject name, the badge prompts to assign one (synced entries) or to sync first.
    val label = when {
        !subjectLabel.isNullOrBlank() -> subjectLabel
        item.cloudId != null && item.syncState == "synced" -> "添加命主"
        else -> "同步后标注"
    }
    // Tapping works only for synced entries with a cloud id, the same test that picks "添加命主", so
    // the "同步后标注" badge is shown but inert.
    val enabled = item.cloudId != null && item.syncState == "synced"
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

private fun archiveSeal(system: String): String =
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

private fun archiveMetadata(item: ArchiveEntity): String {
    // An unrecognised system string is shown raw rather than dropped, just as archiveSeal falls
    // back to "卷".
    val moduleLabel = DivinationModule.fromRaw(item.system)?.title ?: item.system
    // createdAt is read as epoch milliseconds and formatted in the device time zone; month and day
    // are not zero-padded. A new formatter per call avoids sharing a SimpleDateFormat, which is
    // not thread-safe.
    val dateLabel = SimpleDateFormat("M月d日", Locale.CHINA)
        .format(Date(item.createdAt))
    return "$moduleLabel · $dateLabel"
}
