/*
 * Saves a persona as JSON under its owner, then copies it into the compose state and clears the
 * error, but only while the token and owner still match the stored session.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.app.AppGraph
import java.util.concurrent.CancellationException

internal suspend fun savePersona(
    token: String,
    owner: String,
    saved: XuanjiziPersona,
    personaState: MutableState<XuanjiziPersona>,
    personaErrorState: MutableState<String?>,
) {
    try {
        if (AppGraph.tokenStore.session() != (token to owner)) return
        AppGraph.preferences.saveXuanjiziPersona(owner, AppGraph.json.encodeToString(XuanjiziPersona.serializer(), saved))
        // The session is checked again after the save returns, since it may have changed during
        // the write.
        if (AppGraph.tokenStore.session() != (token to owner)) return
        personaState.value = saved
        personaErrorState.value = null
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        if (AppGraph.tokenStore.session() == (token to owner)) {
            personaErrorState.value = "偏好暂未保存，请稍后重试。"
        }
    }
}
