/*
 * Pairs a stored archive record with its JSON result.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.storage.ArchiveEntity
import kotlinx.serialization.json.JsonObject

data class PortraitChart(val record: ArchiveEntity, val result: JsonObject)
