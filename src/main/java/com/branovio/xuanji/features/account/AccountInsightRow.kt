/*
 * Draws two Compose pieces: a tappable row pairing a fixed-width label with a one-line value and
 * arrow, and a modal dialog showing a title and body text. Neither holds state; each only calls
 * the callback it is given.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
private fun AccountInsightRow(title: String, value: String, last: Boolean = false, action: () -> Unit) {
    // The whole row runs action when tapped, and heightIn keeps it at least 56 dp tall while still
    // letting larger text make it taller.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = action),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, modifier = Modifier.width(90.dp), style = MXFont.body(16), color = MXTheme.textPrimary)
        // weight(1f) gives the value all width left after the 90 dp title and 13 dp icon, so a
        // long value is cut to one line with an ellipsis instead of pushing the arrow off.
        Text(value, modifier = Modifier.weight(1f), style = MXFont.body(14), color = MXTheme.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, contentDescription = null, modifier = Modifier.size(13.dp), tint = MXTheme.inkMedium.copy(alpha = 0.75f))
    }
    // Pass last = true for the final row in a group so no divider is drawn beneath it.
    if (!last) HorizontalDivider(thickness = 0.55.dp, color = MXTheme.folioRule.copy(alpha = 0.78f))
}

@Composable
private fun AccountDetailDialog(title: String, body: String, close: () -> Unit) {
    // Dismissing from outside or with back, and pressing the single confirm button, all call
    // close.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("完成") } },
        title = { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(title, modifier = Modifier.weight(1f), style = MXFont.title(24), color = MXTheme.inkBlack); Text("玄", modifier = Modifier.size(24.dp).border(1.dp, MXTheme.cinnabar).wrapContentSize(), color = MXTheme.cinnabar, style = MXFont.body(14)) } },
        text = { Text(body, style = MXFont.body(16), color = MXTheme.textSecondary) },
        containerColor = MXTheme.paperCream
    )
}
