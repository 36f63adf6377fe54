/*
 * Renders the seven-governors chart screen, which shows an input form or a computed result. The
 * choice depends on the editing flag read from CastViewModel and on whether result is null. Form
 * edits never mutate state: each control builds a copy of CastFormState and hands it to update, so
 * the caller owns the data. The view model holds editing, the active section, the visible layers
 * and the scroll offset, so they outlast recomposition. One test, not editing and result present,
 * drives three things: the backdrop alpha, which branch fills the scroll area, and whether the
 * bottom cast button appears.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.BlurCircular
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.ChartEditButton
import com.branovio.xuanji.core.design.ChartInterpretButton
import com.branovio.xuanji.core.design.InkImage
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.design.inkColorFilter
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.board.QizhengResultView

import kotlinx.serialization.json.JsonObject

/**
 * Shows the form or the result for one chart request. The caller supplies state, result, loading
 * and error and must feed update's value back in as the new state. Otherwise every tap appears to
 * do nothing. While loading is true, every input and the cast button are disabled.
 */
@Composable
fun QizhengFormScreen(
    state: CastFormState,
    update: (CastFormState) -> Unit,
    result: JsonObject?,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    onAsk: () -> Unit,
    casting: CastViewModel,
) {
    val editing by casting.editing.collectAsState()
    val section by casting.section.collectAsState()
    val layers by casting.qizhengLayers.collectAsState()
    // rememberScrollState uses casting.scrollOffset only when the state is first created. Leaving
    // and re-entering the screen therefore reopens at the offset the view model last stored.
    val scroll = rememberScrollState(casting.scrollOffset)
    // snapshotFlow emits each new scroll position, and saveScroll records it, which feeds the
    // initial offset above. Keying on scroll and casting restarts the collection if either object
    // is replaced, so a stale flow never writes into an old view model.
    LaunchedEffect(scroll, casting) {
        snapshotFlow { scroll.value }.collect(casting::saveScroll)
    }
    Box(Modifier.fillMaxSize().background(MXTheme.paperCream)) {
        InkImage(
            R.drawable.qizhengimperialbackdropunifiedpaper,
            null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = if (!editing && result != null) .52f else .98f,
            colorFilter = inkColorFilter(.01f, .99f)
        )
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(58.dp), contentAlignment = Alignment.Center
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "七政四余",
                        style = MXFont.title(22).copy(letterSpacing = 1.8.sp),
                        color = MXTheme.inkBlack
                    )
                    QizhengCourtSeal(true)
                }
                // The back button is aligned to the start inside a centered Box, so the title row
                // stays centered on the screen whatever the button's width.
                IconButton(
                    onClick = onBack,
                    Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 4.dp)
                ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", tint = MXTheme.inkBlack) }
            }
            // weight(1f) gives the scrolling area all height left between the 58dp header and the
            // optional cast button below it. That keeps the button pinned instead of scrolling
            // away.
            Column(Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)) {
                // Result mode needs both a non-null result and editing off. Setting editing back
                // to true returns the form even when a result exists.
                if (!editing && result != null) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text("命盘资料", style = MXFont.heading(12), color = MXTheme.textMuted)
                        Spacer(Modifier.weight(1f))
                        // Turning editing on flips the condition above. The form reappears,
                        // prefilled from the same state, and the cast button comes back at the
                        // bottom.
                        ChartEditButton("修改资料") { casting.setEditing(true) }
                    }
                    // The stored birth value separates date and time with 'T'; for example,
                    // "1990-05-01T08:30" is displayed as "1990-05-01 08:30".
                    QizhengSummary("生辰", state.birth.replace('T', ' '))
                    QizhengSummary("地望", state.city.ifBlank { "未指定" })
                    // A blank targetYear means no transit year and shows 本命盘. Any other value N is
                    // shown as "N年" without checking that it is numeric.
                    QizhengSummary("流年", state.targetYear.takeIf(String::isNotBlank)?.let { "${it}年" } ?: "本命盘")
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 15.dp)
                            .height(.6.dp)
                            .background(Color(0xFF9B7D45).copy(.2f))
                    )
                    // The raw JSON is wrapped in FlexValue for the board. The layer list becomes a
                    // Set on every recomposition. Section and layer changes go straight to the
                    // view model, whose flows then recompose this screen with the new values.
                    QizhengResultView(
                        FlexValue(result),
                        section,
                        casting::setSection,
                        layers.toSet(),
                        casting::setQizhengLayers,
                        showActions = true
                    )
                    ChartInterpretButton(onAsk)
                    Spacer(Modifier.height(28.dp))
                } else {
                    Spacer(Modifier.height(26.dp))
                    Text("果老星宗 · 七曜四余", style = MXFont.body(12).copy(letterSpacing = 2.6.sp), color = Color(0xFF7A684A))
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("七政四余", color = MXTheme.inkBlack, style = MXFont.display(40).copy(letterSpacing = 3.4.sp))
                        FolioSeal("星", 13)
                    }
                    Text(
                        "果老星宗、七曜四余与十二宫",
                        style = MXFont.body(16).copy(letterSpacing = .8.sp),
                        color = MXTheme.inkCharcoal
                    )
                    Spacer(Modifier.height(27.dp))
                    Text(
                        "星命资料",
                        style = MXFont.heading(12).copy(letterSpacing = 2.2.sp),
                        color = MXTheme.inkCharcoal
                    )
                    Spacer(Modifier.height(15.dp))
                    // The stored draft is kept unless both its date and time are blank. Only then
                    // is a draft rebuilt from birth. A half-filled draft, such as a date with no
                    // time, therefore survives recomposition.
                    val draft = state.dateTimeDraft.takeUnless { it.date.isBlank() && it.time.isBlank() }
                        ?: DateTimeDraft.from(state.birth)
                    // Each edit writes the draft and birth together, with birth taken from the
                    // draft's completedValue. The summary, caption and submission then all read
                    // the same value.
                    DateTimeSelectionRow(
                        "出生时间", draft, state.timezone, enabled = !loading,
                        caption = solarTimeCaption(state.birth, state.longitude, state.timezone),
                        tag = "qizheng"
                    ) { update(state.copy(dateTimeDraft = it, birth = it.completedValue)) }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The stored keys are "male" and "female", and the Chinese labels are
                        // display only. If gender holds any other value, neither option is
                        // highlighted.
                        listOf("male" to "男", "female" to "女").forEach { (key, label) ->
                            Column(
                                Modifier
                                    .clickable(enabled = !loading) { update(state.copy(gender = key)) }
                                    .testTag("qizheng-gender-$key"),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Box(Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                                    Text(
                                        label,
                                        style = MXFont.body(16).copy(fontWeight = if (state.gender == key) FontWeight.SemiBold else FontWeight.Normal),
                                        color = if (state.gender == key) MXTheme.inkBlack else MXTheme.textMuted
                                    )
                                }
                                // The underline is always laid out and only turns transparent when
                                // its option is unselected. Switching gender therefore never
                                // shifts the row's height.
                                Box(
                                    Modifier
                                        .width(44.dp)
                                        .height(1.5.dp)
                                        .background(if (state.gender == key) MXTheme.inkMedium.copy(.45f) else Color.Transparent)
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // The picked city goes through state.withLocation, not a plain copy of the
                    // city field. Whatever that helper sets comes back as the new state.
                    CitySelectionRow(
                        "出生地", state.city, enabled = !loading, identifier = "qizheng-location",
                        select = { city ->
                            update(state.withLocation(city))
                        }
                    )
                    Spacer(Modifier.height(17.dp))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MXTheme.inkBlack.copy(.025f))
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            Icons.Default.BlurCircular,
                            null,
                            Modifier.size(23.dp),
                            tint = MXTheme.cinnabar
                        )
                        Column(Modifier.padding(start = 12.dp)) {
                            Text("果老星宗 · 二十八宿", style = MXFont.body(16), color = MXTheme.inkBlack)
                            // The hint checks only whether city is blank. A non-blank city shows
                            // the restored-positions text whatever the longitude holds.
                            Text(
                                if (state.city.isBlank()) "选择出生地后定位星曜与十二宫" else "已按所在地经纬度还原七曜四余",
                                style = MXFont.body(12), color = MXTheme.textMuted
                            )
                        }
                    }
                    Spacer(Modifier.height(13.dp))
                    // The advanced panel gets the same state, loading flag and update callback, so
                    // transit-year edits follow the same copy-and-replace path.
                    QizhengAdvanced(state, loading, update)
                    Spacer(Modifier.height(80.dp))
                }
                // Errors appear in both modes, under the content inside the scroll area. A long
                // form can push the message below the visible region.
                if (error != null) Text(
                    error,
                    Modifier
                        .padding(vertical = 12.dp)
                        .testTag("flow-error"),
                    color = MXTheme.cinnabar,
                    style = MXFont.body(13)
                )
            }
            // The cast button sits outside the scrolling Column and uses the opposite of the
            // result-mode test. It shows exactly when the form does.
            if (editing || result == null) QizhengCastButton(loading, onSubmit)
        }
    }
}

/**
 * Stacks each character of the seal text on its own line inside a cinnabar block with a cream
 * edge. The compact variant shrinks the font from 9 to 7 and trims the padding.
 */
@Composable
private fun QizhengCourtSeal(compact: Boolean) {
    Column(
        Modifier
            .background(MXTheme.cinnabar)
            .border(.7.dp, MXTheme.paperCream)
            .padding(horizontal = if (compact) 3.dp else 4.dp, vertical = if (compact) 2.dp else 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        "钦天监".forEach {
            Text(
                it.toString(),
                color = MXTheme.paperWhite,
                style = MXFont.heading(if (compact) 7 else 9),
                textAlign = TextAlign.Center
            )
        }
    }
}

/** 可折叠的高级设置，内含指定流年开关与年份选择。 */
@Composable
private fun QizhengAdvanced(
    state: CastFormState,
    loading: Boolean,
    update: (CastFormState) -> Unit,
) {
    // rememberSaveable keeps the panel open or closed across configuration changes. It starts
    // collapsed, and the toggle ignores taps while loading. The arrow icon does not change with
    // the state.
    var open by rememberSaveable { mutableStateOf(false) }
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .clickable(enabled = !loading) { open = !open }
                .testTag("qizheng-advanced-settings"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                Icons.Default.Tune,
                null,
                Modifier.size(21.dp),
                tint = MXTheme.inkMedium
            )
            Text("高级设置", Modifier
                .weight(1f)
                .padding(start = 12.dp), style = MXFont.body(17))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MXTheme.inkBlack)
        }
        if (open) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text("指定流年", Modifier.weight(1f), style = MXFont.body(14))
                // The switch has no state of its own: it is on exactly when targetYear is
                // non-blank. Turning it on fills in the current year's number. Turning it off
                // stores "", which the summary then shows as the natal chart.
                Switch(
                    checked = state.targetYear.isNotBlank(),
                    onCheckedChange = {
                        update(state.copy(targetYear = if (it) java.time.Year.now().value.toString() else ""))
                    }, enabled = !loading,
                    colors = SwitchDefaults.colors(checkedTrackColor = MXTheme.cinnabar)
                )
            }
            // The year picker appears only while a transit year is set. If targetYear does not
            // parse as an integer, the picker starts at the current year. Any pick stores the
            // chosen year back as text.
            if (state.targetYear.isNotBlank()) FolioYearRow(
                "目标流年",
                state.targetYear.toIntOrNull() ?: java.time.Year.now().value,
                !loading
            ) { update(state.copy(targetYear = it.toString())) }
        }
    }
}
/**
 * The label column has a fixed 74dp width, so the values of consecutive summary rows line up. The
 * value takes the remaining width and wraps within it.
 */
@Composable
private fun QizhengSummary(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            Modifier.width(74.dp),
            color = MXTheme.textMuted,
            style = MXFont.body(13)
        )
        Text(
            value,
            Modifier.weight(1f),
            color = MXTheme.inkBlack,
            style = MXFont.body(14)
        )
    }
}
/**
 * Renders the pinned submit control. While loading, the Surface is disabled so a second tap cannot
 * start another cast. The label switches to its in-progress text, and a spinner replaces the faded
 * wheel image.
 */
@Composable
private fun QizhengCastButton(loading: Boolean, onClick: () -> Unit) {
    // The background and padding sit on the modifier, so they paint a cream strip outside the
    // Surface. The Surface's own fill and 0.8dp border are then drawn inside that padding.
    Surface(
        onClick = onClick,
        enabled = !loading,
        color = MXTheme.paperCream,
        border = BorderStroke(.8.dp, Color(0xFF9B7D45).copy(.55f)),
        modifier = Modifier
            .fillMaxWidth()
            .background(MXTheme.paperCream.copy(.97f))
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("cast-chart")
    ) {
        // A second, fainter 0.5dp border inset by 3dp inside the Surface border gives the button a
        // double-ruled frame.
        Box(
            modifier = Modifier
                .padding(3.dp)
                .border(.5.dp, Color(0xFF9B7D45).copy(.3f))
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 61.dp)
                    .padding(horizontal = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    Modifier
                        .size(46.dp)
                        .background(MXTheme.cinnabar)
                        .border(.8.dp, MXTheme.paperCream)
                        .padding(3.dp), contentAlignment = Alignment.Center
                ) {
                    Text("星", color = MXTheme.paperWhite, style = MXFont.heading(22))
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(if (loading) "正在排星" else "排星盘", style = MXFont.heading(22).copy(letterSpacing = 2.sp))
                    Text("观天定命", color = Color(0xFF7A684A), style = MXFont.body(11).copy(letterSpacing = 1.2.sp))
                }
                // The spinner and the 94dp sigil image are never shown together. When loading
                // ends, the image returns in the spinner's place.
                if (loading) CircularProgressIndicator(
                    Modifier.size(28.dp),
                    color = MXTheme.cinnabar,
                    strokeWidth = 1.5.dp
                ) else InkImage(
                    R.drawable.wheelsigilqizheng,
                    null,
                    modifier = Modifier
                        .width(94.dp)
                        .height(48.dp),
                    contentScale = ContentScale.Fit,
                    alpha = .3f
                )
            }
        }
    }
}
