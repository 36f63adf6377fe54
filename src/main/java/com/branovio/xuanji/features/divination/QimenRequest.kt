/*
 * Serializable request holding a target date-time, timezone and method, with optional place,
 * coordinates and an apply_eot flag.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * Property names are snake_case, so they become the serialized keys unchanged.
 */
@Serializable
data class QimenRequest(
    val target_datetime: String,
    val timezone: String,
    val method: String,
    val birth_place: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val apply_eot: Boolean = true
)
