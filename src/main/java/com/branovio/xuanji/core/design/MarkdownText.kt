/*
 * Renders Markdown in a classic TextView hosted inside Compose. commonmark parses the text and
 * renders it to HTML with raw HTML escaped and URLs sanitized, and Html.fromHtml then turns that
 * HTML into styled text that is remembered per markdown string and per line-height mode. The
 * factory builds the view once, while update re-applies text, size, color, the optional fixed line
 * height, line limit and selectability on each recomposition.
 */
package com.branovio.xuanji.core.design

import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.branovio.xuanji.R
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * MarkdownText — 轻量 Markdown 渲染
 *
 * 使用 commonmark + AndroidView，保留 Noto Serif SC 字体。
 *
 * @param selectable 是否可长按选择复制（默认 true）。
 * @param lineHeight 行高（sp）。设置后切换 folio_regular 字体、关闭 includeFontPadding
 *                   并固定行高，同时去掉渲染结果末尾的空白。
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = MXTheme.inkBlack,
    fontSize: Float = 15f,
    maxLines: Int = Int.MAX_VALUE,
    selectable: Boolean = true,
    lineHeight: Float? = null,
) {
    // The key uses only whether lineHeight is set, because its numeric value is applied in update
    // and does not affect the parsed text.
    val spanned = remember(markdown, lineHeight != null) {
        val parser = Parser.builder().build()
        val document = parser.parse(markdown)
        val renderer = HtmlRenderer.builder()
            .escapeHtml(true)
            .sanitizeUrls(true)
            .build()
        val html = renderer.render(document)
        // Flag 0 is legacy mode, which separates block elements with blank lines; compact mode
        // uses single newlines.
        val flags = if (lineHeight != null) 0 else Html.FROM_HTML_MODE_COMPACT
        val text = Html.fromHtml(html, flags)
        // 去掉末尾空白
        if (lineHeight != null) {
            // For "Hi\n\n" end starts at 3, skips indices 3 and 2, stops at 1 and keeps "Hi";
            // empty text ends at -1 and yields an empty sequence.
            var end = text.length - 1
            while (end >= 0 && text[end].isWhitespace()) end--
            text.subSequence(0, end + 1)
        } else text
    }

    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                textSize = fontSize
                typeface = ResourcesCompat.getFont(
                    ctx, R.font.noto_serif_sc
                )
                // Selection is enabled here unconditionally; update then sets it from the
                // selectable parameter.
                setTextIsSelectable(true)
                // 1.25 倍行距
                setLineSpacing(0f, 1.25f)
            }
        },
        update = { tv ->
            tv.setText(spanned)
            tv.textSize = fontSize
            tv.setTextColor(color.toArgb())
            if (lineHeight != null) {
                // 切换到 folio_regular + 固定 line-height + 关闭 font padding
                tv.typeface = ResourcesCompat.getFont(
                    tv.context, R.font.folio_regular
                )
                tv.includeFontPadding = false
                // The sp value is converted to pixels and truncated, so 24 sp at density 2 and
                // font scale 1 becomes 48 px; setLineHeight also replaces the factory's 1.25
                // spacing multiplier.
                TextViewCompat.setLineHeight(
                    tv,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, lineHeight, tv.resources.displayMetrics
                    ).toInt()
                )
            }
            tv.maxLines = maxLines
            tv.ellipsize = if (maxLines == Int.MAX_VALUE) null else TextUtils.TruncateAt.END
            tv.setTextIsSelectable(selectable)
        },
        modifier = modifier
    )
}
