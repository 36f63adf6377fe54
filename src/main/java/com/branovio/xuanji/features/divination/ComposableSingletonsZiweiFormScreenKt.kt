package com.branovio.xuanji.features.divination

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$ZiweiFormScreenKt` {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(30.dp),
            tint = MXTheme.inkMedium,
        )
    }
    internal val relationNameLabel: @Composable () -> Unit = {
        Text(text = "关系人称呼")
    }
    /**
     * The null description means accessibility services do not announce this cinnabar check mark.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            tint = MXTheme.cinnabar,
        )
    }
    /**
     * Remove and Add are not AutoMirrored, so they keep the same shape in right-to-left layouts.
     * Their descriptions name the previous and next year.
     */
    internal val previousYearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "上一年",
        )
    }
    internal val nextYearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "下一年",
        )
    }
}
