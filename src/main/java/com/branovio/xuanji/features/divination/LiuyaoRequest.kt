/*
 * Data payload for one cast request, serialized with kotlinx.serialization using snake_case
 * property names.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input.
 */
@Serializable
data class LiuyaoRequest(
    val question: String,
    val cast_time: String,
    val timezone: String,
    val cast_method: String,
    val manual_yaos: List<Int>? = null,
    val question_type: String = "其他",
    val random_source: String = "true_random"
)
