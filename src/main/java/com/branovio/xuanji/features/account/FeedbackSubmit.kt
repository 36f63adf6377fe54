/*
 * Submits a feedback message as JSON. When the model returns a result, it clears the draft,
 * rotates the request id, shows a notice and reloads the list.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Suppress("LongParameterList")
internal suspend fun feedbackSubmit(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    requestId: MutableState<String>,
    category: MutableState<String>,
    message: MutableState<String>,
    notice: MutableState<String>,
    entries: MutableState<List<JsonObject>>,
    more: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
) {
    busy.value = true
    val result = model.submitFeedback(
        buildJsonObject {
            // The id is kept after a null result, so a retried submission sends the same
            // client_request_id.
            put("client_request_id", requestId.value)
            put("category", category.value)
            put("message", message.value.trim())
            put("app_version", "0.3.11")
        }
    )
    if (result != null) {
        message.value = ""
        requestId.value = UUID.randomUUID().toString()
        notice.value = "留言已提交，可在下方查看处理情况"
        // The reload runs before busy is cleared below, and busy is cleared whether or not the
        // submission returned a result.
        loadFeedback(model, busy, entries, more, loaded)
    }
    busy.value = false
}
