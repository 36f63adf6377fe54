/*
 * Defines two styled buttons for a chart screen: an outlined one for editing the entered data and
 * a full-width filled one that sends the chart for interpretation. Both only pass the click to the
 * caller, and each carries a test tag so UI tests can find it.
 */
package com.branovio.xuanji.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The label can be replaced by the caller; the button takes the width of its content instead of
 * filling the row.
 */
@Composable
internal fun ChartEditButton(
    label: String = "修改资料",
    onClick: () -> Unit,
) {
    // The 48dp minimum height keeps the touch target large even though the text is only 13sp.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("chart-edit-input"),
        shape = RoundedCornerShape(6.dp),
        border = BorderStroke(1.dp, MXTheme.folioRule),
        contentPadding = PaddingValues(horizontal = 10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MXTheme.paperWhite,
            contentColor = MXTheme.inkBlack,
        ),
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(Icons.Default.Edit, null, Modifier.size(15.dp))
        Spacer(Modifier.width(5.dp))
        Text(label, style = MXFont.body(13))
    }
}

/**
 * Takes no label because the send text is fixed.
 */
@Composable
internal fun ChartInterpretButton(
    onClick: () -> Unit,
) {
    // Padding comes before heightIn, so the 16dp top gap is added outside the 52dp minimum, giving
    // at least 68dp in total.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .heightIn(min = 52.dp)
            .testTag("chart-send-interpretation"),
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MXTheme.inkBlack,
            contentColor = MXTheme.paperWhite,
        ),
    ) {
        Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text("发送给玄机子", style = MXFont.button(16))
    }
}
