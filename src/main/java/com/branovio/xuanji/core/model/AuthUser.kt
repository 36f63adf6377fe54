/*
 * Serializable user record needing id and email; status defaults to active when absent.
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: Long,
    val email: String,
    val status: String = "active",
)
