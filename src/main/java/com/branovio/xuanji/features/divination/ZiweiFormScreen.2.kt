package com.branovio.xuanji.features.divination

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
private fun FolioOptionRow(
    options: List<Pair<String, String>>,
    value: String,
    select: (String) -> Unit,
) {
    // Open state lives only in this composition and is lost when the row leaves it.
    var opened by remember { mutableStateOf(false) }
    Box {
        // Clipping before clickable bounds the ripple to the pill shape, and padding after
        // clickable stays inside the tap area.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 44.dp)
                .clip(MXTheme.pill)
                .clickable { opened = true }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Falls back to the raw value when no option key matches, so an unknown key "x" is
            // shown as "x" rather than blank.
            Text(
                text = options.firstOrNull { it.first == value }?.second ?: value,
                color = MXTheme.cinnabar,
                style = MXFont.body(14)
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = MXTheme.cinnabar
            )
        }
        // The Box anchors the menu under the row. Picking an item calls select before closing, and
        // a dismissal closes it without a selection.
        DropdownMenu(expanded = opened, onDismissRequest = { opened = false }) {
            options.forEach { (key, label) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            color = if (key == value) MXTheme.cinnabar else MXTheme.inkBlack,
                            style = MXFont.body(15)
                        )
                    },
                    onClick = {
                        select(key)
                        opened = false
                    },
                    // The selected option is marked with a trailing check
                    trailingIcon = if (key == value) {
                        ({
                            Icon(
                                Icons.Filled.Check,
                                null,
                                tint = MXTheme.cinnabar
                            )
                        })
                    } else null
                )
            }
        }
    }
}

@Composable
private fun FolioSwitchRow(label: String, selected: Boolean, enabled: Boolean, update: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight pushes the switch to the trailing edge at any label length.
        Text(label, style = MXFont.body(14), modifier = Modifier.weight(1f))
        Switch(
            selected, update, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = MXTheme.mineralInk)
        )
    }
    // Emitted as a sibling after the Row, so the caller's layout decides where the divider lands.
    HorizontalDivider(thickness = 0.5.dp, color = MXTheme.inkMedium.copy(alpha = 0.13f))
}

@Composable
fun FolioYearRow(label: String, year: Int, enabled: Boolean, update: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MXFont.body(14), modifier = Modifier.weight(1f))
        Text("${year}年", color = MXTheme.cinnabar, style = MXFont.body(14))
        // Year stays within 1..9999
        IconButton({ update(year - 1) }, enabled = enabled && year > 1) { Icon(Icons.Filled.Remove, "减一") }
        IconButton({ update(year + 1) }, enabled = enabled && year < 9999) { Icon(Icons.Filled.Add, "加一") }
    }
}
