package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.DivinationModule

// Draws the horizontal filter rail used to pick an archive category; a null key means "all".
@Composable
private fun ArchiveFilterRail(selected: String?, select: (String?) -> Unit) {
    // The null entry comes first so "all" leads the rail and matches a null selection. Module
    // titles are cut to their first two characters.
    val filters = listOf<Pair<String?, String>>(null to "全部") +
        DivinationModule.entries.map { it.raw to it.title.take(2) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(top = 7.dp)
    ) {
        // Each cell is a fixed 92dp wide, so five entries take 460dp. The rail scrolls once that
        // exceeds the screen width.
        filters.forEach { (raw, text) ->
            Column(
                modifier = Modifier
                    .width(92.dp)
                    .height(56.dp)
                    .clickable { select(raw) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text,
                    style = MXFont.body(14),
                    color = if (selected == raw) MXTheme.cinnabar else MXTheme.inkMedium
                )
                Spacer(Modifier.height(7.dp))
                // The underline stays in the layout even when unselected, as a transparent 1dp
                // box, so the text shifts only slightly when the selection changes.
                Box(
                    Modifier
                        .width(if (selected == raw) 46.dp else 1.dp)
                        .height(if (selected == raw) 2.dp else 1.dp)
                        .background(if (selected == raw) MXTheme.cinnabar else Color.Transparent)
                )
            }
        }
    }
}
