/*
 * Draws the divination hall: a cream paper backdrop under faded ink art, and a lazy list with the
 * masthead first and then one row per module. Each row enters through folioEntrance after a delay
 * that grows with its position, so the rows fold in one after another, and a row that has been
 * shown does not replay when it comes back. Taps go out through open; lunarStamp formats the
 * current date in the Chinese lunar calendar with the Lunar library.
 */
@file:JvmName("ModulesViewHall")

package com.branovio.xuanji.core.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.InkImage
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.model.DivinationModule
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
 * Brings a hall row in once: after delayMillis it turns from startDegrees to flat and widens
 * from startScaleX to full width. index keys the row, so a row already shown stays shown.
 */
fun Modifier.folioEntrance(index: String, startDegrees: Float, startScaleX: Float, delayMillis: Long): Modifier = composed {
    // rememberSaveable keyed on index keeps the flag in saved state, so a row scrolled away and
    // back, or restored after recreation, starts already shown; a different index starts again at
    // false.
    var shown by rememberSaveable(index) { mutableStateOf(false) }
    // If the row leaves composition before the delay ends, this coroutine is cancelled and shown
    // stays false, so the entrance runs again next time.
    LaunchedEffect(index) {
        delay(delayMillis)
        shown = true
    }
    // animateFloatAsState starts at its first target, so a row restored with shown true sits at 1
    // at once and does not animate; otherwise progress runs from 0 to 1 over 420 ms.
    val progress by animateFloatAsState(if (shown) 1f else 0f, tween(420), label = index)
    graphicsLayer {
        alpha = progress
        // The tilt eases to flat: with startDegrees 12 the row is at 12 degrees when progress is
        // 0, 6 at 0.5 and 0 at 1.
        rotationX = startDegrees * (1f - progress)
        // Width grows linearly to full: with startScaleX 0.98, progress 0.5 gives 0.98 + 0.02 ×
        // 0.5 = 0.99.
        scaleX = startScaleX + (1f - startScaleX) * progress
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

/** The ink art drawn beside each module in the hall. */
private val DivinationModule.ink: Int
    get() = when (this) {
        // The when covers every module with no else branch, so a new DivinationModule entry will
        // not compile until it is given a drawable here.
        DivinationModule.ZIWEI -> R.drawable.divinationinkziwei
        DivinationModule.BAZI -> R.drawable.divinationinkbazi
        DivinationModule.QIMEN -> R.drawable.divinationinkqimen
        DivinationModule.TAIYI -> R.drawable.divinationinktaiyi
        DivinationModule.LIUREN -> R.drawable.divinationinkliuren
        DivinationModule.LIUYAO -> R.drawable.divinationinkliuyao
        DivinationModule.QIZHENG -> R.drawable.divinationinkqizheng
    }

/** The paper and ink scene under the divination hall, drawn behind the status bar. */
@Composable
fun DivinationHallBackdrop(modifier: Modifier = Modifier) {
    // The cream fill shows through wherever the art, drawn at 0.42 alpha, is faded or transparent.
    Box(modifier.background(MXTheme.paperCream)) {
        InkImage(
            resource = R.drawable.divinationhallinkbackdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.42f,
        )
    }
}

/**
 * The divination hall: the masthead, then one folio row per module in DivinationModule order.
 * Tapping a row hands its module to open.
 */
@Composable
fun ModulesView(open: (DivinationModule) -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().testTag("modules-hall"),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 24.dp, vertical = 18.dp),
    ) {
        // The masthead takes a fixed key, which must not equal any module's raw value, because
        // lazy list keys have to be unique.
        item(key = "hall-header", content = `ComposableSingletons$ModulesViewKt`.hallHeader)
        // Keying rows by module.raw ties each row's saved entrance state to its module rather than
        // its position. The entrance delay is 120 + 40 × index ms: the first row waits 120 ms, the
        // third 200 ms and the seventh 360 ms. The whole row, divider included, is the click
        // target.
        itemsIndexed(DivinationModule.entries, key = { _, module -> module.raw }) { index, module ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .folioEntrance(index = "module-${module.raw}", startDegrees = 12f, startScaleX = 0.98f, delayMillis = 120L + index * 40L)
                    .clickable { open(module) }
                    .testTag("module-${module.raw}"),
            ) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 88.dp).padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Numbers count from one and pad to two digits: index 0 shows 01 and index 6
                    // shows 07.
                    Text(
                        "%02d".format(index + 1),
                        color = MXTheme.mutedGold,
                        style = MXFont.body(12).copy(letterSpacing = 1.2.sp),
                    )
                    InkImage(
                        resource = module.ink,
                        contentDescription = null,
                        modifier = Modifier.width(56.dp).height(56.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // weight(1f) gives the text column all width left after the number, art and
                    // seal, which pushes the seal to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(module.title, color = MXTheme.inkBlack, style = MXFont.title(22).copy(letterSpacing = 2.sp))
                        Spacer(Modifier.height(4.dp))
                        Text(module.subtitle, color = MXTheme.textSecondary, style = MXFont.body(13))
                    }
                    OutlineSeal(size = 9)
                }
                HorizontalDivider(thickness = 0.6.dp, color = MXTheme.folioRule)
            }
        }
    }
}
