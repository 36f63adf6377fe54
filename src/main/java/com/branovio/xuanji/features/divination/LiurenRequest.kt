/*
 * Holds the inputs for a liuren request: the target date-time, the timezone and three mode
 * strings, plus optional location and branch fields and three inclusion flags that default to
 * true.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys exactly as written; with default Json settings,
 * fields left at their default values are omitted when encoding.
 */
@Serializable
data class LiurenRequest(
    val target_datetime: String,
    val timezone: String,
    val guiren_formula: String,
    val guiren_mode: String,
    val tianpan_gan_mode: String,
    val longitude: Double? = null,
    val birth_place: String? = null,
    val nianming_branch: String? = null,
    val xingnian_branch: String? = null,
    val include_shensha: Boolean = true,
    val include_nianming: Boolean = true,
    val include_ke_body_extended: Boolean = true,
)
