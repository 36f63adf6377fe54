/*
 * Renders a Qizheng result in three tabs: the disc with its layer chips and two mansion fields, a
 * list of star longitudes, and a list of house ranges. The current tab and the visible layer set
 * each come from the caller when it passes a callback (onSelected, onLayers), and otherwise from
 * local saveable state, so the view works both controlled and standalone. All payload access goes
 * through BoardJson.str and BoardJson.dict. DetailTabs, QizhengBoardView and DetailFields draw the
 * rows.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.model.FlexValue

/** Tab order on screen, and also the only values a caller's `selected` may take. */
private val qizhengSections = listOf("星盘", "七政", "宫位")

/** Every optional layer the disc can draw; the default shows all of them. */
private val qizhengLayers = listOf("古星", "星官线", "距星", "黄道", "宿度", "银河")

/**
 * 七政四余结果：星盘（可选图层）、七政四余星曜黄经、十二宫。
 * showActions 为 true 时在星盘下显示图层开关。
 */
@Composable
fun QizhengResultView(
    payload: FlexValue,
    selected: String? = null,
    onSelected: ((String) -> Unit)? = null,
    layers: Set<String> = qizhengLayers.toSet(),
    onLayers: ((Set<String>) -> Unit)? = null,
    showActions: Boolean = false,
) {
    var localSelected by rememberSaveable { mutableStateOf("星盘") }
    // Seeded from the layers argument on first composition only, so later changes to layers do not
    // reset it while onLayers is null.
    var localLayers by rememberSaveable { mutableStateOf(layers.toList()) }
    // A caller value outside qizhengSections is ignored: selected = "宫位" shows the houses, while
    // an unknown string falls back to the local tab.
    val current = selected?.takeIf { it in qizhengSections } ?: localSelected
    val visible = if (onLayers != null) layers else localLayers.toSet()
    Column(Modifier.fillMaxWidth().testTag("qizheng-result"), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // A tab click goes to onSelected when one is given, and only without it does the local tab
        // change.
        DetailTabs(qizhengSections, current, "qizheng-section") { tab ->
            if (onSelected != null) onSelected(tab) else localSelected = tab
        }
        // Any section other than the first two draws the houses.
        when (current) {
            "星盘" -> {
                QizhengBoardView(payload, visible)
                if (showActions) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips cover the whole qizhengLayers list in its order, not only the
                        // visible layers. A click toggles membership, so {古星, 黄道} becomes {古星}
                        // when 黄道 is clicked.
                        qizhengLayers.forEach { layer ->
                            FilterChip(
                                selected = layer in visible,
                                onClick = {
                                    val next = if (layer in visible) visible - layer else visible + layer
                                    if (onLayers != null) onLayers(next) else localLayers = next.toList()
                                },
                                label = { Text(layer, style = MXFont.body(13)) },
                                modifier = Modifier.testTag("qizheng-layer-$layer"),
                            )
                        }
                    }
                }
                DetailFields(
                    listOf(
                        "命宫宿" to BoardJson.str(payload, "life_palace_mansion"),
                        "太阳宿" to BoardJson.str(payload, "sun_mansion"),
                    ),
                )
            }
            "七政" -> {
                // Rows follow the key order of the stars object, and a missing object gives no
                // rows. A longitude of "12.5" shows as "12.5°" and a blank one as empty text.
                val stars = BoardJson.dict(payload, "stars")
                DetailFields(
                    stars?.asObject()?.keys?.map { name ->
                        name to BoardJson.str(BoardJson.dict(stars, name), "longitude").let { if (it.isBlank()) "" else "$it°" }
                    }.orEmpty(),
                )
            }
            else -> {
                val houses = BoardJson.dict(payload, "houses")
                DetailFields(
                    houses?.asObject()?.keys?.map { key ->
                        val house = BoardJson.dict(houses, key)
                        // A blank palace_name falls back to the house key, and the range reads
                        // like "0° – 30°".
                        BoardJson.str(house, "palace_name").ifBlank { key } to
                            "${BoardJson.str(house, "start_longitude")}° – ${BoardJson.str(house, "end_longitude")}°"
                    }.orEmpty(),
                )
            }
        }
    }
}
