/*
 * Holds fixed Compose content lambdas as fields of one object, so each lambda is built once and
 * then shared wherever a slot needs it. None of them captures outside state, which is why sharing
 * one instance is enough. Fields typed with LazyItemScope fill lazy list items. Fields typed with
 * RowScope fill row-shaped slots such as button content. Fields with no receiver fill plain slots
 * like icons or titles.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Shared composable lambdas used by XuanjiziView.
object `ComposableSingletons$XuanjiziViewKt` {

    /**
     * Passes a fixed false and an empty lambda, so any callback ChatFolioWelcome invokes through
     * that argument does nothing here.
     */
    internal val welcomeItem: @Composable LazyItemScope.() -> Unit = {
        ChatFolioWelcome(false, {})
    }

    internal val resumeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "恢复未完成的回答")
    }

    internal val stopJobLabel: @Composable RowScope.() -> Unit = {
        Text(text = "停止原任务")
    }

    /**
     * Uses the cinnabar color to warn that the last send was never confirmed as accepted, that the
     * question was kept, and that nothing resends automatically.
     */
    internal val uncertainDraftNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "上次发送尚未确认受理，已保留原问题。不会自动重发；确认后可手动发送，或清空输入后查看其他会话。",
            color = MXTheme.cinnabar,
            style = MXFont.body(14),
        )
    }

    /**
     * Sets no color, unlike the unconfirmed-send notice above, so this restored-draft message
     * renders in the default text color.
     */
    internal val restoredDraftNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "已恢复上次未发送成功的问题，请确认后继续。",
            style = MXFont.body(14),
        )
    }

    internal val detachChartLabel: @Composable RowScope.() -> Unit = {
        Text(text = "移除命盘")
    }

    /**
     * Shows a muted placeholder while the chart is being prepared.
     */
    internal val preparingChartItem: @Composable LazyItemScope.() -> Unit = {
        val bodyFont = MXFont.body(14)
        Text(
            text = "正在准备命盘…",
            color = MXTheme.textMuted,
            style = bodyFont,
        )
    }

    /**
     * The icon's content description is null because the text beside it already states the action;
     * the 8dp spacer keeps the icon and text apart.
     */
    internal val signInButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "登录后开始对话",
            color = MXTheme.paperWhite,
            style = MXFont.body(16),
        )
    }

    /**
     * fillMaxWidth lets TextAlign.Center center the text across the whole item, and the 42dp
     * vertical padding gives the empty-list message room.
     */
    internal val noArchivesItem: @Composable LazyItemScope.() -> Unit = {
        val bodyFont = MXFont.body(14)
        Text(
            text = "暂无可用档案",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 42.dp),
            color = MXTheme.textMuted,
            textAlign = TextAlign.Center,
            style = bodyFont,
        )
    }

    /**
     * This icon stands without text, so it carries its own content description, "关闭" (close).
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(24.dp),
            tint = MXTheme.inkMedium,
        )
    }

    /**
     * Has no receiver, unlike the other labels, so it fits a slot that provides no RowScope.
     */
    internal val customRequestLabel: @Composable () -> Unit = {
        Text(text = "自定义要求")
    }

    internal val restoreDefaultsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "恢复默认")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "保存")
    }
}
