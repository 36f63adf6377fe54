/*
 * Holds ready-made composable lambdas for the folio screen: gold grid icons for conversation
 * actions, a black add-circle icon and a "完成" button label. Each is a top-level val, so every
 * caller gets the same lambda instance and shares the MXTheme colours.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/**
 * Gold grid icon at 23dp; screen readers announce its contentDescription.
 */
internal val conversationActionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.GridView,
        contentDescription = "对话操作",
        modifier = Modifier.size(23.dp),
        tint = MXTheme.mutedGold,
    )
}

/**
 * Same icon, size, tint and description as conversationActionsIcon, kept as a separate value.
 */
internal val conversationActionsIconAlt: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.GridView,
        contentDescription = "对话操作",
        modifier = Modifier.size(23.dp),
        tint = MXTheme.mutedGold,
    )
}

/**
 * Drawn at 27dp, larger than the 23dp grid icons, and tinted inkBlack.
 */
internal val addChartIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AddCircleOutline,
        contentDescription = "添加命盘或调整回答方式",
        modifier = Modifier.size(27.dp),
        tint = MXTheme.inkBlack,
    )
}

/**
 * The RowScope receiver fits the content slot of Material3 buttons such as TextButton; the text
 * uses MXFont.button at size 16.
 */
internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "完成",
        color = MXTheme.inkBlack,
        style = MXFont.button(16),
    )
}
