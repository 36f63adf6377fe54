package com.branovio.xuanji.features.account

import android.content.Context
import android.net.Uri

import kotlinx.serialization.json.JsonObject

internal suspend fun exportAccountFile(context: Context, uri: Uri, data: JsonObject) {
    // A null stream throws IllegalArgumentException, and use closes the writer even when writing
    // fails.
    requireNotNull(context.contentResolver.openOutputStream(uri)).bufferedWriter(Charsets.UTF_8).use {
        it.write(data.toString())
    }
}
