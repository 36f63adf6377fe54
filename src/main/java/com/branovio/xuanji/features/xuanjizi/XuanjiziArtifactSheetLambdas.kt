package com.branovio.xuanji.features.xuanjizi

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.branovio.xuanji.core.design.MXTheme

// Close icon of the artifact sheet
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = MXTheme.inkMedium,
    )
}
