/*
 * Lays out one palace as a title line, a field list and, when any exist, its flights. A local
 * helper turns each star list into a 、-joined string. The palace's extra details follow the four
 * fixed fields, with blank values dropped, and each flight becomes one muted line.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/**
 * 单宫详情：宫名与干支、主星／辅星／杂曜（亮度与四化）、大限与附加标注，以及与本宫相关的飞化。
 */
@Composable
fun ZiweiPalaceDetailSheet(palace: ZiweiPalace, flights: List<ZiweiFlight>) {
    // A star named 紫微 with brightness 庙 and mutagen 权 becomes "紫微(庙)化权". A blank brightness or a
    // null mutagen drops its part, and an empty list gives an empty string.
    fun stars(list: List<ZiweiStar>) = list.joinToString("、") { star ->
        star.name + star.brightness.takeIf { it.isNotBlank() }?.let { "($it)" }.orEmpty() +
            star.mutagen?.let { "化$it" }.orEmpty()
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp).testTag("ziwei-palace-detail"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 身宫 is appended only when isBodyPalace is true.
        Text(
            "${palace.gridKey} · ${palace.stemBranch}" + if (palace.isBodyPalace) " · 身宫" else "",
            style = MXFont.title(22),
            color = MXTheme.inkBlack,
        )
        DetailFields(
            listOf(
                "主星" to stars(palace.majorStars),
                "辅星" to stars(palace.minorStars),
                "杂曜" to stars(palace.adjectiveStars),
                "大限" to palace.daXun.orEmpty(),
            ) + palace.details.filter { it.second.isNotBlank() },
        )
        if (flights.isNotEmpty()) {
            HorizontalDivider(color = MXTheme.folioRule)
            DetailHeading("宫干飞化")
            // Self-transforming flights end in 自化 and omit the arrow and target palace; the others
            // read "from stem干 · star化hua → to".
            flights.forEach { f ->
                DetailText(
                    if (f.self) "${f.from} ${f.stem}干 · ${f.star}化${f.hua} · 自化" else "${f.from} ${f.stem}干 · ${f.star}化${f.hua} → ${f.to}",
                    muted = true,
                )
            }
        }
    }
}
