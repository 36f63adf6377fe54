/*
 * Fixed composable lambdas that the sutra library screen passes into its lazy list, buttons and
 * search field. Each is a @JvmField val on an object, so it is built once when the object loads
 * and the same instance is handed out on every access. Receivers differ by host: LazyItemScope for
 * list items, RowScope for button content, and none for the icon slot.
 */
package com.branovio.xuanji.features.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Stateless composable slots shared by the sutra library screen, created once.
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsSutraLibraryViewKt {
    /**
     * Given no progress value, the bar runs indeterminately; the test tag lets UI tests find this
     * list item.
     */
    @JvmField
    val searchLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().testTag("sutra-search-loading"),
            color = MXTheme.cinnabar,
        )
    }

    /**
     * Asks the reader to try another title, author or phrase from the text; 30dp side and 42dp
     * vertical padding keep it clear of the list edges.
     */
    @JvmField
    val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "未检得相关典籍，请换一个书名、作者或原文词句。",
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = 30.dp, vertical = 42.dp),
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
        )
    }

    /**
     * RowScope receiver matches a Material Button content slot; the text takes the button's
     * default content colour.
     */
    @JvmField
    val reloadLabel: @Composable RowScope.() -> Unit = {
        Text("重新载入")
    }

    /**
     * Unlike reloadLabel, this sets cinnabar explicitly.
     */
    @JvmField
    val retrySearchLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新检索", color = MXTheme.cinnabar)
    }

    /**
     * The 17dp icon is tinted muted, and its content description gives screen readers a "clear
     * search" label.
     */
    @JvmField
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "清除检索",
            modifier = Modifier.size(17.dp),
            tint = MXTheme.textMuted,
        )
    }
}
