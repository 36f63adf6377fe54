/*
 * Requests a password reset for the `email` value read from the loaded details, and shows whatever
 * message the view model returns.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.MutableState

import com.branovio.xuanji.core.state.BranoVioViewModel

import kotlinx.serialization.json.JsonObject

internal suspend fun requestPasswordReset(vm: BranoVioViewModel, details: MutableState<JsonObject?>, message: MutableState<String?>) {
    message.value = vm.requestPasswordReset(primitive(details.value, "email"))
}
