/*
 * Serializable error body whose detail and message both decode as null when absent.
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val detail: FlexValue? = null,
    val message: String? = null,
)
