/*
 * Renders the Taiyi casting screen in one of two modes. It shows a form for target time, place and
 * advanced options while no result exists or editing is on, and otherwise shows a summary line
 * with the result board. Data flows one way: the screen reads a CastFormState and passes each
 * changed copy to update. The CastViewModel keeps the editing flag, the selected board section and
 * the scroll offset. The three code-to-label tables feed both the summary text and the advanced
 * option rows, and submission goes through a pinned cast button that appears only in form mode.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.board.TaiyiResultView

import kotlinx.serialization.json.JsonObject

/**
 * Each pair is the code stored in CastFormState.jiStyle followed by its label; only the code is
 * written back into the state.
 */
private val taiyiJiStyles = listOf("0" to "年计", "1" to "月计", "2" to "日计", "3" to "时计", "4" to "分计")

/**
 * Codes stored in CastFormState.taiyiMethod, paired with their labels.
 */
private val taiyiMethods = listOf("0" to "太乙统宗", "1" to "太乙金镜", "2" to "太乙淘金歌", "3" to "太乙局")

/**
 * Codes stored in CastFormState.contextType, paired with their labels.
 */
private val taiyiContexts =
    listOf("general" to "通用推演", "investment" to "投资决策", "strategy" to "战略局势")

/**
 * The mode comes from editing and result: form mode when editing is true or result is null, result
 * mode otherwise. While loading, inputs and the cast button are disabled, and a non-null error is
 * shown in either mode.
 */
@Composable
fun TaiyiFormScreen(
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
    // Starts at the offset the view model last saved, so the scroll position comes back when this
    // composable is created again.
    val scroll = rememberScrollState(casting.scrollOffset)
    // Keep the view model informed of the scroll position
    LaunchedEffect(scroll, casting) {
        // snapshotFlow emits only when scroll.value actually changes, and the effect restarts if
        // the scroll state or view model instance changes.
        snapshotFlow { scroll.value }.collect(casting::saveScroll)
    }
    // An unknown code falls back to a fixed label instead of failing; for example, jiStyle "9"
    // matches no pair and shows 计式不可用. The same holds for method and context below.
    val ji = taiyiJiStyles.firstOrNull { it.first == state.jiStyle }?.second ?: "计式不可用"
    val method = taiyiMethods.firstOrNull { it.first == state.taiyiMethod }?.second ?: "方法不可用"
    val context = taiyiContexts.firstOrNull { it.first == state.contextType }?.second ?: "语境不可用"
    Box(
        Modifier
            .fillMaxSize()
            .background(MXTheme.paperCream),
        contentAlignment = Alignment.TopStart,
    ) {
        // Uses the same mode test as the body: the backdrop is drawn at 0.94 alpha in form mode
        // and 0.28 behind the result.
        InkImage(
            R.drawable.taiyisymbolicbackdrop,
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = if (editing || result == null) .94f else .28f,
            colorFilter = inkColorFilter(.02f, .98f),
        )
        Column(Modifier
            .fillMaxSize()
            .statusBarsPadding()) {
            // The title is centred in the 56dp bar, and the back button is aligned to the start
            // edge of the same box, overlapping it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("太乙神数", color = MXTheme.inkBlack, style = MXFont.title(22).copy(letterSpacing = 1.8.sp))
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 4.dp),
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MXTheme.inkBlack) }
            }
            // weight(1f) gives this scrolling column whatever height the top bar and the pinned
            // button leave, so the button stays fixed while content scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(Modifier.height(28.dp))
                Text("三式之首 · 太乙推演",
                     color = MXTheme.textMuted,
                     style = MXFont.heading(12).copy(letterSpacing = 2.4.sp))
                Spacer(Modifier.height(9.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("太乙神数", color = MXTheme.inkBlack, style = MXFont.display(29).copy(letterSpacing = 2.8.sp))
                    FolioSeal("太", 12)
                }
                Text("主客关系与局势权重",
                     color = MXTheme.textSecondary,
                     style = MXFont.body(15))
                Spacer(Modifier.height(28.dp))
                // The heading text switches with the mode, using the same test as the backdrop and
                // the bottom button.
                Text(
                    if (editing || result == null) "起局资料" else "局盘资料",
                    color = MXTheme.textSecondary,
                    style = MXFont.heading(12).copy(letterSpacing = 2.4.sp),
                )
                // Result mode: requires a non-null result with editing off.
                if (!editing && result != null) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The summary joins time, city and ji label with " · ". A blank target
                        // shows a note that the time is taken at submission, and each 'T' in the
                        // target is replaced by a space, so a date and time joined by T reads as
                        // two words.
                        Text(
                            listOf(
                                state.target.ifBlank { "提交时取当前时间" }.replace('T', ' '),
                                state.city.ifBlank { "地点未指定" },
                                ji,
                            ).joinToString(" · "),
                            Modifier.weight(1f),
                            MXTheme.textSecondary,
                            style = MXFont.body(13),
                        )
                        // Turns editing on without clearing the result, which brings back the form
                        // and the pinned cast button.
                        ChartEditButton("修改资料") { casting.setEditing(true) }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The board gets the result wrapped in FlexValue, the view model's selected
                    // section and setSection, so the section choice lives in the view model.
                    TaiyiResultView(
                        FlexValue(result),
                        casting.section.collectAsState().value,
                        casting::setSection,
                    )
                    ChartInterpretButton(onAsk)
                } else {
                    Spacer(Modifier.height(18.dp))
                    // The time row is disabled while loading.
                    DateTimeSelectionRow(
                        "目标时间",
                        state.dateTimeDraft.takeIf {
                            // The stored draft is used when either its date or its time has text.
                            // Otherwise a draft is rebuilt from state.target, so a target set
                            // elsewhere still appears in the row.
                            it.date.isNotBlank() || it.time.isNotBlank()
                        }
                            ?: DateTimeDraft.from(state.target),
                        state.timezone,
                        enabled = !loading,
                        caption = solarTimeCaption(state.target, state.longitude, state.timezone),
                        tag = "taiyi",
                    ) {
                        // Each edit stores the draft and its completedValue together, keeping
                        // target in step with what the row shows.
                        update(state.copy(dateTimeDraft = it, target = it.completedValue))
                    }
                    FolioDivider(Modifier.padding(vertical = 18.dp))
                    // City changes are applied through state.withLocation rather than a plain
                    // copy.
                    CitySelectionRow(
                        "起局地点", state.city, !loading, "taiyi-location",
                    ) { update(state.withLocation(it)) }
                    FolioDivider(Modifier.padding(vertical = 18.dp))
                    // Read-only summary of the chosen method, context and ji style; they are
                    // changed only in the advanced panel below.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(MXTheme.inkBlack.copy(alpha = .035f))
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.AutoAwesome,
                             null,
                             Modifier.size(22.dp),
                             tint = MXTheme.cinnabar)
                        Column {
                            Text("$method · $context", color = MXTheme.inkBlack, style = MXFont.body(16))
                            Text("默认采用${ji}起局", color = MXTheme.textMuted, style = MXFont.body(12))
                        }
                    }
                    FolioDivider(Modifier.padding(vertical = 18.dp))
                    TaiyiAdvanced(state, loading, update)
                }
                // Shown under either mode and tagged flow-error so tests can find it.
                if (error != null) Text(
                    error,
                    Modifier
                        .padding(vertical = 12.dp)
                        .testTag("flow-error"),
                    color = MXTheme.cinnabar,
                    style = MXFont.body(13),
                )
                Spacer(Modifier.height(28.dp))
            }
            // The bottom bar appears only in form mode. enabled is passed as true, so only loading
            // can disable the button.
            if (editing || result == null) {
                HorizontalDivider(thickness = .6.dp, color = MXTheme.folioRule)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(MXTheme.paperCream.copy(alpha = .97f))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // onSubmit is the only submission path on this screen.
                    CastActionButton(DivinationModule.TAIYI, loading, true, onSubmit)
                }
            }
        }
    }
}

/**
 * A collapsible panel of the three option tables. open is kept with rememberSaveable, so the
 * panel's expanded state survives recreation, and the header stops toggling while loading.
 */
@Composable
private fun TaiyiAdvanced(state: CastFormState, loading: Boolean, update: (CastFormState) -> Unit) {
    // Starts collapsed.
    var open by rememberSaveable { mutableStateOf(false) }
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(enabled = !loading) { open = !open }
                .testTag("taiyi-advanced-settings"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(Icons.Default.Tune, null, Modifier.size(22.dp), tint = MXTheme.inkMedium)
            Text("高级设置", Modifier
                .weight(1f)
                .padding(start = 12.dp), style = MXFont.body(17))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MXTheme.inkBlack)
        }
        // Each row writes a copy with one field changed. The value it passes back is a code from
        // the matching table, so the label lookups in TaiyiFormScreen find it.
        if (open) {
            FolioOptionRow(
                "推演计式",
                state.jiStyle,
                taiyiJiStyles,
                "taiyi-ji-style",
                enabled = !loading,
            ) { update(state.copy(jiStyle = it)) }
            FolioOptionRow(
                "太乙方法",
                state.taiyiMethod,
                taiyiMethods,
                "taiyi-method",
                enabled = !loading,
            ) { update(state.copy(taiyiMethod = it)) }
            FolioOptionRow(
                "推演语境",
                state.contextType,
                taiyiContexts,
                "taiyi-context",
                enabled = !loading,
            ) { update(state.copy(contextType = it)) }
        }
    }
}

/**
 * A 0.6dp full-width rule in muted gold at 20% alpha, drawn as a filled Box.
 */
@Composable
private fun FolioDivider(modifier: Modifier = Modifier) {
    Box(modifier
            .fillMaxWidth()
            .height(.6.dp)
            .background(MXTheme.mutedGold.copy(alpha = .20f)))
}

/** The pinned cast button: the module's seal and title, a spinner while the chart is cast. */
@Composable
private fun CastActionButton(module: DivinationModule, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Clicks need enabled true and loading false. The colour dims to 45% only when enabled is
    // false, so while loading the button keeps full colour but ignores clicks.
    androidx.compose.material3.Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).testTag("cast-chart"),
        enabled = enabled && !loading,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(2.dp),
        color = MXTheme.inkJade.copy(alpha = if (enabled) 1f else 0.45f),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While loading, a spinner replaces the seal and the label changes to 正在推演.
            if (loading) {
                androidx.compose.material3.CircularProgressIndicator(Modifier.size(22.dp), color = MXTheme.paperWhite, strokeWidth = 2.dp)
            } else {
                // The seal shows the first character of module.title; an empty title gives an
                // empty seal.
                FolioSeal(module.title.take(1), 11)
            }
            // The idle label wraps the full module title, for example 起…局 around the title text.
            Text(
                if (loading) "正在推演" else "起${module.title}局",
                color = MXTheme.paperWhite,
                style = MXFont.heading(20).copy(letterSpacing = 2.6.sp),
            )
        }
    }
}
