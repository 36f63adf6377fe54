/*
 * Requests a registration code for the entered email and replaces the message with the view
 * model's reply.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel

private suspend fun sendAuthenticationCode(
    vm: BranoVioViewModel,
    email: MutableState<String>,
    message: MutableState<String?>,
) {
    message.value = vm.sendRegistrationCode(email.value)
}
