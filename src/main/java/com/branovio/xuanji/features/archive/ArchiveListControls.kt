/*
 * Stateless Compose controls for the archive list screen: a two-tab section picker, a search
 * field, a card for the latest archive entry, and a scrollable category filter rail. None of them
 * hold their own state. The current section, query or filter comes in as a parameter, and user
 * actions are reported only through the callbacks. The caller must store the new value and
 * recompose with it, or the control keeps showing the old selection or text.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.text.style.TextOverflow
import com.branovio.xuanji.core.storage.ArchiveEntity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import com.branovio.xuanji.core.model.DivinationModule

// Section picker that draws the two archive tabs, their indicators and a centre divider.
@Composable
internal fun ArchiveSectionPicker(section: String, select: (String) -> Unit) {
    // One shape is shared by clip and border so the fill and the outline follow the same rounded
    // corners; clipping before the background keeps the tint inside them.
    val railShape = RoundedCornerShape(4.dp)
    // selectableGroup lets accessibility services treat the two tab boxes as one set of choices.
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(railShape)
            .background(MXTheme.paperWhite.copy(alpha = .24f))
            .border(0.65.dp, MXTheme.folioRule.copy(alpha = .82f), railShape)
            .selectableGroup()
            .testTag("archive-section-picker"),
    ) {
        // matchParentSize fits the row to the 48dp box without taking part in the box's own
        // measurement.
        Row(Modifier.matchParentSize()) {
            // Each pair is an id and a label. The id is compared with section and passed to
            // select, so a section value matching neither id leaves both tabs unhighlighted. For
            // example, section "profile" highlights the second tab.
            listOf("charts" to "\u547d\u76d8", "profile" to "\u753b\u50cf").forEach { (id, label) ->
                val selected = section == id
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(if (selected) MXTheme.cinnabar.copy(alpha = .06f) else Color.Transparent)
                        .selectable(selected = selected, role = Role.Tab) { select(id) }
                        .testTag("archive-section-$id"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(label, color = if (selected) MXTheme.cinnabar else MXTheme.inkMedium, style = MXFont.heading(16))
                    // The underline is always laid out and only turns transparent when the tab is
                    // unselected, so the tab content does not move when the selection changes.
                    Box(
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 2.dp).width(30.dp).height(2.dp)
                            .background(if (selected) MXTheme.cinnabar.copy(alpha = .88f) else Color.Transparent)
                    )
                }
            }
        }
        // Drawn after the row so it paints on top. Both tabs have weight 1f, so the horizontal
        // centre is exactly the boundary between them.
        Box(
            Modifier.align(Alignment.Center).width(0.65.dp).fillMaxHeight()
                .background(MXTheme.folioRule.copy(alpha = .72f))
        )
    }
}

@Composable
internal fun ArchiveSearchField(query: String, onQuery: (String) -> Unit) {
    // A controlled field that shows query and sends every edit to onQuery. singleLine and the
    // fixed 48dp height keep it to one row.
    OutlinedTextField(query, onQuery, Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp), textStyle = MXFont.body(14), placeholder = { Text("Search", color = MXTheme.textSecondary, style = MXFont.body(14)) }, leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(17.dp), MXTheme.inkMedium) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MXTheme.cinnabar, unfocusedBorderColor = MXTheme.folioRule))
}

@Composable
internal fun LatestFolio(item: ArchiveEntity, onAssign: () -> Unit, onOpen: () -> Unit) {
    // The whole row opens the entry through onOpen. The divider below matches the row's 108dp
    // height so it spans the card.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp).height(108.dp).background(MXTheme.paperWhite.copy(alpha = .4f), RoundedCornerShape(4.dp)).border(.8.dp,MXTheme.folioRule.copy(.9f),RoundedCornerShape(4.dp)).testTag("archive-latest-entry").clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
        // Padding comes before size, so the 16dp sits outside the bordered 54dp square.
        // wrapContentSize then centres the seal glyph inside that square.
        Text(archiveSeal(item.system), Modifier.padding(horizontal = 16.dp).size(54.dp).border(1.dp, MXTheme.cinnabar).wrapContentSize(), color = MXTheme.cinnabar, style = MXFont.display(22))
        Box(Modifier.width(.7.dp).height(108.dp).background(MXTheme.folioRule))
        // weight(1f) gives the text column whatever width the fixed-size seal, divider, badge and
        // arrow leave over. The title and summary are cut to one line with an ellipsis.
        Column(Modifier.weight(1f).padding(start = 15.dp), Arrangement.Top, Alignment.Start) {
            Text(item.title, color = MXTheme.textPrimary, style = MXFont.heading(20), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(archiveMetadata(item), color = MXTheme.textSecondary, style = MXFont.body(12))
            Text(item.summary, color = MXTheme.textMuted, style = MXFont.body(12), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The badge gets onAssign, which is a different callback from the row's onOpen.
        SubjectBadge(item, onAssign = onAssign)
        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, null, Modifier.padding(horizontal = 14.dp).size(16.dp), MXTheme.inkMedium)
    }
}

// Draws the horizontal filter rail used to pick an archive category; a null key means "all".
@Composable
internal fun ArchiveFilterRail(selected: String?, select: (String?) -> Unit) {
    // The list starts with the null key and then has one entry per DivinationModule in enum order,
    // each labelled with the first two characters of its title. N modules therefore give N+1
    // chips.
    val filters = listOf<Pair<String?, String>>(null to "全部") +
        DivinationModule.entries.map { it.raw to it.title.take(2) }
    // Each chip is a fixed 92dp wide, so the row scrolls sideways instead of squeezing the chips.
    // The top padding applies inside the scrolled content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(top = 7.dp)
    ) {
        // Highlighting uses selected == raw. A null selection lights the first chip, and a key
        // that is not in the list lights none.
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
                // A selected chip gets a 46×2dp cinnabar bar; unselected chips get a 1dp
                // transparent box.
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
