/*
 * Adapts a plain sign-in callback to one that takes a list, ignoring the list.
 */
package com.branovio.xuanji.features.xuanjizi

internal fun signInRequestHandler(
    onRequestSignIn: () -> Unit,
): (List<String>) -> Unit = { _ ->
    onRequestSignIn()
}
