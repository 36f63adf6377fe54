package com.branovio.xuanji.features.divination

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$CityPickerKt` {
    /**
     * Unlike the form screens' back icons, this one sets only a tint and keeps the Icon's default
     * 24dp size.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回上级",
            tint = MXTheme.inkBlack,
        )
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = MXTheme.inkBlack, style = MXFont.body(16))
    }
    /**
     * Placeholder for the IANA time zone search. The next value is the placeholder for searching
     * by name, alias or administrative code.
     */
    internal val timeZoneSearchPlaceholder: @Composable () -> Unit = { Text("搜索 IANA 时区", style = MXFont.body(14)) }
    internal val placeSearchPlaceholder: @Composable () -> Unit = { Text("搜索名称、别名或行政代码", style = MXFont.body(14)) }
    internal val retryLabel: @Composable RowScope.() -> Unit = { Text("重试") }
    /**
     * The LazyItemScope receiver means this message is emitted as one item of a lazy list. Its
     * text says that no place matched the search.
     */
    internal val noMatchMessage: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "没有匹配地点。试试当地名称、英文名或行政代码。",
            modifier = Modifier.padding(vertical = 20.dp),
            color = MXTheme.textSecondary,
            style = MXFont.body(16),
        )
    }
    internal val previousPageLabel: @Composable RowScope.() -> Unit = { Text("上一页", style = MXFont.body(16)) }
    internal val nextPageLabel: @Composable RowScope.() -> Unit = { Text("下一页", style = MXFont.body(16)) }
    internal val timeZoneLabel: @Composable RowScope.() -> Unit = {
        Text("时区", color = MXTheme.textSecondary, style = MXFont.body(14))
    }
    internal val chooseLabel: @Composable RowScope.() -> Unit = {
        Text("选用", color = MXTheme.cinnabar, style = MXFont.body(14))
    }
}
