package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.state.BranoVioViewModel

private suspend fun submitAuthentication(
    vm: BranoVioViewModel,
    register: Boolean,
    onAuthenticated: () -> Unit,
    reset: MutableState<Boolean>,
    email: MutableState<String>,
    message: MutableState<String?>,
    password: MutableState<String>,
    code: MutableState<String>,
) {
    // Reset mode takes priority: when set, only a reset request is sent, regardless of register.
    when {
        reset.value -> {
            message.value = vm.requestPasswordReset(email.value)
        }

        register -> {
            // The email is the raw field value; nothing trims it here.
            // onAuthenticated runs only on a true result; on failure this function leaves message
            // unchanged.
            if (vm.register(email.value, password.value, code.value)) {
                onAuthenticated()
            }
        }

        else -> {
            if (vm.login(email.value, password.value)) {
                onAuthenticated()
            }
        }
    }
}
