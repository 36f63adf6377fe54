package com.branovio.xuanji.features.archive

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
private fun EmptyLatestFolio() {
    // Modifier order matters here: the top padding comes before the border so the 12dp gap sits
    // outside the frame, while the horizontal padding comes after it so the content is inset
    // inside the 94dp box.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative, since the text beside it states the
        // status.
        Icon(
            imageVector = Icons.Filled.CloudDownload,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MXTheme.textSecondary,
        )
        Spacer(Modifier.width(9.dp))
        Text(
            text = if (signedIn) "云端已同步 $synced 卷" else "登录后同步云端命卷",
            color = MXTheme.textSecondary,
            style = MXFont.body(13),
        )
        // The weighted spacer takes the leftover width, pinning the button to the row's end.
        Spacer(Modifier.weight(1f))
        // The button stays disabled until signed in, so onSync never fires while signed out.
        TextButton(onClick = onSync, enabled = signedIn) { Text("同步") }
    }
}
