package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Section picker that draws the two archive tabs, their indicators and a centre divider.
@Composable
private fun ArchiveSectionPicker(section: String, select: (String) -> Unit) {
    // Shared by clip and border so the tint and outline follow the same corners.
    val railShape = RoundedCornerShape(4.dp)
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(railShape)
            .background(MXTheme.paperWhite.copy(alpha = .24f))
            .border(0.65.dp, MXTheme.folioRule.copy(alpha = .82f), railShape)
            .selectableGroup()
            .testTag("archive-section-picker"),
    ) {
        Row(Modifier.matchParentSize()) {
            // The id is both what select receives and what section is matched against; a section
            // outside these two leaves neither tab selected.
            listOf("charts" to "\u547d\u76d8", "profile" to "\u753b\u50cf").forEach { (id, label) ->
                val selected = section == id
                // Tapping the already selected tab still calls select.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(if (selected) MXTheme.cinnabar.copy(alpha = .06f) else Color.Transparent)
                        .selectable(selected = selected, role = Role.Tab) { select(id) }
                        .testTag("archive-section-$id"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (selected) MXTheme.cinnabar else MXTheme.inkMedium, style = MXFont.heading(16))
                    // The indicator is always laid out and only made transparent, so both tabs
                    // keep identical layout.
                    Box(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp).width(30.dp).height(2.dp)
                            .background(if (selected) MXTheme.cinnabar.copy(alpha = .88f) else Color.Transparent)
                    )
                }
            }
        }
        // Drawn after the Row so the divider sits above the tab tints; it lands on the seam
        // because both tabs take equal weight.
        Box(
            Modifier.align(Alignment.Center).width(0.65.dp).fillMaxHeight()
                .background(MXTheme.folioRule.copy(alpha = .72f))
        )
    }
}
