package com.branovio.xuanji.core.state

import com.branovio.xuanji.core.model.AuthUser
import com.branovio.xuanji.core.storage.ArchiveEntity

/**
 * All fields default, so BranoVioUiState() gives the starting state: checking, no user, idle.
 */
data class BranoVioUiState(
    val authenticationStatus: AuthenticationStatus = AuthenticationStatus.CHECKING,
    val user: AuthUser? = null,
    val guest: Boolean = false,
    val busy: Boolean = false,
    val lastError: String? = null,
    val notice: String? = null,
    val attachedArchive: ArchiveEntity? = null,
    val guestImportCount: Int = 0
)
