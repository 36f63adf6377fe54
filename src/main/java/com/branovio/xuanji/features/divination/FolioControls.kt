/*
 * Turns each form edit into a full CastFormState copy that is handed to an update callback, so
 * every change goes through one replace-the-whole-state path and leaves untouched fields as they
 * were. A few helpers read Compose State values at call time, and toggleAdvanced uses one of them
 * to flip the advanced flag through the view model. The file also draws two small pieces of UI: a
 * seal-style label and a labelled option row that picks its value from a dropdown.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import java.time.LocalDate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag

/**
 * Reads the value at the moment of the call, so a caller always works from the latest flag rather
 * than from a copy taken earlier.
 */
private fun readAdvanced(advanced: State<Boolean>): Boolean = advanced.value

private fun readEditing(editing: State<Boolean>): Boolean = editing.value

private fun readRevealResult(revealResult: State<Boolean>): Boolean = revealResult.value

/**
 * Stores the raw draft and its completedValue in the same copy, so date always matches the draft
 * it came from, whatever completedValue yields for an unfinished draft.
 */
private fun onDateChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: DateTimeDraft,
) { update(state.copy(dateDraft = it, date = it.completedValue)) }

private fun onChoiceChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    value: String,
) { update(state.copy(choice = value)) }

private fun onLocationPicked(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    city: City,
) { update(state.withLocation(city)) }

/**
 * Does not change the State itself; it passes the negated current value to the view model, and the
 * new value shows up only when the view model updates the State.
 */
private fun toggleAdvanced(
    casting: CastViewModel,
    advancedDelegate: State<Boolean>,
) { casting.setAdvanced(!readAdvanced(advancedDelegate)) }

private fun onNameChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: String,
) { update(state.copy(name = it)) }

// Blank target year or month fall back to the current ones.
private fun onSelectedYearChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: String,
) { update(state.copy(selectedYear = it, targetYear = if (state.targetYear.isBlank()) LocalDate.now().year.toString() else state.targetYear, targetMonth = if (state.targetMonth.isBlank()) LocalDate.now().monthValue.toString() else state.targetMonth)) }

private fun onPrimaryFlagChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: Boolean,
) { update(state.copy(primaryEnabled = it)) }

private fun onSecondaryFlagChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: Boolean,
) { update(state.copy(secondaryEnabled = it)) }

/**
 * The picked Int is stored as text, so 2024 becomes "2024" and matches the other string-typed
 * target fields.
 */
private fun onTargetYearPicked(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: Int,
) { update(state.copy(targetYear = it.toString())) }

private fun onTargetMonthChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: String,
) { update(state.copy(targetMonth = it)) }

private fun onNoteChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: String,
) { update(state.copy(note = it)) }

/**
 * Each detail edit also sets monthValue to an empty string in the same copy, so any monthValue
 * chosen before is dropped whenever detail changes.
 */
private fun onDetailChanged(
    update: (CastFormState) -> Unit,
    state: CastFormState,
    it: String,
) { update(state.copy(monthValue = "", detail = it)) }

@Composable
fun FolioSeal(text: String, size: Int, outlined: Boolean = false) {
    // Outlined mode swaps the roles: the text is cinnabar on a transparent fill, while the default
    // is paper-white text on a cinnabar fill; the border is the same in both modes.
    val textColor = if (outlined) MXTheme.cinnabar else MXTheme.paperWhite
    val fillColor = if (outlined) Color.Transparent else MXTheme.cinnabar
    // Padding scales with the font size, so size 20 gives 13dp horizontal and 5dp vertical
    // padding.
    Text(
        text = text,
        color = textColor,
        style = MXFont.heading(size),
        modifier = Modifier
            .background(fillColor)
            .border(0.5.dp, MXTheme.cinnabarLight.copy(alpha = 0.6f))
            .padding(horizontal = (size * 0.65f).dp, vertical = (size * 0.25f).dp),
    )
}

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
    // Keyed by tag, so the open flag is reset when tag changes and is restored after the screen is
    // recreated.
    val opened = rememberSaveable(tag) { mutableStateOf(false) }
    Box {
        Column {
            // With enabled false the row ignores taps, so the menu cannot open, although the
            // current value is still shown.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(enabled = enabled) { opened.value = true }
                    .testTag(tag),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, Modifier.weight(1f), color = MXTheme.inkBlack, style = MXFont.body(14))
                // Shows the text of the first option whose key equals value; if none matches,
                // including when options is empty, the placeholder string is shown instead.
                Text(options.firstOrNull { it.first == value }?.second ?: "请选择", color = MXTheme.cinnabar, style = MXFont.body(14))
                Icon(Icons.Default.SwapHoriz, null, Modifier.padding(start = 8.dp).size(18.dp), tint = MXTheme.inkBlack)
            }
            HorizontalDivider(thickness = 0.5.dp, color = MXTheme.inkMedium.copy(alpha = 0.13f))
        }
        // Sitting in the same Box anchors the menu to the row; a tap outside the menu or a back
        // press runs the dismiss lambda, which only closes it.
        DropdownMenu(opened.value, { opened.value = false }, Modifier.widthIn(min = 180.dp).background(MXTheme.paperCream)) {
            // select gets the key, not the display text, before the menu closes; every option
            // whose key equals value gets the check mark, so duplicate keys all show one.
            options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { select(key); opened.value = false }, trailingIcon = { if (key == value) Icon(Icons.Default.Check, null, tint = MXTheme.cinnabar) }) }
        }
    }
}
