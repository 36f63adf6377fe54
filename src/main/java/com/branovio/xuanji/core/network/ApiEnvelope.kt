/*
 * Serializable wrapper pairing a success flag with a typed payload.
 */
package com.branovio.xuanji.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T
)
