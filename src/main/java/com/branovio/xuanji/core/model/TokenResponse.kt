package com.branovio.xuanji.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What /auth/login and /auth/register answer: the signed-in user and the bearer token for later calls.
 */
@Serializable
data class TokenResponse(
    val user: AuthUser,
    @SerialName("access_token") val accessToken: String,
)
