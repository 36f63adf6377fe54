package com.branovio.xuanji.features.archive

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Archive masthead: the archive title, a cinnabar seal and a search toggle button.
@Composable
private fun ArchiveMasthead(
    searchVisible: Boolean,
    compact: Boolean = false,
    toggle: () -> Unit,
) {
    // Compact mode drops the top inset and shortens the bar, taking 48dp in total instead of 94dp.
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
            // The border is drawn at the fixed 18dp square, and wrapContentSize then centers the
            // smaller glyph inside it, so the frame does not shrink to the text.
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
        // Aligned inside the Box rather than the Row, so the title stays centered across the full
        // width while the button sits on top at the end edge.
        IconButton(
            onClick = toggle,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(44.dp),
        ) {
            // The icon and its spoken label both flip with searchVisible.
            Icon(
                imageVector = if (searchVisible) Icons.Filled.Close else Icons.Filled.Search,
                contentDescription = if (searchVisible) "关闭搜索" else "搜索命卷",
                modifier = Modifier.size(20.dp),
                tint = MXTheme.inkBlack,
            )
        }
    }
}
