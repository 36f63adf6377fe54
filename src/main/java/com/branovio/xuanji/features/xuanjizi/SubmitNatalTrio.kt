/*
 * Posts the natal trio body with the session's first item, then marks completion and resumes the
 * conversation, or stores a friendly error. saving is cleared on every outcome. Results for a
 * session that is no longer current are dropped.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

private suspend fun submitNatalTrio(
    body: JsonObject,
    session: Pair<String, String>,
    resume: (String, String) -> Unit,
    request: JsonObject,
    completed: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        AppGraph.branoVioApi.postData("/xuanjizi/natal/trio", body, session.first, true)
        // Ignore the result if the user switched sessions while the request was running.
        if (AppGraph.tokenStore.session() != session) return
        completed.value = true
        resume(
            request.text("resume_question")
                .ifBlank { "请结合我的本命三盘继续分析。" },
            "已确认本人出生资料与命盘",
        )
    } catch (error: CancellationException) { throw error
    } catch (exception: Exception) {
        // Cancellation was rethrown above, so only other failures reach here. The message is kept
        // only if the same session is still active.
        if (AppGraph.tokenStore.session() == session) error.value = ApiException.friendly(exception)
    } finally {
        saving.value = false
    }
}
