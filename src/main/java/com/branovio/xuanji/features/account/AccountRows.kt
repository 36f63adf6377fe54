/*
 * Provides the row composables used on account screens and a helper that reads strings from JSON.
 * AccountNavigationRow is a tappable row with a title, optional trailing text and a chevron.
 * DetailRow shows a fixed-width label beside a value. Both emit a divider after their Row. An
 * empty string from primitive would display as a dash in DetailRow.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
internal fun AccountNavigationRow(
    title: String,
    trailing: String? = null,
    bottomRule: Boolean = true,
    action: () -> Unit,
) {
    // The whole row is the tap target. heightIn sets only a minimum, so long or scaled text can
    // make the row taller than 56dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = action),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = MXTheme.textPrimary,
            style = MXFont.body(16),
        )
        // The weighted spacer takes all the free width and pushes the trailing text and chevron to
        // the end.
        Spacer(Modifier.weight(1f))
        // This text is skipped only for null. An empty string still adds 10dp of end padding
        // before the chevron.
        trailing?.let {
            Text(
                text = it,
                color = MXTheme.textSecondary,
                style = MXFont.body(14),
                modifier = Modifier.padding(end = 10.dp),
            )
        }
        // The chevron has no content description, so it is decorative and the title carries the
        // meaning.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
            contentDescription = null,
            tint = MXTheme.inkMedium.copy(alpha = 0.75f),
            modifier = Modifier.size(13.dp),
        )
    }
    // The divider is a sibling after the Row, so it sits below only in a vertical parent. Passing
    // false lets the last row of a group drop it.
    if (bottomRule) {
        HorizontalDivider(
            thickness = 0.55.dp,
            color = MXTheme.folioRule.copy(alpha = 0.78f),
        )
    }
}

@Composable
internal fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 88dp label width keeps values aligned across stacked rows.
        Text(
            text = label,
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
            modifier = Modifier.width(88.dp),
        )
        // Empty or whitespace-only values show an em dash. The weight gives the value all the
        // remaining width.
        Text(
            text = value.ifBlank { "\u2014" },
            color = MXTheme.inkBlack,
            style = MXFont.body(14),
            modifier = Modifier.weight(1f),
        )
    }
    // Unlike AccountNavigationRow, this divider is always drawn, at full opacity.
    HorizontalDivider(
        thickness = 0.55.dp,
        color = MXTheme.folioRule,
    )
}

// Content of the primitive stored under key, or an empty string when absent or not a primitive.
internal fun primitive(data: JsonObject?, key: String): String =
    (data?.get(key) as? JsonPrimitive)?.content ?: ""
