/*
 * Renders one legal or help text on a cream, textured page. The text for the given document key is
 * read off the main thread and then drawn as Markdown under an account-style header. The loaded
 * text is a nullable string tied to the document key, so switching documents shows the placeholder
 * until the new load finishes. Link buttons appear only for non-blank targets and report launch
 * failures through a local error string.
 */
package com.branovio.xuanji.features.account

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.design.MarkdownText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows a legal document (terms, support or privacy) with a header, a scrolling body and link buttons.
@Composable
internal fun AccountLegalScreen(
    document: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keying remember on document drops the old text when the key changes, so a previous
    // document's body never shows under the new title.
    var body by remember(document) { mutableStateOf<String?>(null) }
    // The effect restarts for each new document, and a load still running for the old key is
    // cancelled.
    LaunchedEffect(document) {
        // The load runs on the IO dispatcher so it does not block composition, and its result
        // replaces the null placeholder.
        body = withContext(Dispatchers.IO) { loadLegalText(document, context) }
    }
    // System back goes to the same onBack callback as the header's back control.
    BackHandler(onBack = onBack)
    Box(
        modifier.fillMaxSize().background(MXTheme.paperCream).testTag("account-legal-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The texture is drawn first so it lies beneath the Column, and matchParentSize fits it to
        // the Box without changing the Box's own size.
        Image(
            painter = painterResource(R.drawable.qingyipapertexture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.16f,
        )
        Column(Modifier.fillMaxSize()) {
            // Any key other than "terms" or "support" gets the privacy title, for example
            // "privacy" or an unknown key.
            AccountPageHeader(
                title = when (document) {
                    "terms" -> "用户协议"
                    "support" -> "帮助与反馈"
                    else -> "隐私政策"
                },
                seal = "玄",
                onBack = onBack,
            )
            AccountFolioRule(Modifier.padding(horizontal = 24.dp))
            // weight(1f) gives the body the height left below the header and rule, so
            // verticalScroll has a bounded height to scroll within.
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            ) {
                // While body is null, the loading text is shown.
                MarkdownText(body ?: "正在读取…")
                var linkError by remember { mutableStateOf<String?>(null) }
                val externalUrl = if (document == "terms") "" else ""
                val contactEmail = ""
                // This button is skipped on the support page and whenever the URL is blank.
                if (document != "support" && externalUrl.isNotBlank()) {
                    TextButton(onClick = { openExternalUrl(context, externalUrl) { linkError = "暂未找到可打开官方页面的应用。" } }) { Text("打开官方隐私政策") }
                }
                if (document == "support" && contactEmail.isNotBlank()) {
                    // Here the failure message comes from openExternalUrl's callback, while the
                    // button above uses a fixed message.
                    TextButton(onClick = { openExternalUrl(context, "mailto:$contactEmail?subject=玄机帮助与反馈", externalEmailFailureMessage) { linkError = it } }) { Text("发送邮件给开发者") }
                }
                // Once set, the error stays on screen because nothing here clears it.
                linkError?.let { Text(it, color = MXTheme.cinnabar) }
            }
        }
    }
}
