/*
 * Serializable birth record where datetime, timezone and gender are required and the other fields
 * default to null.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * Property names are used unchanged as serialized keys, so they stay in snake_case.
 */
@Serializable
data class QizhengRequest(
    val birth_datetime: String,
    val timezone: String,
    val gender: String,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val birth_place: String? = null,
    val target_year: Int? = null
)
