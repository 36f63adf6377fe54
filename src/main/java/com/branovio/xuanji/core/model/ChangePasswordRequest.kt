/*
 * Serializable body for a password change; both passwords go out under the snake_case JSON keys
 * old_password and new_password.
 */
package com.branovio.xuanji.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    @SerialName("old_password") val oldPassword: String,
    @SerialName("new_password") val newPassword: String,
)
