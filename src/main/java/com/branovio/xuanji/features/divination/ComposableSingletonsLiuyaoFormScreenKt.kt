package com.branovio.xuanji.features.divination

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$LiuyaoFormScreenKt` {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(30.dp),
        )
    }
    /**
     * The RowScope receiver suits a button content slot. No style is passed, so the text takes the
     * surrounding default text style.
     */
    internal val reassignLabel: @Composable RowScope.() -> Unit = {
        Text("重新指定", color = MXTheme.cinnabar)
    }
}
