/*
 * Serializable account record that maps snake_case JSON keys to camelCase properties; when a field
 * other than id or email is absent, its default is used.
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountDetails(
    val id: Long,
    val email: String,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("has_password")
    val hasPassword: Boolean = false,
    @SerialName("linked_providers")
    val linkedProviders: List<LinkedProvider> = emptyList(),
)
