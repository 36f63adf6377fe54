/*
 * Fetches the latest primary-user profile insights in Chinese and returns the full payload only
 * after its snapshot_record passes an ownership check.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonObject
import kotlin.text.isBlank

internal class InsightFetch(
    private val repository: PortraitRepository,
    private val token: String,
    private val owner: String,
) {
    suspend fun run(): JsonObject {
        val payload = repository.api.getData(
            "/xuanjizi/memory/profile-insights/latest?locale=zh&subject_scope=primary_user",
            token,
        )
        val snapshot = payload.obj("snapshot_record")
        // Only accept snapshots of the owner's own profile, not of another subject.
        if (
            !PortraitModel.belongsToOwner(snapshot.text("user_id"), owner) ||
            snapshot.text("subject_scope") !in setOf("", "self", "primary_user") ||
            !snapshot.text("subject_id").isBlank()
        ) {
            // A rejected snapshot surfaces as ApiException.Decoding rather than a separate error
            // type.
            throw ApiException.Decoding
        }
        return payload
    }
}
