/*
 * Builds the pieces of the portrait sheet: a modal bottom sheet that shows a title, the caller's
 * content and a close button, plus body text and action buttons for that content. One closeEnabled
 * flag gates both swipe-to-hide and the close button. Both a dismiss request and the close button
 * go to the same onClose callback. PortraitAction picks a filled or outlined button from its
 * primary and selected flags.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/** A bottom sheet for the portrait's evidence and questionnaire; it cannot be swiped away while closing is disabled. */
@Composable
fun PortraitSheet(title: String, onClose: () -> Unit, closeEnabled: Boolean, content: @Composable () -> Unit) {
    // The sheet rejects a move to Hidden while closeEnabled is false and accepts every other move.
    // With closeEnabled false, a swipe down keeps the sheet expanded. skipPartiallyExpanded means
    // the sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true) { it != SheetValue.Hidden || closeEnabled }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = MXTheme.paperCream) {
        // imePadding comes before verticalScroll, so a long form scrolls inside the space above
        // the keyboard.
        Column(
            Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(bottom = 28.dp).testTag("portrait-sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MXFont.heading(22))
            content()
            // Disabled by the same flag that blocks swiping, so there is no way to close the sheet
            // while closing is off.
            TextButton(onClick = onClose, enabled = closeEnabled) { Text("关闭") }
        }
    }
}

/** Body text of the portrait; secondary lines are smaller and muted. */
@Composable
fun PortraitBody(text: String, secondary: Boolean = false) {
    Text(text, style = MXFont.body(if (secondary) 13 else 15), color = if (secondary) MXTheme.textSecondary else MXTheme.textPrimary)
}

/**
 * An optional icon sits 6dp before the label. Without primary or selected, it is an outlined
 * button in inkMedium.
 */
@Composable
fun PortraitAction(
    label: String,
    icon: ImageVector? = null,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    if (primary || selected) {
        // Selected wins over primary for colour: a selected button is cinnabar, and a button that
        // is only primary is mineralInk.
        Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = if (selected) MXTheme.cinnabar else MXTheme.mineralInk)) {
            icon?.let { Icon(it, null, Modifier.size(17.dp)); Spacer(Modifier.width(6.dp)) }
            Text(label, style = MXFont.body(14))
        }
    } else {
        OutlinedButton(onClick, modifier, enabled) {
            icon?.let { Icon(it, null, Modifier.size(17.dp), MXTheme.inkMedium); Spacer(Modifier.width(6.dp)) }
            Text(label, style = MXFont.body(14), color = MXTheme.inkMedium)
        }
    }
}
