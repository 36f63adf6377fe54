package com.branovio.xuanji.features.account

import android.content.Context
import android.content.Intent
import android.net.Uri

/** A legal page given as plain paragraphs with its outside links. */
data class AccountLegalDocument(val title: String, val paragraphs: List<String>, val links: List<String>)

internal const val externalEmailFailureMessage = "未找到邮件应用，请使用上方邮箱联系支持"

// Opens a link or mailto address in another app; onFailure gets the message when none can.
internal fun openExternalUrl(context: Context, url: String, failureMessage: String = "暂未找到可打开官方页面的应用。", onFailure: (String) -> Unit) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { onFailure(failureMessage) }
}
