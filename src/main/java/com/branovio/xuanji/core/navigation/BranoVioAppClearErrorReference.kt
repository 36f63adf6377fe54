package com.branovio.xuanji.core.navigation

import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BranoVioViewModel.clearError
internal class BranoVioAppClearErrorReference(
    viewModel: BranoVioViewModel,
) : () -> Any?, FunctionReferenceImpl(
    0,
    viewModel,
    BranoVioViewModel::class.java,
    "clearError",
    "clearError()V",
    0,
) {
    /**
     * The receiver is always the BranoVioViewModel passed to the constructor, so this cast holds.
     */
    override fun invoke() {
        (receiver as BranoVioViewModel).clearError()
    }
}
