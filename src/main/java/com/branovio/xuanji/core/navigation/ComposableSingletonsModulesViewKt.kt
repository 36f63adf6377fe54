/*
 * Builds the heading block shown at the top of a lazy list as one reusable composable lambda. It
 * emits, top to bottom, a masthead row, a large title, a subtitle, and an ornamented divider, with
 * fixed spacers of 48, 16, 38 and 60 dp between and after them. Three of these sections animate in
 * through folioEntrance, each under its own string index key. The masthead pairs a calligraphy
 * wordmark with lunarStamp() text, and the divider is not animated.
 */
package com.branovio.xuanji.core.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.InkImage
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$ModulesViewKt` {
    /**
     * The LazyItemScope receiver means this can only be invoked from inside a lazy list item. The
     * masthead enters with an 80 ms delay and the two hero rows with 100 ms each, with identical
     * start parameters.
     */
    internal val hallHeader: @Composable LazyItemScope.() -> Unit = {
        // Top Masthead
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .folioEntrance(index = "masthead", startDegrees = 10f, startScaleX = 0.99f, delayMillis = 80L)
        ) {
            // Wordmark
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fit keeps the wordmark's aspect ratio inside the fixed 42 by 40 dp box rather
                // than stretching it.
                InkImage(
                    resource = R.drawable.moxuancalligraphywordmark,
                    contentDescription = "墨玄",
                    modifier = Modifier
                        .height(40.dp)
                        .width(42.dp),
                    contentScale = ContentScale.Fit
                )
                OutlineSeal(size = 10)
            }
            // Weight 1f takes all leftover width, pushing the lunar stamp to the trailing edge.
            // This works only because the parent row uses fillMaxWidth.
            Spacer(modifier = Modifier.weight(1f))

            // Lunar Stamp
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The 42 dp height matches the masthead's minimum height, so the 0.7 dp rule spans
                // the full row.
                Box(
                    modifier = Modifier
                        .width(0.7.dp)
                        .height(42.dp)
                        .background(MXTheme.folioRule)
                )
                // The 16 sp line height on 11 sp text gives the multi-line stamp looser spacing.
                Text(
                    text = lunarStamp(),
                    color = MXTheme.textSecondary,
                    style = MXFont.body(11).copy(letterSpacing = 1.4.sp, lineHeight = 16.sp)
                )
            }
        }
        Spacer(modifier = Modifier.height(48.dp))

        // Hero Title
        Row(
            modifier = Modifier.folioEntrance(index = "hero-title", startDegrees = 14f, startScaleX = 0.99f, delayMillis = 100L),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // UI tests can locate the title by the "hall-title" tag, so renaming the tag breaks
            // those lookups.
            Text(
                text = "观象知机",
                color = MXTheme.inkBlack,
                style = MXFont.display(48).copy(letterSpacing = 4.sp, lineHeight = 69.sp),
                modifier = Modifier.testTag("hall-title")
            )
            // The row aligns children to the bottom, and this 7 dp bottom padding lifts the seal
            // off the title's lower edge.
            Box(
                modifier = Modifier.padding(bottom = 7.dp)
            ) {
                OutlineSeal(size = 11)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))

        // Hero Subtitle
        Row(
            modifier = Modifier.folioEntrance(index = "hero-subtitle", startDegrees = 14f, startScaleX = 0.99f, delayMillis = 100L),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only a border is drawn, so an 8 dp circle with a 2 dp stroke leaves a 4 dp hollow
            // centre.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .border(2.dp, MXTheme.cinnabar, CircleShape)
            )
            Text(
                text = "以时空为卷，以星曜为墨",
                color = MXTheme.textSecondary,
                style = MXFont.body(16).copy(letterSpacing = 2.2.sp, lineHeight = 23.sp)
            )
        }
        Spacer(modifier = Modifier.height(38.dp))

        // Divider
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both dividers carry weight 1f, so they split the width left after the 9 dp icon and
            // two 10 dp gaps. For example, a 300 dp row gives (300 − 29) / 2 = 135.5 dp per line.
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                thickness = 0.6.dp,
                color = MXTheme.folioRule
            )
            // The null content description keeps the star out of accessibility announcements as a
            // purely decorative mark.
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(9.dp),
                tint = MXTheme.mutedGold
            )
            HorizontalDivider(
                modifier = Modifier.weight(1f),
                thickness = 0.6.dp,
                color = MXTheme.folioRule
            )
        }
        Spacer(modifier = Modifier.height(60.dp))
    }
}
