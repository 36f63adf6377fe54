package com.branovio.xuanji.features.divination

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$DateTimeSelectionKt` {
    /**
     * Puts an 18dp history icon before its text in the caller's Row, and both use the cinnabar
     * color. The icon's null description leaves the text as the only thing accessibility services
     * announce.
     */
    internal val nowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MXTheme.cinnabar,
        )
        Text(
            text = "此刻",
            color = MXTheme.cinnabar,
            style = MXFont.body(13),
        )
    }
    internal val backToCalendarLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回月历",
            color = calendarAccent,
        )
    }
    /**
     * AutoMirrored arrows flip in right-to-left layouts, so the previous-month arrow still points
     * backward there.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "上个月",
            tint = calendarAccent,
        )
    }
    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "下个月",
            tint = calendarAccent,
        )
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消", color = MXTheme.textSecondary, style = MXFont.body(15))
    }
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(text = "完成", color = MXTheme.inkBlack, style = MXFont.body(15))
    }
}
