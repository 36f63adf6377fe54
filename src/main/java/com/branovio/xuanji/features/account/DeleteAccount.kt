/*
 * Deletes the account using the trimmed confirmation text and closes the dialog either way;
 * success then navigates back, failure shows the view model's last error.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState

import com.branovio.xuanji.core.state.BranoVioViewModel

internal suspend fun deleteAccount(vm: BranoVioViewModel, onBack: () -> Unit, confirmDelete: MutableState<String>, deleteDialog: MutableState<Boolean>, message: MutableState<String?>) {
    if (vm.deleteAccount(confirmDelete.value.trim())) {
        deleteDialog.value = false
        onBack()
    } else {
        message.value = vm.ui.value.lastError
        deleteDialog.value = false
    }
}
