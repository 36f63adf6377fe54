/*
 * Compose screen for a liuyao cast that shows one of two layouts: an input form, or a read-only
 * summary with the result board once a result exists and editing is off. All data is held by the
 * caller. Form fields and manual line values arrive as parameters, and every edit goes back out
 * through update or updateManual. CastViewModel supplies the editing flag and the selected result
 * section, and it receives the scroll offset on each scroll change. The submit action appears only
 * in form mode. It needs a non-blank question, and six entered lines when the method is manual.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.core.design.ChartEditButton
import com.branovio.xuanji.core.design.ChartInterpretButton
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.divination.board.LiuyaoCast
import com.branovio.xuanji.features.divination.board.LiuyaoResultView

import kotlinx.serialization.json.JsonObject

/**
 * Each question category is paired with itself, so the value stored in the state is the same text
 * the user sees.
 */
private val liuyaoQuestionTypes = listOf("事业", "财运", "感情", "婚姻", "学业", "官司", "出行", "健康", "失物", "其他").map { it to it }
/**
 * Pairs of stored key and shown label; the keys "manual", "yarrow" and "time" are matched by
 * string elsewhere in this file, and any other key falls back to the coin texts.
 */
private val liuyaoMethods = listOf("coin" to "金钱卦", "yarrow" to "大衍筮法", "time" to "时间起卦", "manual" to "手动指定")
/**
 * Line values 6 to 9 with their labels; manual rows turn the number into a string for the option
 * key and parse it back when one is picked.
 */
private val liuyaoYaoOptions = listOf(6 to "老阴 6", 7 to "少阳 7", 8 to "少阴 8", 9 to "老阳 9")

/**
 * State is hoisted: the caller owns state, manual, result, loading and error, and this function
 * only sends changes through the callbacks or the casting view model.
 */
@Composable
fun LiuyaoFormScreen(
    state: CastFormState,
    manual: List<Int>,
    update: (CastFormState) -> Unit,
    updateManual: (List<Int>) -> Unit,
    result: JsonObject?,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    onAsk: () -> Unit,
    casting: CastViewModel
) {
    val editing by casting.editing.collectAsState()
    val section by casting.section.collectAsState()
    // casting.scrollOffset is only the starting position; after that, the effect below keeps the
    // view model up to date.
    val scroll = rememberScrollState(casting.scrollOffset)
    // snapshotFlow emits each new scroll value, which is saved at once; the effect restarts if the
    // scroll state or the view model instance changes.
    LaunchedEffect(scroll, casting) { snapshotFlow { scroll.value }.collect(casting::saveScroll) }
    Box(Modifier.fillMaxSize().background(MXTheme.paperCream), contentAlignment = Alignment.TopStart) {
        // The paper variant uses the same condition as the result branch below, so background and
        // content always switch together.
        CastingFolioPaper(!editing && result != null)
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
        ) {
    Box(Modifier.fillMaxWidth().height(56.dp), Alignment.Center) {
        IconButton(
            onBack,
            Modifier.align(Alignment.CenterStart).padding(start = 4.dp)
        ) { Icon(Icons.Default.ArrowBack, "返回", tint = MXTheme.inkBlack) }
    }
    Column(
        Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Result mode needs both a result and editing off; the condition at the bottom is its
        // exact negation, so the submit action shows only in form mode.
        if (!editing && result != null) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("问卦资料", color = MXTheme.textMuted, style = MXFont.heading(12))
                Spacer(Modifier.weight(1f))
                // Turning editing on brings the form back while the current result is kept, so the
                // user can change inputs and cast again.
                ChartEditButton("修改资料", { casting.setEditing(true) })
            }
            LiuyaoSummary("所问之事", state.question)
            // A blank target shows the placeholder instead; the 'T' separator of an ISO-style
            // date-time value is shown as a space.
            LiuyaoSummary("起卦时间", (state.target.ifBlank { "提交时取当前时间" }).replace('T', ' '))
            LiuyaoSummary("起卦地点", state.city.ifBlank { "地点未指定" })
            LiuyaoHairline(Modifier.padding(vertical = 16.dp))
            // The selected section comes from the view model and is written back to it, so the
            // chosen tab survives leaving and re-entering this screen.
            LiuyaoResultView(FlexValue(result), section, casting::setSection)
            ChartInterpretButton(onAsk)
            Spacer(Modifier.height(28.dp))
        } else {
            LiuyaoCoinLedgerHero()
            Spacer(Modifier.height(10.dp))
            Text("问卦资料", color = MXTheme.inkCharcoal, style = MXFont.heading(12).copy(letterSpacing = 2.2.sp))
            Spacer(Modifier.height(13.dp))
            Text(
                "所问之事",
                color = MXTheme.inkBlack,
                style = MXFont.body(15).copy(
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.8.sp
                )
            )
            BasicTextField(
                value = state.question,
                onValueChange = { update(state.copy(question = it)) },
                enabled = !loading,
                readOnly = false,
                textStyle = MXFont.body(16).copy(color = MXTheme.inkBlack),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 45.dp)
                    .testTag("liuyao-question"),
                decorationBox = { field ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        Alignment.CenterStart
                    ) {
                        // The hint is drawn under the text field only while the question is blank,
                        // and field() comes after it so typed text sits on top.
                        if (state.question.isBlank()) {
                            Text(
                                "一事一问，心诚则明",
                                color = MXTheme.textHint,
                                style = MXFont.body(16)
                            )
                        }
                        field()
                    }
                }
            )
            LiuyaoHairline()
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 53.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    FolioOptionRow(
                        "问事类目",
                        state.questionType,
                        liuyaoQuestionTypes,
                        "liuyao-question-type",
                        !loading,
                        { update(state.copy(questionType = it)) }
                    )
                }
                // Thin vertical divider that splits the row into two equal weighted halves.
                Box(
                    Modifier
                        .width(0.5.dp)
                        .height(34.dp)
                        .background(MXTheme.inkMedium.copy(alpha = 0.16f))
                )
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    FolioOptionRow(
                        "起卦方式",
                        state.castMethod,
                        liuyaoMethods,
                        "liuyao-cast-method",
                        !loading,
                        {
                            // Leaving the manual method clears the entered lines, so coming back
                            // starts from the first line and the six-line requirement counts from
                            // zero.
                            update(state.copy(castMethod = it))
                            if (it != "manual") updateManual(emptyList())
                        }
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // When the draft's date and time are both blank, the draft is rebuilt from target;
            // each change writes the draft and its completedValue together so the two stay in
            // step.
            DateTimeSelectionRow(
                label = "起卦时间",
                value = state.dateTimeDraft.takeUnless { it.date.isBlank() && it.time.isBlank() }
                    ?: DateTimeDraft.from(state.target),
                timezone = state.timezone,
                showTimezone = true,
                enabled = !loading,
                tag = "liuyao",
                onChange = {
                    update(state.copy(dateTimeDraft = it, target = it.completedValue))
                }
            )
            Spacer(Modifier.height(10.dp))
            CitySelectionRow(
                label = "起卦地点",
                value = state.city,
                enabled = !loading,
                identifier = "liuyao-location",
                select = { update(state.withLocation(it)) }
            )
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.AutoAwesome, null, Modifier.size(19.dp), tint = MXTheme.cinnabar)
                Column(Modifier.padding(start = 12.dp)) {
                    // The title and hint follow the method key; any key not listed gets the coin
                    // texts.
                    Text(
                        when (state.castMethod) {
                            "manual" -> "手动录入六爻"
                            "yarrow" -> "大衍筮法"
                            "time" -> "依所选时间起卦"
                            else -> "三钱六掷"
                        },
                        color = MXTheme.inkBlack,
                        style = MXFont.body(15)
                    )
                    Text(
                        when (state.castMethod) {
                            "manual" -> "请按初爻至上爻依次指定"
                            "yarrow" -> "按大衍筮法生成六爻"
                            "time" ->"未选时间时，使用提交时的当前时间"
                            else -> "依次成爻，实际卦象以排盘结果为准"
                        },
                        color = MXTheme.textMuted,
                        style = MXFont.body(11)
                    )
                }
            }
            if (state.castMethod == "manual") {
                Spacer(Modifier.height(5.dp))
                // Each line can be tossed with three coins here, or picked in its row below.
                if (!loading) com.branovio.xuanji.features.divination.board.LiuyaoManualCastPanel(manual, updateManual)
                LiuyaoManualRows(manual, loading, updateManual)
            }
            Spacer(Modifier.height(70.dp))
        }
        // Errors are shown under the content in both modes.
        error?.let {
            Text(
                it,
                Modifier.padding(vertical = 12.dp).testTag("flow-error"),
                MXTheme.cinnabar,
                style = MXFont.body(13)
            )
        }
    }
    // Example: with method "manual" and five lines entered, submit stays disabled; with "coin", a
    // non-blank question is enough.
    if (editing || result == null) {
                CastingFolioAction(
                    true,
                    loading,
                    state.question.isNotBlank() && (state.castMethod != "manual" || manual.size == 6),
                    state.castMethod,
                    onSubmit
                )
            }
        }
    }
}

/**
 * One option row per label in LiuyaoCast.yaoLabels, edited in order from the first line up.
 */
@Composable
private fun LiuyaoManualRows(manual: List<Int>, loading: Boolean, update: (List<Int>) -> Unit) {
    Column(Modifier.fillMaxWidth().testTag("liuyao-manual-rows")) {
        LiuyaoCast.yaoLabels.forEachIndexed { index, label ->
            FolioOptionRow(
                label,
                manual.getOrNull(index)?.toString().orEmpty(),
                liuyaoYaoOptions.map { it.first.toString() to it.second },
                "liuyao-manual-yao-$index",
                !loading && index <= manual.size
            ) {
                // The key parses to an Int because every option key is built from the numbers in
                // liuyaoYaoOptions.
                val v = it.toInt()
                // An existing index is replaced in a copy; otherwise, because of the enabled rule,
                // the index equals manual.size and the value is appended.
                val next = if (index < manual.size) manual.toMutableList().apply { this[index] = v } else manual + v
                update(next)
            }
        }
        // The reset button appears once any line is entered and clears all six at once.
        if (manual.isNotEmpty()) TextButton({ update(emptyList()) }, enabled = !loading) { Text("重新录入六爻") }
    }
}
/**
 * Summary line with a fixed 86dp label column, so values line up across rows.
 */
@Composable private fun LiuyaoSummary(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(86.dp), MXTheme.textMuted, style = MXFont.body(13))
        Text(value, Modifier.weight(1f), MXTheme.inkBlack, style = MXFont.body(14))
    }
}
/**
 * 0.6dp divider that takes the full width; the caller's modifier is applied first, so padding
 * passed in wraps the line.
 */
@Composable private fun LiuyaoHairline(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(0.6.dp).background(MXTheme.inkMedium.copy(alpha = 0.16f)))
}
