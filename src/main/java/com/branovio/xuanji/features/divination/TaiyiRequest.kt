/*
 * Holds the inputs of a Taiyi divination request as a serializable value.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * Only the first five fields are required; the place fields default to null and the include flags
 * to true.
 */
@Serializable
data class TaiyiRequest(
    val target_datetime: String,
    val timezone: String,
    val context_type: String,
    val ji_style: Int,
    val taiyi_method: Int,
    val birth_place: String? = null,
    val longitude: Double? = null,
    val include_duanyu: Boolean = true,
    val include_bamen: Boolean = true,
    val include_28_xiu: Boolean = true,
    val include_patterns: Boolean = true,
)
