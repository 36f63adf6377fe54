/*
 * Supplies small Compose pieces for a chart details screen: body and heading text, a label/value
 * field list, a tab strip and an outlined action button, all styled through MXFont and MXTheme.
 * DetailFields draws every row through DetailText. DetailTabs and DetailAction keep no selection
 * state of their own, so the caller passes the current tab or selected flag and must update it
 * from the select or onClick callback for the highlight to move.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/**
 * The muted flag changes both size (14 instead of 16) and colour (secondary instead of ink), so a
 * muted label reads as lighter than its value.
 */
@Composable
fun DetailText(
    text: String,
    muted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        style = MXFont.body(size = if (muted) 14 else 16),
        color = if (muted) MXTheme.textSecondary else MXTheme.inkBlack,
    )
}

@Composable
fun DetailHeading(text: String) {
    Text(text = text, style = MXFont.heading(size = 18), color = MXTheme.inkBlack)
}

@Composable
fun DetailFields(fields: List<Pair<String, String>>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each pair becomes one row; an empty list yields an empty column with no placeholder.
        fields.forEach { (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clamping the label between 64dp and 86dp keeps short labels aligned in one
                // column, while the value takes all remaining width through weight.
                DetailText(label, muted = true, modifier = Modifier.widthIn(64.dp, 86.dp))
                // A blank or whitespace-only value is replaced by fixed placeholder text, so a row
                // never shows an empty value cell.
                DetailText(value.ifBlank { "暂无数据" }, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Selection is decided by plain string equality with current; if two tabs hold the same string,
 * both render as selected and share one test tag.
 */
@Composable
fun DetailTabs(
    tabs: List<String>,
    current: String,
    tag: String,
    select: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(0.7.dp, MXTheme.folioRule, RoundedCornerShape(4.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEach { tab ->
            val onClick = remember(select, tab) { { select(tab) } }
            // Each tab gets an equal weight share of the row and at least 48dp of height; its test
            // tag joins tag and tab with a dash, e.g. "chart" and "Stars" give "chart-Stars".
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(48.dp)
                    .background(if (tab == current) MXTheme.cinnabar.copy(alpha = 0.08f) else MXTheme.paperWhite)
                    .selectable(
                        selected = tab == current,
                        role = Role.Tab,
                        onClick = onClick,
                    )
                    .testTag("$tag-$tab")
                    .padding(horizontal = 2.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = tab,
                    style = MXFont.body(16),
                    color = if (tab == current) MXTheme.cinnabar else MXTheme.inkBlack,
                    textAlign = TextAlign.Center,
                )
                // The spacer and bar are always laid out, so selected and unselected tabs keep the
                // same height; on an unselected tab the bar matches the paper-white background.
                Spacer(Modifier.height(5.dp))
                // Underline indicator, only visible for the selected tab
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .height(2.dp)
                        .background(if (tab == current) MXTheme.cinnabar else MXTheme.paperWhite),
                )
            }
        }
    }
}

@Composable
fun DetailAction(
    label: String,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // When selected, the colours invert to a paper-white label on an ink container, and the border
    // switches to ink to match.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(48.dp),
        shape = RoundedCornerShape(6.dp),
        border = BorderStroke(1.dp, if (selected) MXTheme.inkBlack else MXTheme.folioRule),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) MXTheme.inkBlack else MXTheme.paperWhite,
            contentColor = if (selected) MXTheme.paperWhite else MXTheme.inkBlack,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, style = MXFont.body(size = 14))
    }
}
