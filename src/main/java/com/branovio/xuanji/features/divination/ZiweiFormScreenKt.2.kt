package com.branovio.xuanji.features.divination

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// A label with the currently selected option; tapping the row opens a dropdown to pick another option.
@Composable
fun FolioOptionRow(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    tag: String,
    enabled: Boolean = true,
    select: (String) -> Unit
) {
    // Keyed by tag, so the open flag survives recreation and resets when the tag changes.
    val opened = rememberSaveable(tag) { mutableStateOf(false) }
    // The Box anchors the dropdown to this row rather than to the parent layout.
    Box {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(enabled = enabled) { opened.value = true }
                    .testTag(tag),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.body(14))
                // Options match by key and show their text; the first duplicate key wins, and a
                // value with no match shows the placeholder.
                Text(options.firstOrNull { it.first == value }?.second ?: "请选择", color = MXTheme.cinnabar, style = MXFont.body(14))
                Icon(Icons.Default.SwapHoriz, null, Modifier.padding(start = 8.dp).size(18.dp), tint = MXTheme.inkBlack)
            }
            HorizontalDivider(thickness = 0.5.dp, color = MXTheme.inkMedium.copy(alpha = 0.13f))
        }
        DropdownMenu(opened.value, { opened.value = false }, Modifier.widthIn(min = 180.dp).background(MXTheme.paperCream)) {
            // The callback receives the key, not the text, and the menu closes only after select
            // returns.
            options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { select(key); opened.value = false }, trailingIcon = { if (key == value) Icon(Icons.Default.Check, null, tint = MXTheme.cinnabar) }) }
        }
    }
}
