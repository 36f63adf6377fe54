/*
 * Draws an account page header row and a private subtitle row, both coloured and styled from
 * MXTheme and MXFont. The header places a back button that calls onBack, a centred title and a
 * small bordered seal with a 12dp gap after it. The subtitle centres its text between mirrored
 * ornaments of a thin rule and a diamond.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// The account page header row (back button, title and seal) and the account
// subtitle row with its decorative diamonds and rules.

@Composable
fun AccountPageHeader(title: String, seal: String, onBack: () -> Unit) {
    // heightIn keeps the row at least 64dp tall but lets it grow if the title wraps or the font
    // scales up.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Default.ArrowBack,
                contentDescription = "返回",
                tint = MXTheme.inkBlack,
            )
        }
        // weight(1f) gives the title all width left between the button and the seal, so the text
        // is centred within that span; it matches screen centre only when both sides are equally
        // wide.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MXFont.title(24),
            color = MXTheme.inkBlack,
            textAlign = TextAlign.Center,
        )
        // Modifier order matters here: size fixes a 24dp square, border draws on that square, and
        // wrapContentSize then centres the seal text inside it.
        Text(
            seal,
            modifier = Modifier
                .size(24.dp)
                .border(1.dp, MXTheme.cinnabar)
                .wrapContentSize(),
            color = MXTheme.cinnabar,
            style = MXFont.body(14),
        )
        Spacer(Modifier.width(12.dp))
    }
}

@Composable
private fun AccountSubtitle(text: String) {
    // Each side takes 28 + 7 + 5 + 7 = 47dp, so with Arrangement.Center the text stays at the
    // row's centre.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 0.7dp-high box serves as a hairline rule; it mirrors the box at the end of the row.
        Box(Modifier.width(28.dp).height(0.7.dp).background(MXTheme.folioRule))
        Spacer(Modifier.width(7.dp))
        Icon(
            Icons.Default.Diamond,
            contentDescription = null,
            modifier = Modifier.size(5.dp),
            tint = MXTheme.folioRule,
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text,
            letterSpacing = 0.7.sp,
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
        )
        Spacer(Modifier.width(7.dp))
        Icon(
            Icons.Default.Diamond,
            contentDescription = null,
            modifier = Modifier.size(5.dp),
            tint = MXTheme.folioRule,
        )
        Spacer(Modifier.width(7.dp))
        Box(Modifier.width(28.dp).height(0.7.dp).background(MXTheme.folioRule))
    }
}
