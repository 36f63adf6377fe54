/*
 * Renders account-area screens on a shared paper backdrop. AccountPaperScene stacks a cream fill,
 * a faint paper texture, optional artwork and then the caller's content. AccountLegalScreen puts a
 * legal document's title, text, link buttons and a feedback mail button inside that scene, and
 * turns failed app launches into an inline message. AccountBrandHeader draws a back arrow beside a
 * centred brand mark. The two private composables own no navigation state: the document, scroll
 * state and back callback all come from their caller.
 */
package com.branovio.xuanji.features.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
private fun AccountLegalScreen(
    selectedDocument: AccountLegalDocument,
    scrollState: ScrollState,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Paragraphs are joined with one blank line between them, so ["A", "B"] becomes "A\n\nB".
    // Keying remember on selectedDocument rebuilds the text whenever a different document is
    // passed in.
    var body by remember(selectedDocument) { mutableStateOf(selectedDocument.paragraphs.joinToString("\n\n")) }
    AccountPaperScene(modifier = Modifier.fillMaxSize()) {
        // The caller owns scrollState, so the scroll position lasts as long as the caller keeps
        // that object. It is not reset here when the document changes.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text(text = "← 返回") }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(horizontal = 20.dp)
            ) {
                // Set when no installed app can handle the tapped link; cleared on success
                var linkError by remember { mutableStateOf<String?>(null) }
                Text(
                    text = selectedDocument.title,
                    color = MXTheme.cinnabar,
                    style = MXFont.display(24)
                )
                Text(text = body, color = MXTheme.inkBlack)
                selectedDocument.links.forEach { url ->
                    TextButton(onClick = {
                        val result = runCatching {
                            // Wrapping the launch in runCatching catches any exception from
                            // startActivity, such as when no installed app handles the URL. A
                            // failure becomes the message below instead of crashing the screen.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                        linkError = if (result.exceptionOrNull() != null) "没有可用的浏览器，请稍后重试" else null
                    }) { Text(text = url) }
                }
                // The mailto URI has no recipient and only a subject query parameter.
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that
                // scheme.
                TextButton(onClick = {
                    val uri = Uri.parse("mailto:").buildUpon()
                        .appendQueryParameter("subject", "墨玄 Android 0.3.11 使用反馈").build()
                    val result = runCatching {
                        context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                    }
                    linkError = if (result.exceptionOrNull() != null) "未找到邮件应用，请使用上方邮箱联系支持" else null
                }) { Text(text = "发送反馈") }
                // linkError is remembered without a key, so a message stays on screen until the
                // next tap clears or replaces it, even if the document changes.
                linkError?.let { Text(text = it, color = MXTheme.cinnabar) }
            }
        }
    }
}

/**
 * An artwork of 0 means no artwork. Because artworkAlpha defaults to 0f, a caller must pass both
 * arguments for the artwork to show. Layers draw in declaration order, so content always sits on
 * top.
 */
@Composable
fun AccountPaperScene(
    artwork: Int = 0,
    modifier: Modifier = Modifier,
    artworkAlpha: Float = 0f,
    content: @Composable BoxScope.() -> Unit
) {
    // The scene always draws the paper texture, and the artwork (if any) at artworkAlpha over it.
    Box(modifier = modifier.fillMaxSize().background(MXTheme.paperCream)) {
        // The texture stretches over the whole box at 4.5% opacity, only lightly tinting the cream
        // fill.
        Image(
            painter = painterResource(R.drawable.qingyipapertexture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.045f
        )
        // Resource id 0 never names a resource, so the check skips painterResource when no artwork
        // was given.
        if (artwork != 0) Image(painterResource(artwork), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop, alpha = artworkAlpha)
        content()
    }
}

/**
 * padding(top) comes before height(56), so the header is topInset plus 56dp tall, and its content
 * is centred in the lower 56dp.
 */
@Composable
private fun AccountBrandHeader(onBack: () -> Unit, topInset: Dp) {
    Box(
        Modifier.fillMaxWidth().padding(top = topInset).height(56.dp),
        contentAlignment = Alignment.Center
    ) {
        // The button aligns itself to the start, while the Box's Center alignment keeps the title
        // row centred on its own.
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart),
            contentPadding = PaddingValues(0.dp)
        ) { Text("←") }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("墨玄", color = MXTheme.inkBlack, style = MXFont.display(27), letterSpacing = 5.sp)
            // The seal glyph sits in a fixed 25×29dp bordered box, and wrapContentSize centres the
            // text inside that frame.
            Text(
                text = "玄",
                modifier = Modifier
                    .size(25.dp, 29.dp)
                    .border(1.2.dp, MXTheme.cinnabar)
                    .wrapContentSize(align = Alignment.Center),
                color = MXTheme.cinnabar,
                style = MXFont.heading(10)
            )
        }
    }
}
