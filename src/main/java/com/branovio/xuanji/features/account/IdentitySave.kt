/*
 * Saves the trimmed display name and avatar id through the model, with busy raised around the
 * call.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun identitySave(
    model: BranoVioViewModel,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    avatar: MutableState<String>,
    notice: MutableState<String>,
) {
    busy.value = true
    val saved = model.saveAccountIdentity(
        buildJsonObject {
            put("display_name", name.value.trim())
            put("avatar_id", avatar.value)
        }
    )
    // A null result sets the notice to empty, clearing any earlier message.
    notice.value = if (saved != null) "头像与昵称已保存" else ""
    busy.value = false
}
