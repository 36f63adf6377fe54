/*
 * Writes exported account data as JSON text to a user-chosen document, and checks that the
 * signed-in session has not changed before and after gathering the data.
 */
package com.branovio.xuanji.features.account

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.JsonObject

/**
 * Throws if the resolver gives no stream, writes the object's JSON text as UTF-8, and `use` closes
 * the writer even when the write fails.
 */
internal suspend fun exportAccountFile(context: Context, uri: Uri, data: JsonObject) {
    requireNotNull(context.contentResolver.openOutputStream(uri)).bufferedWriter(Charsets.UTF_8).use {
        it.write(data.toString())
    }
}

internal suspend fun exportAccountFile(
    vm: BranoVioViewModel,
    expectedSession: SessionOperationGate.Ticket,
    message: MutableState<String?>,
    context: Context,
    uri: Uri,
) {
    // A stale ticket means another account is now active, so the user is asked to choose the
    // export again.
    if (!vm.isSessionOperationCurrent(expectedSession)) {
        message.value = "账号已切换，请在当前账号重新选择导出"
        return
    }
    val jsonObject = vm.exportData() ?: return
    // Checked again because `exportData` suspends and the session may switch meanwhile; this time
    // the function returns without a message.
    if (!vm.isSessionOperationCurrent(expectedSession)) return
    // Any write error, including a missing stream, becomes a retry notice instead of propagating.
    message.value = runCatching {
        withContext(Dispatchers.IO) { exportAccountFile(context, uri, jsonObject) }
    }.fold(onSuccess = { "数据已保存到所选文件" }, onFailure = { "文件未能保存，请重试" })
}
