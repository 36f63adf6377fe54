/*
 * Defines the app's bundled font families and its Material theme. BranoVioTheme wraps content in
 * MaterialTheme with a fixed light color scheme and a typography in which the listed text styles
 * use SongtiFamily. The same family is also published through LocalAppFont, so composables can
 * read it without going through MaterialTheme. Most color roles point at MXTheme constants, so
 * palette changes belong there rather than here.
 */
package com.branovio.xuanji.core.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.branovio.xuanji.R

/**
 * Each weight has its own font file, and Compose's font matching picks the closest of these five
 * for any requested weight.
 */
val SongtiFamily = FontFamily(
    Font(R.font.folio_light, FontWeight.Light),
    Font(R.font.folio_regular, FontWeight.Normal),
    Font(R.font.folio_medium, FontWeight.Medium),
    Font(R.font.folio_semibold, FontWeight.SemiBold),
    Font(R.font.folio_bold, FontWeight.Bold),
)

/**
 * Both of these families have a single font file, so every weight and style request resolves to
 * that one file.
 */
val ZhiMangXingFamily = FontFamily(Font(R.font.zhi_mang_xing))
val WenKaiFamily = FontFamily(Font(R.font.lxgw_wen_kai))

/**
 * Static local: changing the provided value recomposes the whole subtree, not just readers. The
 * default equals the provided value, so reads outside BranoVioTheme get the same family.
 */
val LocalAppFont = staticCompositionLocalOf { SongtiFamily }

@Composable
fun BranoVioTheme(content: @Composable () -> Unit) {
    // The provider sits outside MaterialTheme, so both the theme and the content see LocalAppFont.
    CompositionLocalProvider(LocalAppFont provides SongtiFamily) {
        // Typography() supplies the default Material 3 scale, and copy keeps its sizes, weights
        // and line heights while swapping only fontFamily. The twelve headline, title, body and
        // label styles are replaced, but displayLarge, displayMedium and displaySmall are not
        // listed, so they keep the default family.
        MaterialTheme(
        colorScheme = lightPaperColorScheme(),
        typography = Typography().let { base ->
            base.copy(
                headlineLarge = base.headlineLarge.copy(fontFamily = SongtiFamily),
                headlineMedium = base.headlineMedium.copy(fontFamily = SongtiFamily),
                headlineSmall = base.headlineSmall.copy(fontFamily = SongtiFamily),
                titleLarge = base.titleLarge.copy(fontFamily = SongtiFamily),
                titleMedium = base.titleMedium.copy(fontFamily = SongtiFamily),
                titleSmall = base.titleSmall.copy(fontFamily = SongtiFamily),
                bodyLarge = base.bodyLarge.copy(fontFamily = SongtiFamily),
                bodyMedium = base.bodyMedium.copy(fontFamily = SongtiFamily),
                bodySmall = base.bodySmall.copy(fontFamily = SongtiFamily),
                labelLarge = base.labelLarge.copy(fontFamily = SongtiFamily),
                labelMedium = base.labelMedium.copy(fontFamily = SongtiFamily),
                labelSmall = base.labelSmall.copy(fontFamily = SongtiFamily),
            )
        },
        content = content,
        )
    }
}

/**
 * lightColorScheme falls back to the Material baseline for every role left out here, such as
 * onTertiary, onError and the inverse colors. Because error and primary are both cinnabar, error
 * states share the primary color.
 */
private fun lightPaperColorScheme() = lightColorScheme(
    primary = MXTheme.cinnabar,
    onPrimary = Color.White,
    primaryContainer = MXTheme.paperWarm,
    onPrimaryContainer = MXTheme.cinnabar,
    secondary = MXTheme.stoneBlue,
    onSecondary = Color.White,
    secondaryContainer = MXTheme.paperWarm,
    onSecondaryContainer = MXTheme.inkBlack,
    tertiary = MXTheme.mutedGold,
    tertiaryContainer = MXTheme.paperWarm,
    onTertiaryContainer = MXTheme.inkBlack,
    background = MXTheme.paperCream,
    onBackground = MXTheme.inkBlack,
    surface = MXTheme.paperWhite,
    onSurface = MXTheme.inkBlack,
    surfaceVariant = MXTheme.paperWarm,
    onSurfaceVariant = MXTheme.inkMedium,
    surfaceTint = MXTheme.cinnabar,
    error = MXTheme.cinnabar,
    outline = MXTheme.folioRule,
    surfaceBright = MXTheme.paperWhite,
    surfaceDim = MXTheme.paperWarm,
    surfaceContainerLowest = MXTheme.paperWhite,
    surfaceContainerLow = MXTheme.paperWhite,
    surfaceContainer = MXTheme.paperCream,
    surfaceContainerHigh = MXTheme.paperCream,
    surfaceContainerHighest = MXTheme.paperWarm,
)
