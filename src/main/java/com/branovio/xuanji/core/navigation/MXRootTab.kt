/*
 * Lists the fixed root destinations, each pairing a Chinese label with a Material icon. The tab
 * bar shows them in declaration order, so reordering the entries reorders the tabs.
 */
package com.branovio.xuanji.core.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.rounded.ModeComment
import androidx.compose.material.icons.rounded.Window
import androidx.compose.ui.graphics.vector.ImageVector

enum class MXRootTab(
    val title: String,
    val icon: ImageVector,
) {
    XUANJIZI("玄机子", Icons.Rounded.ModeComment),
    DIVINATION("占算", Icons.Rounded.Window),
    LIBRARY("藏经阁", Icons.AutoMirrored.Filled.MenuBook),
    ARCHIVE("档案", Icons.Filled.Inventory2),
    ACCOUNT("账号", Icons.Filled.AccountCircle),
}
