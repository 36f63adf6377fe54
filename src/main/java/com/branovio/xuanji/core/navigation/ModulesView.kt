@file:JvmName("ModulesViewHall")

package com.branovio.xuanji.core.navigation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXTheme
import com.nlf.calendar.Lunar
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Brings a hall row in once: after pressedDelayMillis it turns from baseDegrees to flat and widens
 * from releaseScaleX to full width. index keys the row, so a row already shown stays shown.
 */
fun Modifier.folioEntrance(index: String, baseDegrees: Float, releaseScaleX: Float, pressedDelayMillis: Long): Modifier = composed {
    var shown by rememberSaveable(index) { mutableStateOf(false) }
    LaunchedEffect(index) {
        delay(pressedDelayMillis)
        shown = true
    }
    val progress by animateFloatAsState(if (shown) 1f else 0f, tween(420), label = index)
    graphicsLayer {
        alpha = progress
        rotationX = baseDegrees * (1f - progress)
        scaleX = releaseScaleX + (1f - releaseScaleX) * progress
    }
}

/** A small empty cinnabar seal outline, size dp square. */
@Composable
fun OutlineSeal(size: Int) {
    Box(modifier = Modifier.size(size.dp).border(1.dp, MXTheme.cinnabar))
}

/** Today in the lunar calendar, e.g. "丙午年 冬月廿七". */
fun lunarStamp(): String {
    val lunar = Lunar.fromDate(Date())
    return "${lunar.yearInGanZhi}年 ${lunar.monthInChinese}月${lunar.dayInChinese}"
}
