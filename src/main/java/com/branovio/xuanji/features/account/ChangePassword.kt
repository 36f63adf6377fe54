/*
 * Submits a password change through the view model, clearing both password fields on success or
 * showing the view model's last error otherwise.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState

import com.branovio.xuanji.core.state.BranoVioViewModel

internal suspend fun changePassword(vm: BranoVioViewModel, oldPassword: MutableState<String>, newPassword: MutableState<String>, message: MutableState<String?>) {
    if (vm.changePassword(oldPassword.value, newPassword.value)) {
        oldPassword.value = ""
        newPassword.value = ""
    } else {
        message.value = vm.ui.value.lastError
    }
}
