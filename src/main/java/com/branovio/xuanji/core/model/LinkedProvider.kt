/*
 * Serializable linked-provider record: provider is required, while email and displayName (JSON key
 * display_name) default to null.
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkedProvider(
    val provider: String,
    val email: String? = null,
    @SerialName("display_name") val displayName: String? = null
)
