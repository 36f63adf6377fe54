/*
 * Renders the Qimen casting screen in one of two modes, chosen by casting.editing and by whether a
 * result exists. Form mode shows target time, place and method. Result mode shows a summary line,
 * the result board and an interpret button. Every form edit goes out through update as a copied
 * CastFormState, while the scroll position, the board section and the editing flag live in
 * CastViewModel. The cast button sits below the scrolling area and appears only in form mode.
 * QimenCastButton draws that button, and SubjectCompactSettings offers a collapsible picker for
 * subject scope and name.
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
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
import com.branovio.xuanji.features.divination.board.QimenResultView
import kotlinx.serialization.json.JsonObject

/**
 * Key and label pairs. The key is what gets stored in state.method and built into test tags, and
 * the label is only displayed. The first entry doubles as the display default for a blank method.
 */
private val qimenMethods = listOf(
    "chaibu" to "拆补法",
    "zhirun" to "置闰法"
)

/**
 * Result mode needs both a non-null result and editing off. Tapping 修改资料 sets editing, which
 * brings back the form while the old result is still held.
 */
@Composable
fun QimenFormScreen(
    state: CastFormState,
    update: (CastFormState) -> Unit,
    result: JsonObject?,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    onAsk: () -> Unit,
    casting: CastViewModel
) {
    val editing by casting.editing.collectAsState()
    // casting.scrollOffset is read only when this scroll state is first created, which restores
    // the last position. The effect below then pushes every later scroll value back through
    // saveScroll, and restarts if either scroll or casting is replaced.
    val scroll = rememberScrollState(casting.scrollOffset)
    LaunchedEffect(scroll, casting) { snapshotFlow { scroll.value }.collect { casting.saveScroll(it) } }
    // A blank method is treated as "chaibu" for display only. The first option then shows as
    // selected, but state.method itself is left blank until the user taps an option.
    val method = if (state.method.isBlank()) "chaibu" else state.method
    // A non-blank key that is not in qimenMethods gets this fallback label, and no option in the
    // picker is highlighted.
    val methodLabel = qimenMethods.firstOrNull { it.first == method }?.second ?: "排法不可用"

    Box(
        Modifier
            .fillMaxSize()
            .background(MXTheme.paperCream),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first, so it sits under the foreground column. Crop scaling covers the whole
        // screen whatever its aspect ratio, and the null description keeps the image out of
        // accessibility.
        InkImage(
            R.drawable.qimenreferencebackdrop,
            null,
            Modifier.fillMaxSize(),
            ContentScale.Crop,
            0.55f,
            inkColorFilter(0.05f, 1.04f)
        )
        // Only the foreground column is inset for the status bar, so the backdrop image still
        // fills the area behind it.
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The fixed 56 dp header centers the title. The back button is aligned to the start inside
        // the same Box, so it overlays the row rather than pushing the title aside.
        Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
            Text(
                "\u5947\u95e8\u9041\u7532",
                color = MXTheme.inkBlack,
                style = MXFont.title(22).copy(letterSpacing = 1.8.sp)
            )
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        }
        // weight(1f) gives the scrolling column only the height left after the header. This keeps
        // the cast button below it pinned to the bottom instead of scrolling away.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            Spacer(Modifier.height(28.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    "\u5947\u95e8\u9041\u7532",
                    color = MXTheme.inkBlack,
                    style = MXFont.display(29).copy(letterSpacing = 2.8.sp)
                )
                FolioSeal("\u5947", 11, true)
            }
            Text("时机、方位与行动策略", color = MXTheme.textSecondary, style = MXFont.body(15))
            Spacer(Modifier.height(28.dp))
            // Uses the same condition as the branch below, so 局盘资料 heads the summary and 起局资料
            // heads the form.
            Text(if (!editing && result != null) "局盘资料" else "起局资料", color = MXTheme.textSecondary, style = MXFont.heading(12).copy(letterSpacing = 2.4.sp))
            Spacer(Modifier.height(16.dp))
            if (!editing && result != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Built only from form state, not from result. A blank target reads 提交时取当前时间,
                    // a blank city reads 地点未指定, and the 'T' between date and time becomes a space.
                    // weight(1f) leaves room for the edit button at the end of the row.
                    Text(
                        "${state.target.ifBlank { "提交时取当前时间" }.replace('T',' ')} · ${state.city.ifBlank { "地点未指定" }} · $methodLabel",
                        Modifier.weight(1f),
                        color = MXTheme.textSecondary,
                        style = MXFont.body(13)
                    )
                    ChartEditButton("修改资料") { casting.setEditing(true) }
                }
                Spacer(Modifier.height(16.dp))
                // The section is collected inline and written back through setSection, so the
                // chosen board section is kept in the view model rather than in this composable.
                QimenResultView(FlexValue(result), casting.section.collectAsState().value, casting::setSection)
                ChartInterpretButton(onAsk)
            } else {
                // A stored draft is used while its date or time has text, so a half-typed entry
                // survives recomposition. With both parts blank, the draft is rebuilt from
                // state.target. Each change writes both the draft and its completedValue, so
                // target always follows the latest complete value.
                DateTimeSelectionRow(
                    "目标时间",
                    state.dateTimeDraft.takeUnless { it.date.isBlank() && it.time.isBlank() } ?: DateTimeDraft.from(state.target),
                    state.timezone,
                    true,
                    !loading,
                    tag = "qimen",
                ) { value -> update(state.copy(dateTimeDraft = value, target = value.completedValue)) }
                Spacer(Modifier.height(20.dp))
                // The picked city goes through withLocation, and the summary line later reads
                // state.city from the result.
                CitySelectionRow("起局地点", state.city, enabled = !loading, identifier = "qimen-location") {
                    update(state.withLocation(it))
                }
                Spacer(Modifier.height(22.dp))
                Text("时家起局法", color = MXTheme.textMuted, style = MXFont.body(14))
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Each option writes its key, not its label, to state.method, and taps are
                    // ignored while loading. The test tag is built from the key, for example
                    // qimen-method-zhirun.
                    qimenMethods.forEach { (value, label) ->
                        Column(
                            Modifier
                                .clickable(enabled = !loading) { update(state.copy(method = value)) }
                                .testTag("qimen-method-$value"),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                                Text(
                                    label,
                                    color = if (method == value) MXTheme.inkBlack else MXTheme.textMuted,
                                    style = MXFont.body(16).copy(
                                        fontWeight = if (method == value) FontWeight.SemiBold else FontWeight.Normal
                                    )
                                )
                            }
                            // The underline is always laid out and is only transparent when
                            // unselected. This keeps both options the same height, so the row does
                            // not shift on selection.
                            HorizontalDivider(
                                Modifier.width(54.dp),
                                thickness = 1.5.dp,
                                color = if (method == value) MXTheme.inkMedium.copy(alpha = 0.45f) else Color.Transparent
                            )
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Repeats methodLabel and picks the description by key. Only "chaibu", which
                // includes a blank method shown as chaibu, gets the first description.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(MXTheme.inkBlack.copy(alpha = 0.035f), RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Default.GridView, null, Modifier.size(22.dp), tint = MXTheme.cinnabar)
                    Column {
                        Text(methodLabel, color = MXTheme.inkBlack, style = MXFont.body(16))
                        Text(
                            if (method == "chaibu") "按节气三元定阴阳遁与局数" else "以超神接气、置闰定局",
                            color = MXTheme.textMuted,
                            style = MXFont.body(12)
                        )
                    }
                }
            }
            // Shown in both modes at the end of the scrolling content, so on a long form the user
            // may need to scroll to see it.
            error?.let {
                Text(
                    it,
                    Modifier.padding(vertical = 12.dp).testTag("flow-error"),
                    color = MXTheme.cinnabar,
                    style = MXFont.body(13)
                )
            }
            Spacer(Modifier.height(28.dp))
        }
        // The exact negation of the result-mode condition. Placed outside the scrolling column, it
        // keeps the button pinned below the content in form mode and absent next to a result.
        if (editing || result == null) {
            HorizontalDivider(thickness = 0.6.dp, color = MXTheme.folioRule)
            QimenCastButton(loading, onSubmit)
        }
        }
    }
}

/**
 * A collapsible subject picker. The 48 dp header row toggles it and shows the current scope's
 * label in cinnabar. Expanding reveals a scope picker and, for secondary_person only, a name
 * field.
 */
@Composable
private fun SubjectCompactSettings(state: CastFormState, loading: Boolean, update: (CastFormState) -> Unit) {
    // rememberSaveable keeps the expanded state across configuration changes and process
    // recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("档案命主", Modifier.weight(1f), color = MXTheme.textMuted, style = MXFont.body(13))
            // Both "unattributed" and any unrecognised scope read 未指定. A secondary person with a
            // blank name reads 关系人.
            Text(
                when (state.subjectScope) {
                    "primary_user" -> "本人"
                    "secondary_person" -> state.subjectName.ifBlank { "关系人" }
                    else -> "未指定"
                },
                color = MXTheme.cinnabar,
                style = MXFont.body(13)
            )
        }
        if (open) {
            // Picking a scope copies only subjectScope, and any name or id already entered stays
            // in state.
            FolioOptionRow(
                "命主归属",
                state.subjectScope,
                listOf(
                    "unattributed" to "未指定",
                    "primary_user" to "本人",
                    "secondary_person" to "关系人"
                ),
                "qimen-subject",
                !loading
            ) { update(state.copy(subjectScope = it)) }
            if (state.subjectScope == "secondary_person") {
                // Typing a name clears subjectId. ModuleFormView's subject() then falls back to
                // the trimmed name as the id.
                OutlinedTextField(
                    state.subjectName,
                    { update(state.copy(subjectId = "", subjectName = it)) },
                    Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("关系人姓名") },
                    singleLine = true
                )
            }
        }
    }
}

/**
 * A near-opaque paper band behind a bordered Surface tagged cast-chart. The Surface calls submit
 * when tapped and is disabled while loading.
 */
@Composable
private fun QimenCastButton(loading: Boolean, submit: () -> Unit) {
    Box(
        Modifier
            .background(MXTheme.paperCream.copy(alpha = 0.97f))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Surface(
            onClick = submit,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("cast-chart"),
            enabled = !loading,
            shape = RoundedCornerShape(3.dp),
            color = MXTheme.paperCream,
            border = BorderStroke(0.7.dp, MXTheme.inkMedium.copy(alpha = 0.48f))
        ) {
            Row(
                Modifier
                    .heightIn(min = 64.dp)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 48 dp cinnabar seal. The 2 dp inner border radius sits just inside the 3 dp
                // background corner.
                Box(
                    Modifier
                        .size(48.dp)
                        .background(MXTheme.cinnabar, RoundedCornerShape(3.dp))
                        .border(1.dp, MXTheme.paperCream, RoundedCornerShape(2.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "奇",
                        color = Color.White,
                        style = MXFont.heading(22)
                    )
                }
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 14.dp)
                ) {
                    // The title switches to 正在起局 while loading, together with the trailing spinner
                    // below.
                    Text(
                        if (loading) "正在起局" else "起奇门局",
                        style = MXFont.heading(19).copy(letterSpacing = 1.5.sp)
                    )
                    Text("九宫布门", color = MXTheme.mutedGold, style = MXFont.body(11))
                }
                // While loading, a spinner replaces the grid glyph, and the Surface's enabled flag
                // blocks repeat submits.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 1.dp)
                } else {
                    // This draws a 3×3 grid of 26×13 dp cells at offsets 0, 26 and 52 dp across
                    // and 0, 13 and 26 dp down. That spans 78×39 dp, which fits inside the 82×42
                    // dp box.
                    Box(Modifier.width(82.dp).height(42.dp)) {
                        repeat(3) { row ->
                            repeat(3) { column ->
                                Box(
                                    Modifier
                                        .offset((column * 26).dp, (row * 13).dp)
                                        .size(26.dp, 13.dp)
                                        .border(0.5.dp, MXTheme.mutedGold.copy(alpha = 0.45f))
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
