/*
 * Serializable subject record with snake_case JSON keys; when absent from input, type defaults to
 * "other" and scope to "secondary_person".
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileSubject(
    @SerialName("subject_id") val id: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("subject_type") val type: String = "other",
    @SerialName("subject_scope") val scope: String = "secondary_person"
)
