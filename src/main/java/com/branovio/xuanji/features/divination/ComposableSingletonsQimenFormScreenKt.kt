package com.branovio.xuanji.features.divination

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$QimenFormScreenKt` {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(30.dp),
            tint = MXTheme.inkBlack,
        )
    }
    /**
     * This lambda takes no receiver, so it fits slots typed as plain composable lambdas rather
     * than RowScope button content.
     */
    internal val relationNameLabel: @Composable () -> Unit = {
        Text(text = "关系人称呼")
    }
}
