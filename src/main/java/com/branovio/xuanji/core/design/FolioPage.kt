/*
 * Draws a full-screen page backdrop in a single Box as stacked layers: a cream fill, a faint paper
 * texture, the caller's artwork, and then the caller's content on top. The compactArtwork flag
 * switches the artwork between a full-bleed cropped wash and a small fitted panel in the top-right
 * corner.
 */
package com.branovio.xuanji.core.design

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.R

@Composable
fun FolioPage(
    @DrawableRes artwork: Int,
    modifier: Modifier = Modifier,
    compactArtwork: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MXTheme.paperCream),
        contentAlignment = Alignment.TopStart,
    ) {
        // The texture is decorative, so contentDescription is null. matchParentSize sizes it to
        // the Box without taking part in the Box's own measurement.
        Image(
            painter = painterResource(R.drawable.qingyipapertexture),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.12f,
        )
        // In compact mode the artwork is 205×280 dp, uses Fit and has alpha 0.22. Otherwise it
        // fills the Box, uses Crop and has alpha 0.48.
        Image(
            painter = painterResource(artwork),
            contentDescription = null,
            modifier = if (compactArtwork) {
                Modifier
                    .align(Alignment.TopEnd)
                    .width(205.dp)
                    .height(280.dp)
            } else {
                Modifier.matchParentSize()
            },
            contentScale = if (compactArtwork) ContentScale.Fit else ContentScale.Crop,
            alpha = if (compactArtwork) 0.22f else 0.48f,
        )
        // Content is drawn after both images, so it sits above them. It uses TopStart unless a
        // child sets its own alignment.
        content()
    }
}
