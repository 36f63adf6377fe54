/*
 * Posts natal setup with the session token, and reports success or a friendly error only while the
 * session stays current; the saving flag is cleared on every exit.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

internal suspend fun saveNatalSetup(
    session: Pair<String, String>?,
    body: JsonObject,
    onSaved: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // A stale session returns before posting, and finally still resets saving.
        if (!natalSetupCurrent(session)) return
        val (token, _) = session ?: return
        AppGraph.branoVioApi.postData("/xuanjizi/natal/trio", body, token, true)
        // Checked again after the suspending call, since the session may have changed meanwhile.
        if (natalSetupCurrent(session)) onSaved()
    } catch (ce: CancellationException) {
        // Rethrown so that cancellation propagates instead of showing as an error.
        throw ce
    } catch (ex: Exception) {
        if (natalSetupCurrent(session)) error.value = ApiException.friendly(ex)
    } finally {
        saving.value = false
    }
}

private fun natalSetupCurrent(session: Pair<String, String>?): Boolean = session.isCurrentSession()
