/*
 * Returns legal document text: "support" comes from a constant, and other names are read from
 * `legal/<name>.md` in assets, with a fallback notice when reading fails.
 */
package com.branovio.xuanji.features.account

import android.content.Context

import com.branovio.xuanji.core.legal.MXLegalText

internal suspend fun loadLegalText(document: String, context: Context): String {
    if (document == "support") return MXLegalText.support
    return runCatching {
        context.assets.open("legal/$document.md").bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrElse {
        "暂时无法读取文档，请稍后重试。"
    }
}
