package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/** 请求体。 */
@Serializable
data class ZiweiRequest(
    val birth_datetime: String,
    val timezone: String,
    val gender: String,
    val method: String,
    val chart_type: String,
    val city: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val target_year: Int? = null,
    val target_month: Int? = null,
    val use_jieqi: Boolean = false,
    val apply_eot: Boolean = true,
)
