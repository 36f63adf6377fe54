package com.branovio.xuanji.features.xuanjizi

/**
 * The list argument is ignored; every call just requests sign-in.
 */
private fun signInRequestHandler(
    onRequestSignIn: () -> Unit,
): (List<String>) -> Unit = { _ ->
    onRequestSignIn()
}
