/*
 * Draws the bottom tab bar: a cream column with a thin rule above a row that holds one selectable
 * cell for each MXRootTab entry. The caller owns the selection. Each cell compares its tab with
 * `selected` to choose cinnabar or ink colours and whether to show an underline. Taps are passed
 * to `onSelect`, and the bar changes no state itself.
 */
package com.branovio.xuanji.core.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

@Composable
fun MXFolioTabBar(
    selected: MXRootTab,
    onSelect: (MXRootTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(MXTheme.paperCream)
            .testTag("root-tab-bar"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The rule sits outside the row and its padding, so it spans the full width of the bar.
        HorizontalDivider(thickness = 0.6.dp, color = MXTheme.folioRule)

        // The background comes before navigationBarsPadding, so the cream fill runs under the
        // system navigation bar while the cells sit above it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MXTheme.paperCream)
                .navigationBarsPadding()
                .padding(horizontal = 8.dp)
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives each entry an equal share of the width left after the 8 dp side
            // paddings. For example, five tabs each get one fifth of that width.
            MXRootTab.entries.forEach { tab ->
                val isSelected = tab == selected
                // This remember runs inside forEach, which works here because the number of
                // entries is fixed. Each call position keeps its source across recompositions.
                val interactionSource = remember { MutableInteractionSource() }
                // Role.Tab exposes each cell as a tab to accessibility services. With indication =
                // null there is no press ripple, so the colour change and the underline are the
                // only feedback. heightIn keeps each cell at least 64 dp tall.
                Column(
                    modifier = Modifier
                        .selectable(
                            selected = isSelected,
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Tab,
                            onClick = { onSelect(tab) },
                        )
                        .weight(1f)
                        .heightIn(min = 64.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.title,
                        modifier = Modifier.height(23.dp),
                        tint = if (isSelected) MXTheme.cinnabar else MXTheme.inkBlack,
                    )
                    Text(
                        text = tab.title,
                        style = MXFont.body(14).copy(
                            color = if (isSelected) MXTheme.cinnabar else MXTheme.inkBlack,
                        ),
                    )
                    // The underline box is always laid out, just transparent when the tab is not
                    // selected, so changing the selection never shifts the cell's layout.
                    Box(
                        modifier = Modifier
                            .width(24.dp)
                            .height(2.dp)
                            .background(if (isSelected) MXTheme.cinnabar else Color.Transparent),
                    )
                }
            }
        }
    }
}
