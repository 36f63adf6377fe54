/*
 * Returns a bottom navigation-bar inset that does not change when the bar is shown or hidden. It
 * takes three pixel estimates and keeps the largest: Compose's visibility-ignoring inset, the
 * WindowMetrics inset on API 30 and up, and a portrait-only 24dp floor on API 29 and up. Only the
 * final value is converted to Dp.
 */
package com.branovio.xuanji.core.design

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBarsIgnoringVisibility
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun stableNavigationBarBottomInset(): Dp {
    val context = LocalContext.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val composeInset = WindowInsets.navigationBarsIgnoringVisibility.getBottom(density)
    val metricsInset =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Any failure getting the window service or its metrics gives 0, so the other two
            // estimates decide.
            runCatching {
                val windowManager =
                    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                windowManager.currentWindowMetrics.windowInsets
                    .getInsetsIgnoringVisibility(android.view.WindowInsets.Type.navigationBars())
                    .bottom
            }.getOrDefault(0)
        } else {
            0
        }
    val portraitFallback =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        ) {
            // Minimum bottom inset in portrait on API 29+.
            with(density) { 24.dp.roundToPx() }
        } else {
            0
        }
    // For example, at density 2 in portrait on API 29, both measured insets are 0, so the 48px
    // floor wins and 24dp is returned.
    return with(density) { maxOf(composeInset, metricsInset, portraitFallback).toDp() }
}
