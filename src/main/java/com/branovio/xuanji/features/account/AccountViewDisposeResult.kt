/*
 * Compose disposal hook that reports auth visibility as false when the effect leaves composition.
 */
package com.branovio.xuanji.features.account

import androidx.compose.runtime.DisposableEffectResult

private class AccountViewDisposeResult(
    private val onAuthVisibilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onAuthVisibilityChanged(false)
}
