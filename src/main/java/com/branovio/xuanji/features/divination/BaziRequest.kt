/*
 * Serializable request carrying birth date-time, timezone, gender, and optional longitude and
 * target year.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * Longitude and target_year default to null when omitted.
 */
@Serializable
data class BaziRequest(
    val birth_datetime: String,
    val timezone: String,
    val gender: String,
    val longitude: Double? = null,
    val target_year: Int? = null
)
