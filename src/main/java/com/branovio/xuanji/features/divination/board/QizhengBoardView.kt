/*
 * Chooses between drawing a seven-governors disc and showing a faint placeholder, depending on
 * what the payload holds. Stars, houses, mansions and the sun and life-palace mansion strings are
 * read once per composition. They are passed unchanged to QizhengDiscPainter inside a Canvas,
 * along with the visible layer set and the readable-labels flag.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.InkImage
import com.branovio.xuanji.core.model.FlexValue

/**
 * 七政四余星盘。
 *
 * 仅当 payload 同时具备 stars / mansions / houses 三项核心数据时绘制圆盘，
 * 否则使用 wheelsigilqizheng 占位。
 */
@Composable
fun QizhengBoardView(
    payload: FlexValue,
    visibleLayers: Set<String> = setOf("古星", "星官线", "距星", "黄道", "宿度", "银河"),
    modifier: Modifier = Modifier,
    readableLabels: Boolean = false,
) {
    // The remembered measurer lets the painter measure label text without creating a new measurer
    // on every draw.
    val measurer = rememberTextMeasurer()
    val starsMap = BoardJson.dict(payload, "stars")
    val housesMap = BoardJson.dict(payload, "houses")
    val mansionsArr = BoardJson.array(payload, "mansions")
    val sunMansion = BoardJson.str(payload, "sun_mansion")
    val lifePalaceMansion = BoardJson.str(payload, "life_palace_mansion")

    // Stars count as present only when the dictionary exists and asObject() yields a non-empty
    // object; houses follow the same rule.
    val hasStars = (starsMap?.asObject()?.isNotEmpty() == true)
    val hasMansions = mansionsArr.isNotEmpty()
    val hasHouses = (housesMap?.asObject()?.isNotEmpty() == true)
    // All three must hold; for example, stars and mansions with an empty houses object still show
    // the placeholder.
    val hasCoreData = hasStars && hasMansions && hasHouses

    // aspectRatio(1f) after fillMaxWidth makes the height equal the width, so the painter always
    // receives a square canvas.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        contentAlignment = Alignment.Center,
    ) {
        if (!hasCoreData) {
            // 数据缺失：以七政轮图案作为淡色占位
            InkImage(
                R.drawable.wheelsigilqizheng,
                null,
                Modifier
                    .fillMaxSize(0.5f)
                    .padding(24.dp),
                alpha = 0.12f,
            )
        } else {
            Canvas(modifier = Modifier.fillMaxSize()) {
                QizhengDiscPainter.draw(
                    this,
                    measurer,
                    payload,
                    starsMap,
                    mansionsArr,
                    housesMap,
                    sunMansion,
                    lifePalaceMansion,
                    visibleLayers,
                    readableLabels,
                )
            }
        }
    }
}
