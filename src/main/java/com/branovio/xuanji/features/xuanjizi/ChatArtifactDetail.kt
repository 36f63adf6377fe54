/*
 * Turns a server response into the id, title, module, board and report text shown for an artifact
 * linked from chat. parse first checks that the artifact matches the expected id and owner and is
 * not deleted. It throws ApiException.Decoding on any mismatch or missing object.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonObject

data class ChatArtifactDetail(
    val id: String,
    val title: String,
    val module: DivinationModule?,
    val board: JsonObject?,
    val report: String,
) {
    companion object {
        fun parse(id: String, owner: String, data: JsonObject): ChatArtifactDetail {
            val artifact = data["artifact"] as? JsonObject ?: throw ApiException.Decoding
            // A record with a different id or user_id, or with a non-blank deleted_at, is rejected
            // just like malformed data.
            if (artifact.text("id") != id ||
                artifact.text("user_id") != owner ||
                artifact.text("deleted_at").isNotBlank()
            ) {
                throw ApiException.Decoding
            }
            val payload = data["payload"] as? JsonObject ?: throw ApiException.Decoding
            val module = DivinationModule.fromRaw(artifact.text("system"))
            // The board is only kept for non-empty chart artifacts of a known module
            val board = (payload["engine_result"] as? JsonObject)
                ?.takeIf { artifact.text("artifact_type") == "chart" && it.isNotEmpty() && module != null }
            val interpretation = payload["ai_interpretation"] as? JsonObject
            // Takes the first non-blank text in the listed order. For example, a blank
            // interpretation_long plus a set interpretation gives interpretation, and if none is
            // set the report is empty.
            val report = listOf("interpretation_long", "interpretation", "interpretation_short")
                .firstNotNullOfOrNull { interpretation?.text(it)?.takeIf(String::isNotBlank) }
                .orEmpty()
            return ChatArtifactDetail(
                id = id,
                title = artifact.text("title").ifBlank { "关联档案" },
                module = module,
                board = board,
                report = report,
            )
        }
    }
}
