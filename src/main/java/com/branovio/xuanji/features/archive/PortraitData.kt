/*
 * Holds a portrait's state: charts keyed by string, birth JSON, dimensions grouped by key, raw
 * items, assessments, notices and pending keys; every field defaults to empty.
 */
package com.branovio.xuanji.features.archive

import kotlinx.serialization.json.JsonObject

data class PortraitData(
    val charts: Map<String, PortraitChart> = emptyMap(),
    val birth: JsonObject = JsonObject(emptyMap()),
    val dimensions: Map<String, List<PortraitDimension>> = emptyMap(),
    val items: List<JsonObject> = emptyList(),
    val assessments: List<JsonObject> = emptyList(),
    val generatedAt: String = "",
    val notices: Map<String, String> = emptyMap(),
    val pending: Set<String> = emptySet()
)
