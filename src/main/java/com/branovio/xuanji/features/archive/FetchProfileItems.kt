/*
 * Fetches the primary user's profile items and rewraps the envelope's data into a JSON object
 * under "items", so callers read it like any other object payload.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.ApiEnvelope
import com.branovio.xuanji.core.network.ApiException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

internal suspend fun PortraitRepository.fetchProfileItems(token: String): JsonObject {
    val env = api.get(
        "/xuanjizi/memory/profile-items?subject_scope=primary_user",
        ApiEnvelope.serializer(JsonElement.serializer()),
        token
    )
    val data = env.data
    // A successful envelope whose data is an object or null still fails here, as a decoding error.
    if (!env.success || data !is JsonArray) throw ApiException.Decoding
    return buildJsonObject { put("items", data) }
}
