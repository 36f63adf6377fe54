/*
 * Builds two Compose screens for the account's own natal portrait. The first is a dialog that
 * confirms birth data, either by picking a server candidate group or by entering date, city,
 * timezone and gender, and then posts it. The second is a portrait section that renders
 * PortraitViewModel state. The dialog first loads candidates and then the stored draft, and after
 * each request it checks that the captured session still belongs to the owner. After a save, the
 * portrait view reads back the latest birth, passes it to recomputeNatal and refreshes the view
 * model.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.branovio.xuanji.core.storage.ArchiveEntity
import kotlin.math.roundToInt

import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.features.divination.City
import com.branovio.xuanji.features.divination.CitySelectionRow
import com.branovio.xuanji.features.divination.DateTimeSelectionRow

import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun NatalSetupDialog(owner: String, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // Candidate groups from the server. When this list is empty, the dialog opens in manual entry
    // mode.
    var groups by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // The selected group is matched against items of groups by JSON equality, which is how the
    // check mark in the candidate list is chosen.
    var selected by remember { mutableStateOf<JsonObject?>(null) }
    // The form fields are saveable and keyed on owner, so they survive recreation but start over
    // when the owner changes.
    var manual by rememberSaveable(owner) { mutableStateOf(false) }
    var birth by rememberSaveable(owner) { mutableStateOf("") }
    var place by rememberSaveable(owner) { mutableStateOf("") }
    var cityJson by rememberSaveable(owner) { mutableStateOf<String?>(null) }
    val city = remember(cityJson) { cityJson?.let { Json.decodeFromString(City.serializer(), it) } }
    // Set in the finally block after the first load, so a rerun of the effect after recreation
    // neither overwrites edited fields with the draft nor resets the manual flag.
    var draftLoaded by rememberSaveable(owner) { mutableStateOf(false) }
    var timezone by rememberSaveable(owner) { mutableStateOf("Asia/Shanghai") }
    var gender by rememberSaveable(owner) { mutableStateOf("") }
    // Loading is not saveable, so it is true again after recreation while the effect reloads.
    var loading by remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The session is kept only when the stored account matches owner; otherwise it is null and
    // nothing is fetched.
    val session = remember(owner) { AppGraph.tokenStore.session().takeIf { stored -> stored?.second == owner } }
    LaunchedEffect(owner) {
        try {
            // This early return still runs the finally block, which clears loading and marks the
            // draft as loaded.
            session ?: return@LaunchedEffect
            val response = AppGraph.branoVioApi.getData("/xuanjizi/natal/candidates", session.first)
            // A response that arrives after the account changed is dropped without touching state.
            if (!session.isCurrentSession()) return@LaunchedEffect
            groups = (response["candidate_groups"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            // Only on the first load, an empty candidate list switches the form to manual entry.
            if (!draftLoaded) manual = groups.isEmpty()
            // A failed draft lookup leaves the form empty instead of reporting an error.
            val draft = try {
                AppGraph.branoVioApi.getData("/xuanjizi/profile/birth", session.first)["profile"] as? JsonObject
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (unauthorized: ApiException.Unauthorized) {
                throw unauthorized
            } catch (ignored: Exception) {
                null
            }
            if (!session.isCurrentSession()) return@LaunchedEffect
            // Date and time are joined only when both are present. For example, "1990-05-01" and
            // "08:30" become "1990-05-01T08:30"; a missing part leaves birth empty.
            draft?.takeUnless { draftLoaded }?.let {
                birth = listOf(it.text("birth_date"), it.text("birth_time"))
                    .takeIf { parts -> parts.all { part -> part.isNotBlank() } }?.joinToString("T").orEmpty()
                place = it.text("birth_place")
                // A blank stored timezone falls back to the default zone.
                timezone = it.text("timezone").ifBlank { "Asia/Shanghai" }
                gender = it.text("gender")
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            // A failure is not shown if the session changed while the request ran.
            if (!session.isCurrentSession()) return@LaunchedEffect
            error.value = ApiException.friendly(failed)
            // After a failed load, manual entry is shown so the user can still type their birth
            // data.
            manual = true
        } finally {
            loading = false
            draftLoaded = true
        }
    }
    // Dismissal is ignored while a save is running, so the dialog stays open until the post
    // finishes.
    val dismiss = { if (!saving.value) onDismiss() }
    Dialog(onDismissRequest = dismiss) {
        Surface(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f), color = MXTheme.paperWhite) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("确认本人出生资料", style = MXFont.heading(22))
                Text(
                    "仅本人本命盘进入画像。确认后复用同一出生资料的命盘，并补齐紫微、八字、七政三盘。", style = MXFont.body(13)
                )
                if (loading || saving.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MXTheme.cinnabar) }
                if (!manual) {
                    groups.forEach { group ->
                        val profile = group["birth_profile"] as? JsonObject ?: JsonObject(emptyMap())
                        OutlinedButton(onClick = { selected = group }, enabled = !saving.value) {
                            Text((if (selected == group) "✓ " else "") + profile.text("birth_datetime").replace("T", " ") + "\n" + profile.text("birth_place"))
                        }
                    }
                    // Switching to manual entry clears the selection, so the save button builds
                    // its payload from the form fields.
                    TextButton(onClick = { manual = true; selected = null }, enabled = !saving.value) { Text("没有合适命盘？手动输入出生资料") }
                } else {
                    DateTimeSelectionRow(
                        "出生时间", birth, timezone, enabled = !saving.value, tag = "natal-profile"
                    ) { birth = it }
                    // Picking a city sets the place name and timezone, and keeps the city so its
                    // coordinates can be sent.
                    CitySelectionRow("出生城市", place, enabled = !saving.value, identifier = "natal-profile-location") {
                        cityJson = Json.encodeToString(City.serializer(), it)
                        place = it.name
                        timezone = it.timezone
                    }
                    Text("按出生地当地时间选择；时区随地点自动设置。", style = MXFont.caption(12))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        FilterChip(
                            selected = gender == "male",
                            onClick = { gender = "male" },
                            label = { Text("男") },
                            enabled = !saving.value
                        )
                        FilterChip(
                            selected = gender == "female",
                            onClick = { gender = "female" },
                            label = { Text("女") },
                            enabled = !saving.value
                        )
                    }
                    // The way back to the candidates is offered only when there are any.
                    if (groups.isNotEmpty()) TextButton(onClick = { manual = false }, enabled = !saving.value) { Text("返回命盘候选") }
                }
                // Both branches yield either a profile object or null. Null means the input is
                // incomplete, and the error text at the end of the handler is shown.
                Button(onClick = {
                    val saved = if (manual) {
                        val date =
                            runCatching { LocalDateTime.parse(birth.trim().replace(" ", "T")) }.getOrNull()
                        // An unknown zone id becomes null instead of throwing.
                        val zone = runCatching { ZoneId.of(timezone.trim()) }.getOrNull()
                        if (date == null || zone == null || place.isBlank() || gender.isBlank()) null else {
                            buildJsonObject {
                                put("birth_datetime", date.toString())
                                put("birth_place", place.trim())
                                put("timezone", zone.id)
                                put("gender", gender)
                                // Coordinates are sent only when a city was picked in this dialog;
                                // a place taken from the draft has no City.
                                city?.let {
                                    put("longitude", it.longitude)
                                    put("latitude", it.latitude)
                                }
                            }
                        }
                    } else selected?.let {
                        (it["birth_profile"] as? JsonObject)?.let { profile ->
                            JsonObject(
                                profile + ("confirmed_candidate_ids" to (it["artifact_ids"] ?: JsonArray(emptyList())))
                            )
                        }
                    }
                    saved?.let {
                        // Saving is set before launching, which disables every control and blocks
                        // dismissal until the request settles.
                        saving.value = true
                        error.value = null
                        scope.launch {
                            runCatching {
                                // The post uses the session captured when the dialog opened; it
                                // may be null.
                                AppGraph.branoVioApi.postData(
                                    "/xuanjizi/profile/birth", JsonObject(mapOf("confirmed_birth_profile" to it)),
                                    session?.first
                                )
                            }.onSuccess { onSaved() }.onFailure {
                                error.value = ApiException.friendly(it); saving.value = false
                            }
                        }
                    } ?: run { error.value = "请选择本人命盘，或补全有效的出生时间、城市、时区和性别。" }
                }, enabled = !loading && !saving.value) { Text("确认并记录") }
                TextButton(onClick = onDismiss, enabled = !saving.value) { Text("暂不记录") }
            }
        }
    }
}

/**
 * The archive's portrait section for the signed-in owner: birth data, the three natal charts,
 * five elements, MBTI and the psychology dimensions, with the evidence sheet, the questionnaire
 * and the natal setup dialog. recomputeNatal makes the three natal charts again after the birth data
 * changed.
 */
@Composable
fun NatalProfileView(
    accountOwner: String,
    onAsk: (ArchiveEntity) -> Unit,
    onSignIn: () -> Unit,
    recomputeNatal: suspend (JsonObject) -> JsonObject?,
) {
    // The view model key includes the owner, so each account gets its own PortraitViewModel.
    val portrait: PortraitViewModel = viewModel(key = "portrait:$accountOwner")
    val state by portrait.state.collectAsStateWithLifecycle()
    var setup by rememberSaveable(accountOwner) { mutableStateOf(false) }
    var questionnaire by rememberSaveable(accountOwner) { mutableStateOf(false) }
    var overall by rememberSaveable(accountOwner) { mutableStateOf(false) }
    // The selected dimension is not saveable, so the evidence sheet closes after recreation.
    var evidence by remember(accountOwner) { mutableStateOf<PortraitDimension?>(null) }
    // This flag stops a second recompute from starting while one is running, and shows the
    // progress bar.
    var recomputing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The view model is bound again whenever the owner changes.
    LaunchedEffect(accountOwner) { portrait.bind(accountOwner) }
    val recompute = {
        if (!recomputing) {
            recomputing = true
            scope.launch {
                try {
                    // The birth just confirmed is read back, so the three charts follow the stored profile.
                    val session = AppGraph.tokenStore.session()?.takeIf { it.second == accountOwner }
                    // A failed read is treated as having no birth data, so nothing is recomputed.
                    val birth = session?.let { runCatching { PortraitRepository(AppGraph.branoVioApi).latestBirth(it.first) }.getOrNull() }
                    if (birth != null && birth.isNotEmpty()) {
                        // When birth_datetime is blank, it is rebuilt from the separate date and
                        // time fields, for example "1990-05-01T08:30".
                        val time = birth.text("birth_datetime").ifBlank { "${birth.text("birth_date")}T${birth.text("birth_time")}" }
                        // The payload has kind birth_info, and its values are the stored birth
                        // with birth_datetime replaced by the time computed above.
                        recomputeNatal(buildJsonObject { put("kind", "birth_info"); put("values", JsonObject(birth + ("birth_datetime" to JsonPrimitive(time)))) })
                    }
                } finally {
                    recomputing = false
                    portrait.refresh()
                }
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(top = 18.dp).testTag("portrait-view"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the signed-in owner has a portrait; an expired session asks for sign-in again.
        if (!accountOwner.startsWith("user:") || state.authenticationExpired) {
            PortraitBody("登录后查看本人画像：本命三盘、心理维度与问卷结果。")
            PortraitAction("登录", primary = true, onClick = onSignIn)
            return@Column
        }
        if (state.loading || recomputing) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(14)) }
        // Identical notice texts are shown only once.
        state.data.notices.values.distinct().forEach { PortraitBody(it, secondary = true) }
        val birth = state.data.birth
        Text("本人出生资料", style = MXFont.heading(18))
        if (birth.isEmpty()) {
            PortraitBody("尚未确认本人出生资料。确认后补齐紫微、八字、七政三盘。", secondary = true)
        } else {
            // When birth_datetime is blank, the date and time that are present are joined with a
            // space.
            val time = birth.text("birth_datetime").ifBlank { listOf(birth.text("birth_date"), birth.text("birth_time")).filter { it.isNotBlank() }.joinToString(" ") }
            PortraitBody(listOf(time.replace("T", " "), birth.text("birth_place")).filter { it.isNotBlank() }.joinToString(" · "))
        }
        PortraitAction(if (birth.isEmpty()) "确认本人出生资料" else "修改出生资料", primary = birth.isEmpty(), enabled = !state.loading, modifier = Modifier.testTag("portrait-natal-setup")) { setup = true }
        Text("本命三盘", style = MXFont.heading(18))
        val names = mapOf("bazi" to "八字", "ziwei" to "紫微", "qizheng" to "七政")
        // Charts are listed in PortraitModel.order, and a system with no chart gets a placeholder
        // line.
        PortraitModel.order.forEach { system ->
            val chart = state.data.charts[system]
            if (chart == null) {
                PortraitBody("${names[system]}：暂无本命盘", secondary = true)
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${names[system]} · ${chart.record.title}", style = MXFont.body(15), modifier = Modifier.weight(1f))
                    // The chart's archive record is handed to onAsk.
                    TextButton(onClick = { onAsk(chart.record) }, modifier = Modifier.testTag("portrait-ask-$system")) { Text("发送给玄机子") }
                }
            }
        }
        // Completing the charts is offered only when birth data exists and at least one of the
        // systems has no chart.
        if (birth.isNotEmpty() && PortraitModel.order.any { state.data.charts[it] == null }) {
            PortraitAction("补齐三盘", enabled = !state.loading && !recomputing, modifier = Modifier.testTag("portrait-recompute")) { recompute() }
        }
        state.data.charts["bazi"]?.let { chart ->
            PortraitModel.elementShares(chart.result).takeIf { it.isNotEmpty() }?.let { shares ->
                PortraitBody("五行：" + shares.joinToString(" · ") { (element, share) -> "$element ${(share * 100).roundToInt()}%" })
            }
        }
        // Only the type of the pair returned by mbti is shown.
        PortraitModel.mbti(state.data.assessments)?.let { (type, _) -> PortraitBody("荣格类型倾向：$type") }
        Text("心理画像", style = MXFont.heading(18))
        // Groups are kept only when they have at least one dimension.
        val groups = PortraitModel.groups.filterKeys { state.data.dimensions[it].orEmpty().isNotEmpty() }
        if (groups.isEmpty()) PortraitBody("暂无心理维度。完成问卷或与玄机子对话后会逐步形成。", secondary = true)
        groups.forEach { (group, label) ->
            Text(label, style = MXFont.heading(16))
            state.data.dimensions[group].orEmpty().forEach { dimension ->
                Text(
                    dimension.label + " · " + (dimension.value?.let { "${it.roundToInt()}" } ?: "依据不足"),
                    style = MXFont.body(14),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp).clickable { evidence = dimension }.testTag("portrait-dimension-$group.${dimension.key}"),
                )
            }
        }
        // The timestamp is shown with "T" replaced and cut to 16 characters, which keeps it to
        // minute precision.
        if (state.data.generatedAt.isNotBlank()) PortraitBody("画像更新于 " + state.data.generatedAt.replace("T", " ").take(16), secondary = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PortraitAction("画像依据", modifier = Modifier.testTag("portrait-evidence")) { overall = true }
            PortraitAction("自我报告问卷", modifier = Modifier.testTag("portrait-questionnaire")) { questionnaire = true }
            PortraitAction("刷新", enabled = !state.loading) { portrait.refresh() }
        }
    }
    // The sheet opens either for one tapped dimension or for the overall evidence. Closing it
    // clears both.
    if (evidence != null || overall) {
        PortraitEvidenceSheet(accountOwner, evidence, state.data, close = { evidence = null; overall = false }, refresh = portrait::refresh)
    }
    // The questionnaire is always composed, with its visibility passed in. Completing it closes
    // the questionnaire and refreshes the portrait.
    PortraitQuestionnaire(accountOwner, questionnaire, close = { questionnaire = false }, complete = { questionnaire = false; portrait.refresh() })
    // After a save, the dialog closes and the charts are recomputed from the birth data just
    // stored.
    if (setup) NatalSetupDialog(accountOwner, onDismiss = { setup = false }, onSaved = { setup = false; recompute() })
}

/**
 * A null pair is never current. Otherwise the pair must equal the token store's present session,
 * so signing out or switching accounts makes it false.
 */
internal fun Pair<String, String>?.isCurrentSession(): Boolean = this != null && AppGraph.tokenStore.session() == this
