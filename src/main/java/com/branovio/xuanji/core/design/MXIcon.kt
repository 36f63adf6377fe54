/*
 * Keeps the icons the design layer uses in one object and draws any of them through the Material
 * Icon, tinted ink black unless the caller passes another colour.
 */
package com.branovio.xuanji.core.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 图标集
 */
object MXIcons {
    val Close: ImageVector = Icons.Filled.Close
}

@Composable
fun MXIcon(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = MXTheme.inkBlack) {
    Icon(imageVector = icon, contentDescription = contentDescription, modifier = modifier, tint = tint)
}
