/*
 * Draws the Liuren casting screen in two modes: a form for entering the time, place and advanced
 * options with a fixed cast button, or a summary of the entered data above the rendered result and
 * an interpret button. Result mode is shown only when the view model is not editing and a result
 * exists, and this same condition drives the backdrop alpha and the button bar. Every edit builds
 * a copied CastFormState and hands it to update, so the caller owns the form state. CastViewModel
 * holds the editing flag, the selected result section and the scroll offset, so these outlive this
 * composable.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import com.branovio.xuanji.features.divination.board.LiurenResultView

import kotlinx.serialization.json.JsonObject

/**
 * The empty-key entry comes first, then the twelve branches, each used as both key and label, so
 * the option rows get 13 choices in all.
 */
private val liurenBranches = listOf("" to "未指定") + listOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")
    .map { it to it }

/**
 * Each pair maps the key stored in CastFormState to the label shown; the lookups in
 * LiurenFormScreen and the option rows in LiurenAdvanced both read these pairs.
 */
private val liurenGuirenFormulas = listOf(
    "jiawugeng" to "甲戊庚法",
    "jiayang" to "甲羊法",
)

private val liurenGuirenModes = listOf(
    "auto" to "自动昼夜",
    "day" to "昼贵人",
    "night" to "夜贵人",
)

private val liurenTianpanModes = listOf(
    "day" to "日干遁",
    "hour" to "时干遁",
)

@Composable
fun LiurenFormScreen(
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
    // Both view model flows are collected as Compose state, so a change to the editing flag or the
    // section recomposes the screen.
    val isEditing by casting.editing.collectAsState()
    val section by casting.section.collectAsState()
    // The initial value comes from the view model's saved offset, so a screen created again
    // scrolls back to where it was.
    val scrollState = rememberScrollState(initial = casting.scrollOffset)
    // Keep the view model's scroll offset in sync so the position survives navigation.
    LaunchedEffect(scrollState, casting) {
        // snapshotFlow emits each time the scroll value changes, and collection runs until the
        // effect leaves or its keys change.
        snapshotFlow { scrollState.value }.collect { casting.saveScroll(it) }
    }
    // Each key is matched against its option list; for example, a guirenMode of "night" gives
    // "夜贵人", while a key not in the list gives the fallback text instead of throwing.
    val formulaLabel = liurenGuirenFormulas.firstOrNull { it.first == state.guirenFormula }?.second ?: "贵人公式不可用"
    val modeLabel = liurenGuirenModes.firstOrNull { it.first == state.guirenMode }?.second ?: "昼夜设置不可用"
    val tianpanModeLabel = liurenTianpanModes.firstOrNull { it.first == state.tianpanMode }?.second ?: "遁干方式不可用"

    Box(Modifier.fillMaxSize().background(MXTheme.paperCream)) {
        // The backdrop is nearly opaque in form mode and fades to 0.68 behind a result, using the
        // same condition as the button bar below.
        InkImage(
            R.drawable.liureninkbackdrop,
            null,
            Modifier.fillMaxSize(),
            alpha = if (isEditing || result == null) .96f else .68f,
            contentScale = ContentScale.Crop,
            colorFilter = inkColorFilter(0.01f, 0.99f),
        )
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
                Text(
                    "大六壬",
                    style = MXFont.title(22).copy(letterSpacing = 1.8.sp),
                    color = MXTheme.inkBlack,
                )
                // Declared after the title inside the Box, so it draws above the title and sits at
                // the start edge while the title stays centred.
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            }

            // weight(1f) lets the scrolling column take only the height left over, which keeps the
            // action bar below it fixed at the bottom instead of scrolling away.
            Column(
                Modifier.weight(1f).verticalScroll(scrollState).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Result mode needs both a result and editing off; a null result always falls
                // through to the form, even when editing is false.
                if (!isEditing && result != null) {
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("起局资料", style = MXFont.heading(12), color = MXTheme.textMuted)
                        Spacer(Modifier.weight(1f))
                        // Turning editing on switches back to the form without clearing the
                        // result, so the result returns once editing is turned off again.
                        ChartEditButton("修改资料") { casting.setEditing(true) }
                    }
                    // A blank target shows placeholder text; otherwise each 'T' becomes a space,
                    // so a value joining date and time with 'T' reads as date, space, time.
                    SummaryValue("起局时间", (state.target.ifBlank { "提交时取当前时间" }).replace('T', ' '))
                    SummaryValue("起局地点", state.city.ifBlank { "地点未指定" })
                    SummaryValue("贵人", "$formulaLabel · $modeLabel")
                    FolioDivider(Modifier.padding(vertical = 16.dp))
                    Text("登录后可自动保存到云端档案", style = MXFont.body(13), color = MXTheme.textSecondary)
                    Spacer(Modifier.height(12.dp))
                    // The selected section and its setter go to the view model, so the chosen tab
                    // of the result persists with the rest of its state.
                    LiurenResultView(FlexValue(result), section, casting::setSection)
                    ChartInterpretButton(onAsk)
                    Spacer(Modifier.height(28.dp))
                } else {
                    Spacer(Modifier.height(25.dp))
                    Text(
                        "四课三传 · 神将应期",
                        style = MXFont.heading(12).copy(letterSpacing = 2.6.sp),
                        color = MXTheme.textSecondary,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                        Text("大六壬", style = MXFont.display(40).copy(letterSpacing = 3.4.sp), color = MXTheme.inkBlack)
                        FolioSeal("壬", size = 13)
                    }
                    Text("课传、神煞与应期", style = MXFont.body(16).copy(letterSpacing = .9.sp), color = MXTheme.inkCharcoal)
                    Spacer(Modifier.height(28.dp))
                    Text("起课资料", style = MXFont.heading(12).copy(letterSpacing = 2.2.sp), color = MXTheme.inkCharcoal)
                    Spacer(Modifier.height(17.dp))
                    // A draft with a non-blank date or time is kept as typed; when both are blank,
                    // a draft is rebuilt from target, so a stored target still fills the picker.
                    val draft = state.dateTimeDraft.takeIf { it.date.isNotBlank() || it.time.isNotBlank() }
                        ?: DateTimeDraft.from(state.target)
                    // Each change writes the draft and its completedValue as target together, so
                    // the summary and submission read the same time as the picker.
                    DateTimeSelectionRow(
                        label = "占课时间",
                        value = draft,
                        timezone = state.timezone,
                        showTimezone = true,
                        enabled = !loading,
                        tag = "liuren",
                    ) { updated ->
                        update(state.copy(dateTimeDraft = updated, target = updated.completedValue))
                    }
                    FolioDivider(Modifier.padding(vertical = 16.dp))
                    // withLocation builds the new state from the picked place; the row only shows
                    // state.city.
                    CitySelectionRow(
                        label = "占课地点",
                        value = state.city,
                        enabled = !loading,
                        identifier = "liuren-location",
                        select = { selected ->
                            update(state.withLocation(selected))
                        },
                    )
                    FolioDivider(Modifier.padding(vertical = 16.dp))
                    Text("课式摘要", style = MXFont.heading(13).copy(letterSpacing = 1.3.sp), color = MXTheme.inkCharcoal)
                    Spacer(Modifier.height(7.dp))
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(13.dp)) {
                        Icon(Icons.Filled.AccountTree, contentDescription = null, Modifier.size(23.dp), tint = MXTheme.cinnabar)
                        Column {
                            Text("$formulaLabel · $modeLabel", style = MXFont.body(16), color = MXTheme.inkBlack)
                            // Shows the day or hour stem mode label, falling back to its
                            // placeholder text when the key is unknown.
                            Text("$tianpanModeLabel · 年命可选", style = MXFont.body(12), color = MXTheme.textMuted)
                        }
                    }
                    FolioDivider(Modifier.padding(vertical = 10.dp))
                    LiurenAdvanced(state, loading, update)
                    Spacer(Modifier.height(90.dp))
                }
                // The error text sits outside the mode branch, so it appears under the form or
                // under the result alike.
                if (error != null) Text(error, Modifier.padding(vertical = 12.dp).testTag("flow-error"), color = MXTheme.cinnabar, style = MXFont.body(13))
            }
            // The cast bar lives outside the scrolling column and appears only in form mode,
            // matching the inverse of the condition at the top of the scroll content.
            if (isEditing || result == null) {
                Box(Modifier.fillMaxWidth().background(MXTheme.paperCream.copy(alpha = .97f)).padding(vertical = 5.dp)) {
                    LiurenCastActionButton(loading, onSubmit)
                }
            }
        }
    }
}

@Composable
private fun LiurenAdvanced(state: CastFormState, loading: Boolean, update: (CastFormState) -> Unit) {
    // The expanded flag is kept locally with rememberSaveable rather than in CastFormState, so it
    // starts collapsed and survives configuration changes but not leaving the screen.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column {
        // The whole header row is the toggle, and it is disabled while loading so the panel cannot
        // open or close mid-cast.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 58.dp)
                .clickable(enabled = !loading) { expanded = !expanded }
                .testTag("liuren-advanced-settings"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(Icons.Filled.Tune, contentDescription = null, Modifier.size(21.dp), tint = MXTheme.inkMedium)
            Text("高级设置", Modifier.weight(1f).padding(start = 12.dp), style = MXFont.body(17))
            // The arrow icon is the same whether the panel is open or closed.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MXTheme.inkBlack)
        }
        if (expanded) {
            // Each option row passes the selected key back, and the callback copies the state with
            // only that one field changed, so the other choices are kept.
            FolioOptionRow("年命地支", state.nianming, liurenBranches, "liuren-nianming", !loading) {
                update(state.copy(nianming = it))
            }
            FolioOptionRow("行年地支", state.xingnian, liurenBranches, "liuren-xingnian", !loading) {
                update(state.copy(xingnian = it))
            }
            FolioOptionRow("贵人公式", state.guirenFormula, liurenGuirenFormulas, "liuren-guiren-formula", !loading) {
                update(state.copy(guirenFormula = it))
            }
            FolioOptionRow("昼夜贵人", state.guirenMode, liurenGuirenModes, "liuren-guiren-mode", !loading) {
                update(state.copy(guirenMode = it))
            }
            FolioOptionRow("天盘遁干", state.tianpanMode, liurenTianpanModes, "liuren-tianpan-mode", !loading) {
                update(state.copy(tianpanMode = it))
            }
        }
    }
}

@Composable
private fun SummaryValue(label: String, value: String) {
    // The fixed 86dp label column lines up all values in one column, and weight(1f) lets long
    // values wrap inside the remaining width.
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text(label, color = MXTheme.textMuted, style = MXFont.body(13), modifier = Modifier.width(86.dp))
        Text(value, color = MXTheme.inkBlack, style = MXFont.body(14), modifier = Modifier.weight(1f))
    }
}

@Composable
private fun FolioDivider(modifier: Modifier = Modifier) {
    // A 0.6dp hairline at 20% alpha; the caller's modifier goes first, so its vertical padding
    // wraps the line.
    Box(modifier.fillMaxWidth().height(.6.dp).background(MXTheme.mutedGold.copy(alpha = .2f)))
}

@Composable
private fun LiurenCastActionButton(loading: Boolean, onClick: () -> Unit) {
    // enabled follows loading, so taps during a cast are ignored and onSubmit cannot fire twice.
    Surface(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().testTag("cast-chart"),
        color = Color.Transparent,
    ) {
        Box(Modifier.fillMaxWidth().height(82.dp), contentAlignment = Alignment.Center) {
            // Drawn first in the Box, the brush image stretches with FillBounds to the full 82dp
            // bar and sits under the label row.
            InkImage(
                resource = R.drawable.liureninkactionbrush,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // The spinner and the "正在起课" label replace the idle text only while loading.
                if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = MXTheme.paperCream, strokeWidth = 2.dp)
                Text(
                    if (loading) "正在起课" else "点击排盘",
                    style = MXFont.heading(24).copy(letterSpacing = 2.sp),
                    color = MXTheme.paperCream,
                )
                FolioSeal("壬", size = 10)
            }
        }
    }
}
