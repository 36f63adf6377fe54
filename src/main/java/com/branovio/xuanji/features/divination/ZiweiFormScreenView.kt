/*
 * Renders the Ziwei chart screen: a birth-data form while there is no result or the user is
 * editing, and otherwise a summary line with the parsed chart and an interpret button. Every form
 * edit is sent up through `update` as a modified copy of `CastFormState`, so the screen keeps no
 * form data of its own. The advanced panel toggle, edit mode, scroll position, pending
 * scroll-to-top flag and selected chart section all live in `CastViewModel`, which the screen
 * observes as state and writes through its setters. The cast button sits outside the scrolling
 * column and calls `onSubmit`. `solarTimeCaption` builds the true-solar-time caption shown under
 * the birth time.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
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
import com.branovio.xuanji.features.divination.board.ZiweiChartData
import com.branovio.xuanji.features.divination.board.ZiweiResultView

import java.time.LocalDate

import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each pair holds the key stored in `state.method` and the Chinese label shown to the user; the
 * screen treats a blank method as "sanhe", the first entry.
 */
private val ziweiMethods = listOf("sanhe" to "三合派", "feixing" to "飞星派", "sihua" to "四化派")

/**
 * Keys are stored in `state.chartType`; "natal" hides the target year row and "monthly" also shows
 * a target month row.
 */
private val ziweiChartTypes = listOf("natal" to "本命盘", "decadal" to "大限盘", "annual" to "流年盘", "monthly" to "流月盘")

/**
 * `result` decides the mode: while it is null, or while the view model's editing flag is set, the
 * form and cast button are shown; otherwise the chart is shown. `loading` disables every input and
 * the cast button, and `error` is shown in both modes.
 */
@Composable
fun ZiweiFormScreen(
    state: CastFormState,
    update: (CastFormState) -> Unit,
    result: JsonObject?,
    archiveId: String?,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    onAsk: () -> Unit,
    casting: CastViewModel,
) {
    // Read from the view model, not `remember`, so the open state of the advanced panel outlives
    // this composable.
    val advanced by casting.advanced.collectAsState()
    val editing by casting.editing.collectAsState()
    // The saved offset is used only as the initial value on first composition; later changes to
    // `casting.scrollOffset` do not move the list.
    val scrollState = rememberScrollState(casting.scrollOffset)
    // Keep the view model's scroll offset in step with the form.
    LaunchedEffect(scrollState, casting) {
        // `snapshotFlow` emits each time the scroll value changes. The effect restarts if either
        // key changes, so a new view model also receives updates.
        snapshotFlow { scrollState.value }.collect(casting::saveScroll)
    }
    // When this flag is set it asks for the result to be scrolled into view; it stays set until
    // `consumeResultReveal` is called.
    val revealResult by casting.revealResult.collectAsState()
    // Scroll back to the top once a new chart is to be revealed.
    LaunchedEffect(revealResult, result) {
        // Both a pending reveal and a non-null result are required; if the flag is set before the
        // result arrives, the effect reruns when `result` changes and only then scrolls.
        if (revealResult && result != null) {
            scrollState.scrollTo(0)
            // `scrollTo` suspends until the jump is done, so the flag is cleared only after the
            // list is at the top.
            casting.consumeResultReveal()
        }
    }
    // Because a blank method falls back to "sanhe", "待选择流派" appears only for a non-blank key
    // missing from `ziweiMethods`.
    val methodLabel = ziweiMethods.firstOrNull { it.first == state.method.ifBlank { "sanhe" } }?.second ?: "待选择流派"
    // Unlike the method, a blank chart type gets no default, so it shows "命盘类型未指定".
    val chartTypeLabel = ziweiChartTypes.firstOrNull { it.first == state.chartType }?.second ?: "命盘类型未指定"
    Box(
        Modifier
            .fillMaxSize()
            .background(MXTheme.paperCream)
            .clipToBounds(),
    ) {
        // Sizes the background ink image from the space this box is given.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Width is 1.44 times the available width, clamped to 540..760 dp; for a 400 dp wide
            // screen that gives 576 dp.
            val inkWidth = (maxWidth.value * 1.44f).coerceIn(540f, 760f)
            // Keeps the drawable's 1672:941 proportions; 576 dp wide gives about 324 dp tall.
            val inkHeight = inkWidth * 941f / 1672f
            // Vertical centre at 30% of the height, clamped to 238..280 dp; an 800 dp tall screen
            // gives 240 dp.
            val inkCenterY = (maxHeight.value * 0.30f).coerceIn(238f, 280f)
            // With 400 dp width the x offset is 188 − 288 = −100 dp, so the image overflows to the
            // left. The unbounded `wrapContentSize` lets it exceed the box, and `clipToBounds` on
            // the outer box cuts it off. It is fainter once a chart is shown.
            InkImage(
                R.drawable.divinationinkziwei,
                null,
                Modifier
                    .offset(
                        x = (maxWidth.value * 0.47f - inkWidth / 2f).dp,
                        y = (inkCenterY - inkHeight / 2f).dp
                    )
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .width(inkWidth.dp)
                    .height(inkHeight.dp),
                contentScale = ContentScale.Fit,
                alpha = if (result == null) 0.255f else 0.10f,
                colorFilter = inkColorFilter(saturation = 0.03f, contrast = 1.08f),
            )
        }
        // Status bar and keyboard insets are applied here, so the header, scroll area and cast
        // button all sit above the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding(),
        ) {
            // Title bar; the back button is pinned to the start edge over the centred title, and
            // both are raised by the same 5 dp.
            Box(Modifier
                .fillMaxWidth()
                .height(56.dp), contentAlignment = Alignment.Center) {
                Text(
                    "紫微斗数",
                    Modifier.offset(y = (-5).dp),
                    color = MXTheme.inkBlack,
                    style = MXFont.heading(22).copy(letterSpacing = 1.8.sp)
                )
                IconButton(onBack, Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 8.dp)
                    .offset(y = (-5).dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                }
            }
            // `weight(1f)` gives the scroll area all the height left after the header and the
            // optional cast button below.
            Column(Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(8.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "星曜布列 · 十二宫命盘",
                        color = MXTheme.textMuted,
                        style = MXFont.body(11).copy(letterSpacing = 2.4.sp, lineHeight = 16.sp)
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.8.dp)
                    ) {
                        Text(
                            "紫微斗数",
                            Modifier.testTag("ziwei-hero"),
                            color = MXTheme.inkBlack,
                            style = MXFont.heading(29).copy(
                                letterSpacing = 2.8.sp,
                                lineHeight = 42.sp
                            )
                        )
                        Box(Modifier.offset(y = 6.dp)) {
                            FolioSeal("紫", 12)
                        }
                    }
                    Text(
                        "十二宫命盘与人生阶段",
                        color = MXTheme.textSecondary,
                        style = MXFont.body(15).copy(lineHeight = 22.sp)
                    )
                }
                Spacer(Modifier.height(18.dp))
                // Same condition as the cast button at the bottom, so the form and its submit
                // button are shown and hidden together.
                if (editing || result == null) {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(
                            "出生资料",
                            Modifier.testTag("ziwei-inputs"),
                            color = MXTheme.textSecondary,
                            style = MXFont.heading(11).copy(
                                letterSpacing = 2.64.sp,
                                lineHeight = 16.sp
                            )
                        )
                        // Uses the draft held in state while either its date or its time has text;
                        // once both are blank the draft is rebuilt from the stored `birth` string.
                        val dateTimeDraft =
                            state.dateTimeDraft.takeIf { it.date.isNotBlank() || it.time.isNotBlank() }
                                ?: DateTimeDraft.from(state.birth)
                        // The caption is requested only when `applyEot` is on; `solarTimeCaption`
                        // may still return null, for example before a longitude is known. Each
                        // change stores the draft and its `completedValue` as `birth` in one
                        // update.
                        DateTimeSelectionRow(
                            label = "出生时间",
                            value = dateTimeDraft,
                            timezone = state.timezone,
                            enabled = !loading,
                            caption = if (state.applyEot) solarTimeCaption(
                                state.birth,
                                state.longitude,
                                state.timezone
                            ) else null,
                            tag = "ziwei",
                            onChange = { update(state.copy(dateTimeDraft = it, birth = it.completedValue)) }
                        )
                        // Two radio-style choices; the selected one is marked by darker semibold
                        // text and a visible underline, the other by a transparent underline of
                        // the same size, so the layout does not shift.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The first value is written to `state.gender`, the second is the
                            // label.
                            listOf("male" to "男", "female" to "女").forEach { (value, label) ->
                                val selectedGender = state.gender == value
                                Column(
                                    Modifier
                                        .widthIn(min = 48.dp)
                                        .selectable(
                                            selected = selectedGender,
                                            enabled = !loading,
                                            role = Role.RadioButton,
                                            onClick = { update(state.copy(gender = value)) },
                                        )
                                        .testTag("ziwei-gender-$value"),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Box(
                                        Modifier.height(48.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            label,
                                            color = if (selectedGender) MXTheme.inkBlack else MXTheme.textMuted,
                                            fontFamily = FontFamily.SansSerif,
                                            fontSize = 14.sp,
                                            fontWeight = if (selectedGender) FontWeight.SemiBold else FontWeight.Normal
                                        )
                                    }
                                    HorizontalDivider(
                                        Modifier.width(48.dp),
                                        thickness = 1.5.dp,
                                        color = if (selectedGender) {
                                            MXTheme.inkMedium.copy(alpha = 0.45f)
                                        } else {
                                            Color.Transparent
                                        }
                                    )
                                }
                            }
                        }
                        // The trailing lambda receives the chosen city.
                        CitySelectionRow(
                            label = "出生地",
                            value = state.city,
                            enabled = !loading,
                            identifier = "ziwei-location"
                        ) {
                            // Choosing a city sets its coordinates and timezone in the same update.
                            // The timezone row below is therefore display only.
                            update(state.withLocation(it))
                        }
                        // Read-only summary of the current method, chart type and time mode, so
                        // the choices are visible while the advanced panel is closed.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    MXTheme.inkBlack.copy(alpha = 0.035f),
                                    RoundedCornerShape(6.dp)
                                )
                                .padding(8.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(
                                Icons.Default.AutoAwesome,
                                null,
                                Modifier.size(22.dp),
                                tint = MXTheme.cinnabar
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    "$methodLabel · $chartTypeLabel",
                                    color = MXTheme.inkBlack,
                                    style = MXFont.body(14).copy(fontWeight = FontWeight.Medium)
                                )
                                // Mirrors the `applyEot` switch in the advanced panel.
                                Text(
                                    if (state.applyEot) "启用真太阳时均时差" else "使用当地标准时间",
                                    color = MXTheme.textMuted,
                                    style = MXFont.body(11)
                                )
                            }
                        }
                        // Advanced panel: a tappable header that flips the view model's flag,
                        // followed by the option rows when it is open.
                        Column {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .clickable(enabled = !loading) {
                                        // Disabled while loading, so the panel cannot be toggled
                                        // during a cast.
                                        casting.setAdvanced(!advanced)
                                    }
                                    .testTag("advanced-settings"),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Icon(
                                    Icons.Default.Tune,
                                    null,
                                    Modifier.size(16.dp),
                                    tint = MXTheme.textSecondary
                                )
                                Text(
                                    "高级设置",
                                    Modifier.weight(1f),
                                    color = MXTheme.textSecondary,
                                    style = MXFont.body(14).copy(letterSpacing = 1.sp)
                                )
                                Icon(
                                    if (advanced) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                    null,
                                    tint = MXTheme.inkBlack
                                )
                            }
                            if (advanced) {
                                Spacer(Modifier.height(8.dp))
                                // The blank method is shown as "sanhe", but nothing is written to
                                // state until the user picks an option.
                                FolioOptionRow(
                                    "排盘流派",
                                    state.method.ifBlank { "sanhe" },
                                    ziweiMethods,
                                    "ziwei-method",
                                    !loading
                                ) { update(state.copy(method = it)) }
                                FolioOptionRow(
                                    "命盘类型",
                                    state.chartType,
                                    ziweiChartTypes,
                                    "ziwei-chart-type",
                                    !loading
                                ) { update(state.copy(chartType = it)) }
                                FolioSwitchRow(
                                    "真太阳时均时差",
                                    state.applyEot,
                                    !loading
                                ) { update(state.copy(applyEot = it)) }
                                FolioSwitchRow(
                                    "按节气起月",
                                    state.useJieqi,
                                    !loading
                                ) { update(state.copy(useJieqi = it)) }
                                // Any chart type other than "natal", including a blank one, shows
                                // the year row.
                                if (state.chartType != "natal") {
                                    // If `targetYear` is blank or not a number, the current year
                                    // is shown. State keeps the raw text until the first plus or
                                    // minus tap writes a number.
                                    FolioYearRow(
                                        "目标年份",
                                        state.targetYear.toIntOrNull() ?: LocalDate.now().year,
                                        !loading
                                    ) {
                                        update(state.copy(targetYear = it.toString()))
                                    }
                                }
                                // Only monthly charts take a month; the keys are "1".."12",
                                // matching how `targetMonth` is stored.
                                if (state.chartType == "monthly") {
                                    // A blank month shows the current month, but state stays blank
                                    // until an option is picked.
                                    FolioOptionRow(
                                        "目标月份",
                                        state.targetMonth.ifBlank { LocalDate.now().monthValue.toString() },
                                        (1..12).map { it.toString() to "${it}月" },
                                        "ziwei-target-month",
                                        !loading,
                                    ) {
                                        update(state.copy(targetMonth = it))
                                    }
                                }
                                // The key chosen here decides whether the name field below
                                // appears.
                                FolioOptionRow(
                                    "档案命主",
                                    state.subjectScope,
                                    listOf(
                                        "unattributed" to "未指定",
                                        "primary_user" to "本人",
                                        "secondary_person" to "关系人"
                                    ),
                                    "ziwei-subject",
                                    !loading
                                ) { update(state.copy(subjectScope = it)) }
                                // Switching scope away from "secondary_person" hides the field but
                                // leaves `subjectName` in state unchanged.
                                if (state.subjectScope == "secondary_person") {
                                    OutlinedTextField(
                                        state.subjectName,
                                        { update(state.copy(subjectName = it)) },
                                        Modifier.fillMaxWidth(),
                                        enabled = !loading,
                                        label = { Text("关系人姓名") },
                                        singleLine = true
                                    )
                                }
                                // Display-only timezone row; the value comes from the city
                                // selection, with placeholder text while it is blank.
                                Column {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 48.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            "时区",
                                            Modifier.weight(1f),
                                            color = MXTheme.inkBlack,
                                            style = MXFont.body(14)
                                        )
                                        Text(
                                            state.timezone.ifBlank { "随出生地自动设置" },
                                            color = MXTheme.textSecondary,
                                            style = MXFont.body(14)
                                        )
                                    }
                                    Text(
                                        "选择出生地后自动填写，不需要手工校准",
                                        color = MXTheme.textMuted,
                                        style = MXFont.body(11)
                                    )
                                    HorizontalDivider(
                                        Modifier.padding(top = 6.dp),
                                        thickness = 0.5.dp,
                                        color = MXTheme.inkMedium.copy(alpha = 0.13f)
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Result mode: one summary line of the inputs, with a button that sets the
                    // view model's editing flag to bring the form back.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "命盘资料",
                                Modifier.weight(1f),
                                style = MXFont.heading(14)
                            )
                            ChartEditButton("返回编辑") {
                                casting.setEditing(true)
                            }
                        }
                        // The ISO 'T' separator in `birth` is shown as a space. Every gender value
                        // other than "male" reads as 女 here.
                        Text(
                            listOf(
                                state.birth.replace('T', ' '),
                                if (state.gender == "male") "男" else "女",
                                state.city.ifBlank { "地点未指定" },
                                "$methodLabel · $chartTypeLabel",
                            ).joinToString(" · "),
                            color = MXTheme.textSecondary,
                            style = MXFont.body(13)
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // `result` is non-null in this branch because the form branch covers the null
                    // case.
                    val data = ZiweiChartData.from(FlexValue(result))
                    // A null here means the JSON could not be turned into chart data; the message
                    // replaces the chart, but the interpret button below is still shown.
                    if (data == null) {
                        Text(
                            "盘面数据未能正确解析，请稍后重试或联系支持。",
                            color = MXTheme.cinnabar,
                            style = MXFont.body(13)
                        )
                    } else {
                        // The selected section is kept in the view model, so it survives
                        // recomposition and returning to this screen.
                        val section by casting.section.collectAsState()
                        ZiweiResultView(data, selected = section, onSelected = casting::setSection)
                    }
                    ChartInterpretButton(onAsk)
                }
                // Shown below whichever mode is active, with a test tag for UI tests.
                if (error != null) Text(
                    error,
                    Modifier
                        .padding(vertical = 12.dp)
                        .testTag("flow-error"),
                    color = MXTheme.cinnabar,
                    style = MXFont.body(13)
                )
                Spacer(Modifier.height(18.dp))
                HorizontalDivider(thickness = 0.6.dp, color = MXTheme.folioRule.copy(alpha = 0.24f))
                Spacer(Modifier.height(32.dp))
            }
            // Placed outside the scrolling column, so the button stays fixed at the bottom while
            // the form scrolls above it.
            if (editing || result == null) {
                HorizontalDivider(thickness = 0.6.dp, color = MXTheme.folioRule)
                Box(
                    Modifier
                        .background(MXTheme.paperCream)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    ZiweiCastButton(loading, onSubmit)
                }
            }
        }
    }
}

/**
 * Pill-shaped picker that shows the label of the option whose key equals `value`, or the raw value
 * when no key matches. Tapping it opens a dropdown anchored in the same box.
 */
@Composable
private fun FolioOptionRow(
    options: List<Pair<String, String>>,
    value: String,
    select: (String) -> Unit,
) {
    // The open flag is local to each row and resets when the row leaves composition.
    var opened by remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 44.dp)
                .clip(MXTheme.pill)
                .clickable { opened = true }
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = options.firstOrNull { it.first == value }?.second ?: value,
                color = MXTheme.cinnabar,
                style = MXFont.body(14)
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = MXTheme.cinnabar
            )
        }
        // Picking an item reports its key through `select` and closes the menu; tapping outside
        // only closes it.
        DropdownMenu(expanded = opened, onDismissRequest = { opened = false }) {
            options.forEach { (key, label) ->
                DropdownMenuItem(
                    text = {
                        Text(
                            label,
                            color = if (key == value) MXTheme.cinnabar else MXTheme.inkBlack,
                            style = MXFont.body(15)
                        )
                    },
                    onClick = {
                        select(key)
                        opened = false
                    },
                    // The selected option is marked with a trailing check
                    trailingIcon = if (key == value) {
                        ({
                            Icon(
                                Icons.Filled.Check,
                                null,
                                tint = MXTheme.cinnabar
                            )
                        })
                    } else null
                )
            }
        }
    }
}

/**
 * Emits a row and a divider as two siblings, so the caller's column stacks them.
 */
@Composable
private fun FolioSwitchRow(label: String, selected: Boolean, enabled: Boolean, update: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MXFont.body(14), modifier = Modifier.weight(1f))
        Switch(
            selected, update, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = MXTheme.mineralInk)
        )
    }
    // Divider under each switch row, in the same colour and thickness as the timezone row's rule.
    HorizontalDivider(thickness = 0.5.dp, color = MXTheme.inkMedium.copy(alpha = 0.13f))
}

/**
 * Steps the year by one per tap; the text shown is whatever `year` the caller passes, so the
 * caller must store the value it receives.
 */
@Composable
fun FolioYearRow(label: String, year: Int, enabled: Boolean, update: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MXFont.body(14), modifier = Modifier.weight(1f))
        Text("${year}年", color = MXTheme.cinnabar, style = MXFont.body(14))
        // Year stays within 1..9999
        IconButton({ update(year - 1) }, enabled = enabled && year > 1) { Icon(Icons.Filled.Remove, "减一") }
        IconButton({ update(year + 1) }, enabled = enabled && year < 9999) { Icon(Icons.Filled.Add, "加一") }
    }
}

// Cast button: a paper-styled surface holding a badge, the chart heading and either
// a spinner while the chart is being cast or, otherwise, a decorative ring drawing.
@Composable
private fun ZiweiCastButton(loading: Boolean, submit: () -> Unit) {
    // The whole surface is the click target; `enabled = !loading` blocks a second submit while a
    // cast is running.
    Surface(
        onClick = submit,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("cast-chart"),
        enabled = !loading,
        shape = RoundedCornerShape(3.dp),
        color = MXTheme.paperCream,
        border = BorderStroke(0.7.dp, MXTheme.inkMedium.copy(alpha = 0.48f)),
    ) {
        Box(
            Modifier
                .padding(3.dp)
                .border(0.45.dp, MXTheme.mineralInk.copy(alpha = 0.22f), RoundedCornerShape(2.dp))
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(MXTheme.cinnabar, RoundedCornerShape(2.dp))
                        .padding(3.dp)
                        .border(0.7.dp, MXTheme.paperCream.copy(alpha = 0.9f), RoundedCornerShape(1.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("紫", color = MXTheme.paperWhite, style = MXFont.heading(18))
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        if (loading) "正在起盘" else "立命盘",
                        style = MXFont.heading(18).copy(letterSpacing = 1.8.sp),
                        color = MXTheme.inkBlack,
                    )
                    Text(
                        "星曜入十二宫",
                        style = MXFont.body(10).copy(letterSpacing = 1.1.sp),
                        color = MXTheme.mineralInk,
                    )
                }
                // While loading, the spinner takes the place of the ring drawing, and the heading
                // above reads "正在起盘".
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        strokeWidth = 1.dp,
                        color = MXTheme.mineralInk,
                    )
                } else {
                    // Fixed 96 × 48 dp canvas; every coordinate below is a fraction of its size.
                    Canvas(modifier = Modifier
                        .width(96.dp)
                        .height(48.dp)) {
                        // The centre sits at 55% of the width, about 52.8 dp.
                        val center = Offset(size.width * 0.55f, size.height * 0.50f)
                        for (scale in listOf(0.34f, 0.58f, 0.82f)) {
                            // Each ring is `scale` times the canvas, squeezed by 0.96 horizontally
                            // and 0.84 vertically. The 0.82 ring is about 75.6 × 33.1 dp, spanning
                            // x ≈ 15..90.6 dp, so it stays inside the 96 dp width.
                            val ringSize = androidx.compose.ui.geometry.Size(size.width * scale * 0.96f, size.height * scale * 0.84f)
                            drawOval(
                                color = MXTheme.mineralInk.copy(alpha = 0.34f),
                                topLeft = center - Offset(ringSize.width / 2f, ringSize.height / 2f),
                                size = ringSize,
                                style = Stroke(width = 0.7.dp.toPx()),
                            )
                        }
                        // Five dots at fixed fractional positions across the canvas, each 1.5 dp
                        // in radius, in the ring colour.
                        listOf(
                            0.18f to 0.58f,
                            0.38f to 0.28f,
                            0.58f to 0.63f,
                            0.78f to 0.34f,
                            0.91f to 0.57f,
                        ).forEach { (x, y) ->
                            drawCircle(
                                color = MXTheme.mineralInk.copy(alpha = 0.34f),
                                radius = 1.5.dp.toPx(),
                                center = Offset(size.width * x, size.height * y),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Turns a birth date, time, longitude and timezone into a true solar time caption.
// Returns null when the input is blank or cannot be parsed.
fun solarTimeCaption(value: String, longitude: String, timezone: String): String? = runCatching {
    // Returns null without throwing when either the birth value or the longitude is blank.
    if (value.isBlank() || longitude.isBlank()) return@runCatching null
    val instant = OffsetDateTime.parse(normalizedTime(value, timezone))
    // Day of year in the parsed offset's local date, 1..365, or 366 in leap years.
    val day = instant.dayOfYear
    // Angle through the year in radians; day 1 gives b = 0.
    val b = 2.0 * PI * (day - 1) / 365.0
    // Equation of time, in minutes
    val equationMinutes = 229.18 * (
        0.000075 +
            0.001868 * cos(b) -
            0.032077 * sin(b) -
            0.014615 * cos(2.0 * b) -
            0.040849 * sin(2.0 * b)
        )
    // Offset in hours, for example 8.0 for +08:00.
    val offsetHours = instant.offset.totalSeconds / 3600.0
    // Four minutes of clock time per degree between the birth longitude and the offset's standard
    // meridian at 15° per hour. At 116.4° with +08:00: 4 × (116.4 − 120) = −14.4 minutes.
    val longitudeCorrection = 4.0 * (longitude.toDouble() - offsetHours * 15.0)
    // On day 1 the bracket sums to −0.012672, so the equation term is about −2.90 minutes. With
    // the −14.4 above the total is about −17.3 minutes, or −1038 seconds after `toLong` truncates
    // toward zero. A 12:00 birth then gives "真太阳时 11:42".
    val solarInstant = instant.plusSeconds(((equationMinutes + longitudeCorrection) * 60.0).toLong())
    "真太阳时 " + solarInstant.format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrNull()
