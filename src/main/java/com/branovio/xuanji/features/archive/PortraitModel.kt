/*
 * Builds a personality portrait from archived JSON rows. It keeps only the owner's own chart rows
 * that are not withdrawn, picks at most one chart per system that shares one birth moment, and
 * turns a snapshot's grouped dimensions, the newest type assessment and five element scores into
 * display values. The functions hold no state. selectCharts depends on isSelf, sameBirth and
 * localTime, while dimensions, mbti and elementShares each read their input on their own.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.text
import java.time.LocalDateTime
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonObject
import kotlin.math.abs

object PortraitModel {
    /**
     * selectCharts returns its systems in this order and takes at most one row per system.
     */
    val order = listOf("bazi", "ziwei", "qizheng")
    /**
     * Insertion-ordered, so this key order is also the key order of the map that dimensions
     * returns.
     */
    val groups = linkedMapOf(
        "core_needs" to "内在需求",
        "life_themes" to "生活主题",
        "attachment_patterns" to "关系与依恋",
        "jungian_functions" to "荣格八维",
        "big_five_traits" to "大五人格",
        "thinking_styles" to "思维方式",
        "inner_conflicts" to "内在冲突",
        "psychological_needs" to "心理需求",
        "self_protection_styles" to "自我保护与防御",
        "narrative_modes" to "叙事模式",
    )

    /**
     * Owner must be "user:" plus a non-blank id. A blank userId matches any such owner; otherwise
     * "42" and "user:42" both match "user:42".
     */
    fun belongsToOwner(userId: String, owner: String) =
        owner.startsWith("user:") && owner.removePrefix("user:").isNotBlank() && (userId.isBlank() || userId == owner || "user:$userId" == owner)

    fun isSelf(row: JsonObject, owner: String): Boolean {
        // The top-level scope wins, but subject_id must be blank both at top level and in
        // metadata.
        val scope = text(row, "subject_scope").ifBlank { text(obj(row, "metadata"), "subject_scope") }
        return scope == "primary_user" && text(row, "subject_id").isBlank() && text(obj(row, "metadata"), "subject_id").isBlank() &&
            belongsToOwner(text(row, "user_id"), owner) && text(row, "status") !in setOf("archived", "deleted", "rejected", "expired", "disputed", "hidden", "avoid") &&
            text(row, "redacted") != "true"
    }

    private fun localTime(input: JsonObject): LocalDateTime? {
        val raw = text(input, "birth_datetime").ifBlank {
            val d = text(input, "birth_date"); val t = text(input, "birth_time"); if (d.isNotBlank() && t.isNotBlank()) "${d}T$t" else ""
        }.replace(' ', 'T')
        // Tries an offset timestamp first, then a local one, after turning a space separator into
        // T. Missing or unparseable input gives null.
        return runCatching { OffsetDateTime.parse(raw).toLocalDateTime() }.getOrNull() ?: runCatching { LocalDateTime.parse(raw) }.getOrNull()
    }

    fun sameBirth(a: JsonObject, b: JsonObject): Boolean {
        val at = localTime(a) ?: return false
        val bt = localTime(b) ?: return false
        if (at != bt) return false
        // Offsets come only from birth_datetime and reject a match only when both sides carry one.
        val ao = runCatching { OffsetDateTime.parse(text(a, "birth_datetime").replace(' ', 'T')).offset }.getOrNull()
        val bo = runCatching { OffsetDateTime.parse(text(b, "birth_datetime").replace(' ', 'T')).offset }.getOrNull()
        if (ao != null && bo != null && ao != bo) return false
        // A field that is blank on either side never causes a mismatch.
        if (listOf("timezone", "gender", "birth_place").any { text(a, it).isNotBlank() && text(b, it).isNotBlank() && text(a, it) != text(b, it) }) return false
        // Coordinates must agree within 0.0001; a NaN difference counts as a mismatch.
        return listOf("latitude", "longitude").none { k ->
            val av = number(a, k); val bv = number(b, k); av != null && bv != null && !(abs(av - bv) < 0.0001)
        }
    }

    fun selectCharts(rows: List<JsonObject>, birth: JsonObject, owner: String): Map<String, JsonObject> {
        // Duplicate ids keep the first row in input order. Sorting then puts the latest timestamp
        // string first, so the newest row wins each system.
        val eligible = rows.filter { NatalProfile.includes(it) && isSelf(it, owner) }
            .distinctBy { text(it, "id") }
            .sortedByDescending { text(it, "updated_at").ifBlank { text(it, "created_at") } }
        // The anchor is the given birth if it parses, else the newest bazi input, else the newest
        // eligible input. With none, no charts are returned.
        val anchor = birth.takeIf { localTime(it) != null } ?: eligible.firstOrNull { NatalProfile.canonical(text(it, "system")) == "bazi" }?.let { obj(it, "input") }
            ?: eligible.firstOrNull()?.let { obj(it, "input") } ?: return emptyMap()
        return order.mapNotNull { system ->
            eligible.firstOrNull { NatalProfile.canonical(text(it, "system")) == system && sameBirth(obj(it, "input"), anchor) }?.let { system to it }
        }.toMap()
    }

    fun dimensions(snapshot: JsonObject): Map<String, List<PortraitDimension>> = groups.keys.associateWith { group ->
        objects(snapshot, group).mapNotNull { row ->
            val key = text(row, "key"); val label = text(row, "label")
            if (key.isBlank() || label.isBlank()) return@mapNotNull null
            // Metadata and explanations are keyed as group.key, for example
            // "big_five_traits.openness".
            val meta = obj(obj(obj(snapshot, "scoring_meta"), "dimensions"), "$group.$key")
            val refs = strings(row, "source_profile_item_ids")
            val evidence = refs.isNotEmpty() || (number(meta, "signal_count") ?: 0.0) > 0.0 || (number(meta, "assessment_signal_count") ?: 0.0) > 0.0
            // Without evidence, or outside 0 to 100, the value is null.
            val value = number(row, "value")?.takeIf { evidence && it in 0.0..100.0 }
            val source = when (text(meta, "source_type")) {
                "questionnaire" -> "问卷结果"
                "conversation" -> "对话分析"
                "questionnaire_and_conversation" -> "问卷与对话"
                else -> "来源待核对"
            }
            // Falls back from the group.key entry to an entry under the bare key.
            val note = text(obj(obj(snapshot, "dimension_explanations"), "$group.$key"), "text")
                .ifBlank { text(obj(obj(snapshot, "dimension_explanations"), key), "text") }
            // Within a group, a repeated key keeps its first row.
            PortraitDimension(group, key, label, value, source, refs, note)
        }.distinctBy { it.key }
    }

    fun mbti(assessments: List<JsonObject>): Pair<String, JsonObject>? {
        val row = assessments
            .filter { text(it, "instrument_id") in setOf("jungian_pairwise_32", "mmdi_external", "pie_12") }
            .sortedByDescending { text(it, "updated_at").ifBlank { text(it, "created_at") } }
            .firstOrNull() ?: return null
        val type = text(obj(row, "metadata"), "estimated_type").uppercase()
        // An invalid type on the newest assessment gives null rather than falling back to an older
        // assessment.
        if (!Regex("[EI][SN][TF][JP]").matches(type)) return null
        return type to row
    }

    fun elementShares(result: JsonObject): List<Pair<String, Double>> {
        val values = listOf("木", "火", "土", "金", "水").map { it to number(obj(result, "element_score"), it) }
        // Any missing or negative score empties the whole result.
        val numbers = values.map { it.second?.takeIf { n -> !(n < 0.0) } ?: return emptyList() }
        val total = numbers.sum()
        // Scores of 2 for each element give 0.2 each; a zero total gives an empty list.
        return if (!(total <= 0.0)) numbers.indices.map { values[it].first to numbers[it] / total } else emptyList()
    }
}
