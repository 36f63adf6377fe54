/*
 * Provides three stateless Compose pieces for account screens: a full-width dark primary button
 * that swaps its label for a spinner while busy, a thin divider with a small diamond at its
 * center, and a full-width section heading. All three take their colors from MXTheme and their
 * type styles from MXFont. Callers own the loading and enabled flags and pass them in on each
 * recomposition.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
fun InkPrimaryButton(
    title: String,
    loading: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    action: () -> Unit
) {
    // The button is disabled while loading, as well as when the caller disables it, so repeat taps
    // cannot fire the action during a pending operation. Both cases use the same dimmed container
    // at 55% alpha.
    Button(
        onClick = action,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MXTheme.inkBlack,
            disabledContainerColor = MXTheme.inkBlack.copy(alpha = 0.55f)
        ),
        border = BorderStroke(0.7.dp, MXTheme.paperMuted.copy(alpha = 0.62f)),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
    ) {
        // While loading, a spinner replaces the title
        if (loading) {
            // The 20dp spinner takes the label's place inside a button held at a 52dp minimum
            // height.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = MXTheme.paperCream
            )
        } else {
            Text(title, style = MXFont.button(16), color = MXTheme.paperCream)
        }
    }
}

/**
 * Draws a horizontal rule with a diamond at its center, in the folio rule color.
 */
@Composable
internal fun AccountFolioRule(modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier.fillMaxWidth()
    ) {
        // This box and the one after the icon share weight 1f, so each takes half of the width
        // left after the 5dp icon and the two 7dp spacers. That split keeps the diamond centered
        // at any width.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.6.dp)
                .background(MXTheme.folioRule)
        )
        Spacer(Modifier.width(7.dp))
        // The icon has a null content description, so accessibility services skip it as
        // decoration.
        Icon(
            imageVector = Icons.Default.Diamond,
            contentDescription = null,
            modifier = Modifier.size(5.dp),
            tint = MXTheme.folioRule
        )
        Spacer(Modifier.width(7.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(0.6.dp)
                .background(MXTheme.folioRule)
        )
    }
}

/**
 * Renders a full-width 18-size heading whose color defaults to ink black.
 */
@Composable
internal fun AccountSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = MXTheme.inkBlack
) {
    Text(
        title,
        style = MXFont.heading(18),
        color = color,
        modifier = modifier.fillMaxWidth()
    )
}
