/*
 * Fixed composable lambdas for the sutra reader screen: a top-bar icon, a typeface tab, a list
 * item and a button label. Each @JvmField val on the object is created once when the object loads
 * and is then reused by reference. The receiver type decides where each one fits: RowScope for row
 * children and button content, LazyItemScope for list items, and none for the icon slot.
 */
package com.branovio.xuanji.features.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Stateless composable slots shared by the sutra reader screen, created once.
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsSutraReaderViewKt {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts; the description labels it "back to
     * bookshelf" for accessibility.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回书架",
            modifier = Modifier.size(17.dp),
            tint = MXTheme.inkBlack,
        )
    }

    // Selected typeface label with a cinnabar underline.
    @JvmField
    val songtiTab: @Composable RowScope.() -> Unit = {
        Box(
            modifier =
                Modifier.weight(1f)
                    .height(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The parent Box's contentAlignment centres this label within the 44dp-high tab.
            Text(
                text = "宋体",
                color = MXTheme.inkBlack,
                style = MXFont.body(17),
            )
            // align(BottomCenter) overrides the centring, so this 34×2dp bar sits under the label
            // at the tab's bottom edge. weight(1f) on the outer Box needs the RowScope receiver
            // and splits row width with sibling tabs.
            Box(
                modifier =
                    Modifier.align(Alignment.BottomCenter)
                        .width(34.dp)
                        .height(2.dp)
                        .background(MXTheme.cinnabar),
            )
        }
    }

    /**
     * Without a modifier, the text is only as wide as its content; it tells the reader this
     * section has no body text.
     */
    @JvmField
    val emptySectionItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "本节暂无正文，请从篇目中选择其他篇章。",
            color = MXTheme.textMuted,
            style = MXFont.body(14),
        )
    }

    /**
     * Cinnabar text for a button's RowScope content.
     */
    @JvmField
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重试", color = MXTheme.cinnabar)
    }
}
