/*
 * Decides which archive rows are a primary user's natal chart and then collects the theme nodes
 * that a knowledge graph links to that chart. `themes` calls `includes` first. It then goes from
 * chart nodes whose source id is built from the row's system and birth datetime, through
 * `derived_from_chart` edges, to visible `chart_theme` nodes. `label` and `detail` turn a node's
 * metadata into display text, and `profileThemes` reads themes that were already stored per
 * artifact id.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object NatalProfile {
    val systems = listOf("ziwei", "bazi", "qizheng")
    /**
     * `sizhu` is folded into `bazi`, so both names count as the same system.
     */
    fun canonical(system: String): String = if (system == "sizhu") "bazi" else system

    // A primary user's natal chart: no target year/datetime and no period-based calculation.
    fun includes(row: JsonObject): Boolean {
        // Rows without an `input` object fail here, and `themes` relies on this when it casts
        // `input` without a check.
        val input = row["input"] as? JsonObject ?: return false
        return row.text("subject_scope") == "primary_user" &&
            row.text("artifact_type") == "chart" &&
            systems.contains(canonical(row.text("system"))) &&
            input.text("birth_datetime").isNotBlank() &&
            (input["chart_type"] == null || input["chart_type"] == JsonNull || input.text("chart_type") in setOf("", "natal", "birth", "benming", "本命")) &&
            listOf("target_year", "target_datetime", "forecast_year").all {
                // Each target field must be missing, JSON null or an empty string, so any other
                // value excludes the row.
                input[it] == null || input[it] == JsonNull || input[it] == JsonPrimitive("")
            } &&
            listOf("calculation_type", "period_type").all {
                // Values are lowercased before the check, so `Annual` is excluded as well as
                // `annual`.
                input.text(it).lowercase() !in setOf("annual", "yearly", "liunian", "流年", "decadal", "decade", "dayun", "大限", "monthly", "月运", "transit")
            }
    }

    fun themes(row: JsonObject, graph: JsonObject?): List<JsonObject> {
        if (!includes(row) || graph == null) return emptyList()
        val birth = (row["input"] as JsonObject).text("birth_datetime")
        // Both the raw and the canonical system name are tried; for example, system `sizhu` with
        // birth `b` matches `sizhu:b` or `bazi:b`.
        val sources = setOf("${row.text("system")}:$birth", "${canonical(row.text("system"))}:$birth")
        val nodes = (graph["nodes"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val chartIds = nodes.filter { node ->
            val subject = (node["metadata"] as? JsonObject)?.get("subject") as? JsonObject
            node.text("node_type") == "chart" &&
                node.visible() &&
                node.text("source_id") in sources &&
                subject?.text("scope") != "secondary_person"
        }.map { it.text("id") }.toSet()
        // Only edges from a matched chart, with relation `derived_from_chart` and a status outside
        // the excluded set, contribute their target ids.
        val themeIds = (graph["edges"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .filter { edge ->
                edge.text("relation_type") == "derived_from_chart" &&
                    edge.text("from_node_id") in chartIds &&
                    edge.text("status") !in setOf("expired", "disputed", "deleted", "rejected")
            }
            .map { it.text("to_node_id") }
            .toSet()
        // The theme node must itself be visible; results keep the order of the graph's `nodes`
        // array.
        return nodes.filter { it.text("node_type") == "chart_theme" && it.visible() && it.text("id") in themeIds }
    }

    /**
     * A missing entry, or a `themes` value that is not an array, gives an empty list, and
     * non-object elements are dropped.
     */
    fun profileThemes(artifactId: String, evidence: Map<String, JsonObject>): List<JsonObject> =
        (evidence[artifactId]?.get("themes") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    private fun JsonObject.visible(): Boolean =
        text("redacted") != "true" && text("status") !in setOf("deleted", "expired", "rejected", "disputed")

    fun label(node: JsonObject): String {
        val metadata = node["metadata"] as? JsonObject
        // A blank display label is treated like a missing one.
        val metadataLabel = metadata?.text("display_label")?.takeIf { it.isNotBlank() }
        if (metadataLabel != null) return metadataLabel
        val raw = node.text("label")
        // The raw label is kept only if it contains at least one Han character; otherwise a fixed
        // fallback is shown.
        return if (Regex("[\\p{IsHan}]").containsMatchIn(raw)) raw else "本命结构依据"
    }

    fun detail(node: JsonObject): String {
        val metadata = node["metadata"] as? JsonObject ?: return ""
        return listOf("palace" to "宫位", "day_master" to "日主", "strength" to "强弱", "useful_god" to "用神", "life_mansion" to "命宫", "sun_mansion" to "太阳", "pattern" to "格局")
            .mapNotNull { (key, label) -> metadata.text(key).takeIf { it.isNotBlank() && it != "null" }?.let { "$label · $it" } }
            .joinToString("　")
    }
}
