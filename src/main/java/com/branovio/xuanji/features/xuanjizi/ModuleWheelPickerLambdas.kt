package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branovio.xuanji.core.design.MXTheme

// Label for the collapse text button
internal val collapseButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "收起",
        color = MXTheme.inkMedium,
    )
}

// Label for the cancel text button
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        color = MXTheme.textSecondary,
    )
}
