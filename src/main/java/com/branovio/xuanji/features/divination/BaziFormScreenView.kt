/*
 * Renders the Bazi birth-chart screen, which switches between an input form and a result view.
 * Form edits never mutate state directly: each builds a copy of CastFormState and passes it to
 * update, while back, submit and ask go to the caller's callbacks. Editing mode, the selected
 * result section and the scroll offset live in CastViewModel and are read as Compose state, so
 * they outlast recomposition. The form is shown while editing is on or no result exists; otherwise
 * the result view with an edit button takes its place. BaziAdvanced keeps its own expand flag
 * locally and writes the target year through the same update path.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.core.design.ChartEditButton
import com.branovio.xuanji.core.design.ChartInterpretButton
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.board.BaziResultView

import java.time.LocalDate

import kotlinx.serialization.json.JsonObject

@Composable
fun BaziFormScreen(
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
    // Both values are StateFlows on the view model, so collectAsState recomposes the screen
    // whenever either one changes.
    val editing by casting.editing.collectAsState()
    val section by casting.section.collectAsState()
    // The scroll position starts from the offset the view model last saved, so coming back to this
    // screen restores where the user was.
    val scroll = rememberScrollState(casting.scrollOffset)
    // An empty stored draft falls back to one derived from the birth value
    val draft = state.dateTimeDraft.takeUnless { it.date.isBlank() && it.time.isBlank() }
        ?: DateTimeDraft.from(state.birth)
    // The effect is keyed on scroll and casting, so the collector restarts only if one of those
    // objects changes. Every scroll change is pushed to saveScroll, which is what supplies the
    // starting offset read above.
    LaunchedEffect(scroll, casting) {
        snapshotFlow { scroll.value }.collect { casting.saveScroll(it) }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(MXTheme.paperCream),
        contentAlignment = Alignment.TopStart,
    ) {
        // The hasResult flag repeats the condition below that picks result mode, so the background
        // paper and the content always agree.
        CastingFolioPaper(hasResult = !editing && result != null)
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp),
                ) { BackIcon() }
            }
            // weight(1f) gives the scroll area whatever space the top bar and the bottom action
            // leave, which keeps the submit action pinned below the scrolling content.
            Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 16.dp)) {
                // Result mode needs a result and editing off. Turning editing on from the button
                // below brings the form back without discarding result.
                if (!editing && result != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Example: birth "2000-01-02T08:30", gender "female" and a blank city
                        // render as "2000-01-02 08:30 · 女 · 地点未指定". Any gender other than "male"
                        // shows 女.
                        Text(
                            "${state.birth.replace('T', ' ')} · ${if (state.gender == "male") "男" else "女"} · ${state.city.ifBlank { "地点未指定" }}",
                            modifier = Modifier.weight(1f),
                            style = MXFont.body(13),
                            color = Color.Black,
                        )
                        // Keying remember on casting keeps the same lambda instance across
                        // recompositions.
                        ChartEditButton("修改资料", remember(casting) { { casting.setEditing(true) } })
                    }
                    Spacer(Modifier.height(16.dp))
                    // The raw JSON result is wrapped in FlexValue. The selected section is stored
                    // in the view model, so it survives switching to the form and back.
                    BaziResultView(payload = FlexValue(result), selected = section, onSelected = remember(casting) { casting::setSection })
                    ChartInterpretButton(onAsk)
                } else {
                    BaziFourPillarSlipsHero(draft)
                    Spacer(Modifier.height(10.dp))
                    Text("四柱资料", style = MXFont.heading(12).copy(letterSpacing = 2.4.sp), color = MXTheme.textSecondary)
                    Spacer(Modifier.height(14.dp))
                    // A pick writes the draft and birth, taken from its completedValue, in one
                    // copy so the two stay in step. The caption is computed from birth, longitude
                    // and timezone.
                    DateTimeSelectionRow(
                        label = "出生时间",
                        value = draft,
                        timezone = state.timezone,
                        enabled = !loading,
                        caption = solarTimeCaption(state.birth, state.longitude, state.timezone),
                        tag = "bazi",
                    ) { selected ->
                        update(state.copy(dateTimeDraft = selected, birth = selected.completedValue))
                    }
                    Spacer(Modifier.height(16.dp))
                    // 性别
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // There are two fixed options: the first value is stored in state.gender
                        // and the second is the visible label. The test tags become
                        // "bazi-gender-male" and "bazi-gender-female".
                        listOf("male" to "男", "female" to "女").forEach { (value, label) ->
                            Column(
                                modifier = Modifier
                                    .widthIn(min = 48.dp)
                                    .clickable(enabled = !loading) { update(state.copy(gender = value)) }
                                    .testTag("bazi-gender-$value"),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Box(
                                    modifier = Modifier.heightIn(min = 48.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    val selected = state.gender == value
                                    Text(
                                        text = label,
                                        style = MXFont.body(16).copy(
                                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                        ),
                                        color = if (selected) Color.Black else MXTheme.textMuted,
                                    )
                                }
                                // The underline is always laid out and is only made transparent
                                // when its option is not selected, so the row keeps the same
                                // height and does not shift as the selection changes.
                                HorizontalDivider(
                                    modifier = Modifier.width(44.dp),
                                    thickness = 1.5.dp,
                                    color = if (state.gender == value) MXTheme.inkMedium.copy(alpha = 0.45f) else Color.Transparent,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // A chosen location goes through state.withLocation, and the state it returns
                    // replaces the whole form state.
                    CitySelectionRow(
                        label = "出生地",
                        value = state.city,
                        enabled = !loading,
                        identifier = "bazi-location",
                        select = { update(state.withLocation(it)) },
                    )
                    // The longitude note appears only once a city is set.
                    if (state.city.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Text("经度 ${state.longitude}° · 按出生地点校正真太阳时", style = MXFont.body(11), color = MXTheme.inkBlack)
                    }
                    Spacer(Modifier.height(12.dp))
                    BaziAdvanced(state, loading, update)
                }
                // The error text shows in both modes, below whichever content is on screen.
                if (error != null) {
                    Text(
                        error,
                        style = MXFont.body(13),
                        color = MXTheme.cinnabar,
                        modifier = Modifier.padding(vertical = 12.dp).testTag("flow-error"),
                    )
                }
                Spacer(Modifier.height(28.dp))
            }
            // The submit action uses the inverse of the result-mode condition, so it appears
            // exactly when the form does.
            if (editing || result == null) {
                CastingFolioAction(
                    false,
                    loading,
                    onClick = onSubmit,
                )
            }
        }
    }
}

@Composable
private fun BaziAdvanced(state: CastFormState, loading: Boolean, update: (CastFormState) -> Unit) {
    // rememberSaveable keeps the panel's open state across configuration changes. The flag is not
    // part of CastFormState, so it is never submitted.
    var open by rememberSaveable { mutableStateOf(false) }
    Column {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("高级设置", style = MXFont.body(14), modifier = Modifier.weight(1f))
            Text(if (open) "收起" else "展开", style = MXFont.body(12), color = MXTheme.cinnabar)
        }
        if (open) {
            // A blank targetYear means the feature is off, and the switch is derived from that
            // value instead of a separate flag. Turning it on fills in the current year, and
            // turning it off clears it to an empty string.
            val yearEnabled = state.targetYear.isNotBlank()
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("指定流年", style = MXFont.body(14), modifier = Modifier.weight(1f))
                Switch(
                    checked = yearEnabled,
                    onCheckedChange = { update(state.copy(targetYear = if (it) LocalDate.now().year.toString() else "")) },
                    enabled = !loading,
                )
            }
            if (yearEnabled) {
                FolioYearRow(
                    label = "目标流年",
                    year = state.targetYear.toIntOrNull() ?: LocalDate.now().year,
                    enabled = !loading,
                    update = { update(state.copy(targetYear = it.toString())) },
                )
            }
        }
    }
}

/**
 * The back icon is drawn inside the top-bar IconButton, which handles the click through onBack.
 */
@Composable
private fun BackIcon() = `ComposableSingletons$BaziFormScreenKt`.backIcon()
