/*
 * Suspending wrapper that hands session restoration entirely to the view model.
 */
package com.branovio.xuanji.features.account

import com.branovio.xuanji.core.state.BranoVioViewModel

internal suspend fun restoreAccountSession(appState: BranoVioViewModel) {
    appState.restoreSession()
}
