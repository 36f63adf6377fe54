package com.branovio.xuanji.features.account

/** Where the sign-in screen opens; Login carries the address to prefill. */
sealed interface AccountDestination {
    data class Login(val email: String) : AccountDestination
}
