package com.branovio.xuanji.core.state

/**
 * BranoVioUiState defaults to CHECKING, before either signed state applies.
 */
enum class AuthenticationStatus {
    CHECKING,
    SIGNED_OUT,
    SIGNED_IN
}
