/*
 * Fetches account details into state while raising a loading flag, and `finally` clears the flag
 * even if the fetch throws or is cancelled.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState

import com.branovio.xuanji.core.state.BranoVioViewModel

import kotlinx.serialization.json.JsonObject

internal suspend fun loadAccountDetails(vm: BranoVioViewModel, detailsLoading: MutableState<Boolean>, details: MutableState<JsonObject?>) {
    detailsLoading.value = true
    try {
        details.value = vm.accountDetails()
    } finally {
        detailsLoading.value = false
    }
}
