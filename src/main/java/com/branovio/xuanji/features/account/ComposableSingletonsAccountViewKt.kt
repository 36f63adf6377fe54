/*
 * Holds ready-made composable content blocks, each drawing fixed text, or an icon with text, using
 * colors from MXTheme and text styles from MXFont. Callers pass these vals as content slots
 * instead of writing the lambdas inline. The receiver type decides where each block fits:
 * LazyItemScope blocks go into lazy list items, RowScope blocks into row-scoped slots such as
 * button content, and receiver-less blocks into plain `() -> Unit` slots. No state is shared, and
 * each lambda is built once, when the object is first accessed.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Static composable content shared by the account screens.
object `ComposableSingletons$AccountViewKt` {
    /**
     * The LazyItemScope receiver limits this heading to lazy list item content; it uses title size
     * 26 in inkBlack.
     */
    internal val `lambda$1813368979`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u8d26\u53f7",
            color = MXTheme.inkBlack,
            style = MXFont.title(26),
        )
    }
    /**
     * The padding leaves 36dp above and 24dp below the block, and spacedBy puts 12dp between the
     * two texts.
     */
    internal val `lambda$1580447932`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(top = 36.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // This larger line uses title size 24, two steps below the size-26 headings.
            Text(
                text = "\u4e0e\u4f60\u7684\u6bcf\u4e00\u6b21\u95ee\u7384\u76f8\u4f34",
                color = MXTheme.inkBlack,
                style = MXFont.title(24),
            )
            // The secondary color and body size 16 set this explanatory paragraph apart from the
            // heading above it.
            Text(
                text = "\u767b\u5f55\u540e\u53ef\u540c\u6b65\u6863\u6848\uff0c\u4fdd\u5b58\u5e76\u7ee7\u7eed\u4e0e\u7384\u673a\u5b50\u7684\u5bf9\u8bdd\u3002\u672a\u767b\u5f55\u65f6\uff0c\u6392\u76d8\u6863\u6848\u4ecd\u4fdd\u7559\u5728\u8fd9\u53f0\u8bbe\u5907\u4e0a\u3002",
                color = MXTheme.textSecondary,
                style = MXFont.body(16),
            )
        }
    }
    /**
     * No color is passed, so Material3 Text takes the color from the style or, failing that, from
     * the enclosing content color, such as a button's.
     */
    internal val `lambda$-2021342008`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u6ce8\u518c\u8d26\u53f7",
            style = MXFont.button(16),
        )
    }
    /**
     * It uses the same escape sequence, color and size as the heading at the top, as a separate
     * instance for a different call site.
     */
    internal val `lambda$-147784763`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u8d26\u53f7",
            color = MXTheme.inkBlack,
            style = MXFont.title(26),
        )
    }
    /**
     * Cinnabar sets this label apart from the mineralInk and inkBlack texts elsewhere in the
     * object.
     */
    internal val `lambda$2083253057`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u9000\u51fa\u767b\u5f55",
            color = MXTheme.cinnabar,
            style = MXFont.button(16),
        )
    }
    /**
     * fillMaxWidth makes the text span its row, and TextAlign.End then places the words at the
     * trailing edge, which follows layout direction.
     */
    internal val `lambda$-423935731`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5fd8\u8bb0\u5bc6\u7801\uff1f",
            modifier = Modifier.fillMaxWidth(),
            color = MXTheme.mineralInk,
            textAlign = TextAlign.End,
            style = MXFont.body(14),
        )
    }
    /**
     * This and the next block share body size 14 in mineralInk, so paired links look alike.
     */
    internal val `lambda$834640625`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u300a\u7528\u6237\u534f\u8bae\u300b",
            color = MXTheme.mineralInk,
            style = MXFont.body(14),
        )
    }
    internal val `lambda$375976218`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u300a\u9690\u79c1\u653f\u7b56\u300b",
            color = MXTheme.mineralInk,
            style = MXFont.body(14),
        )
    }
    /**
     * This uses textSecondary rather than mineralInk, so it reads as less prominent than the
     * link-style texts.
     */
    internal val `lambda$-975817097`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u8fd4\u56de\u8d26\u53f7\u9875",
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
        )
    }
    internal val `lambda$-52163688`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7528\u6237\u534f\u8bae",
            color = MXTheme.mineralInk,
            style = MXFont.body(14),
        )
    }
    internal val `lambda$206843521`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u5e2e\u52a9\u4e0e\u53cd\u9988",
            color = MXTheme.mineralInk,
            style = MXFont.body(14),
        )
    }
    /**
     * The one-argument Text falls back to the theme's default style and the surrounding content
     * color.
     */
    internal val `lambda$-1899306811`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5\u8bfb\u53d6\u8d26\u53f7")
    }
    internal val `lambda$-1326358599`: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u51fa\u6211\u7684\u6570\u636e")
    }
    internal val `lambda$-224140093`: @Composable RowScope.() -> Unit = {
        Text("\u6c38\u4e45\u6ce8\u9500\u8d26\u53f7")
    }
    internal val `lambda$1553993560`: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u7559\u8d26\u53f7")
    }
    internal val `lambda$-78347555`: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u6ce8\u9500\u8d26\u53f7")
    }
    /**
     * This is a receiver-less body text for the same kind of slot as the title above.
     */
    internal val `lambda$2114166238`: @Composable () -> Unit = {
        Text("\u6ce8\u9500\u4f1a\u5220\u9664\u4e91\u7aef\u8d26\u53f7\u548c\u8d26\u53f7\u6570\u636e\uff0c\u5e76\u6e05\u7406\u672c\u673a\u8be5\u8d26\u53f7\u7684\u7f13\u5b58\u3002\u6b64\u64cd\u4f5c\u65e0\u6cd5\u64a4\u9500\uff0c\u8bf7\u5148\u5bfc\u51fa\u9700\u8981\u4fdd\u7559\u7684\u8d44\u6599\u3002")
    }
    internal val `lambda$-1894555865`: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u8bd5\u6062\u590d\u767b\u5f55")
    }
    internal val `lambda$-444781060`: @Composable RowScope.() -> Unit = {
        Text("\u5148\u901b\u901b")
    }
    internal val `lambda$-807098284`: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u5b98\u65b9\u5728\u7ebf\u6587\u6863")
    }
    internal val `lambda$-1475421045`: @Composable RowScope.() -> Unit = {
        Text("\u64b0\u5199\u53cd\u9988\u90ae\u4ef6")
    }
    /**
     * The icon's contentDescription is null, so accessibility services skip it and the text
     * carries the meaning. The 6dp spacer separates the 23dp icon from the text.
     */
    internal val `lambda$-1689129032`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(23.dp),
            tint = MXTheme.inkCharcoal,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "\u4e3b\u9875\u9762",
            color = MXTheme.inkCharcoal,
            style = MXFont.body(16),
        )
    }
    /**
     * The positional arguments are imageVector and contentDescription, so this icon is announced
     * by accessibility services and keeps Icon's default size and tint.
     */
    internal val `lambda$-739440798`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "\u8fd4\u56de",
        )
    }
    /**
     * This uses body size 16 in mineralInk, larger than the size-14 link texts above.
     */
    internal val `lambda$516415979`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u77e5\u9053\u4e86",
            color = MXTheme.mineralInk,
            style = MXFont.body(16),
        )
    }
}
