/*
 * Runs a self-report questionnaire in a sheet for one owner. It loads a catalog of instruments
 * from a bundled JSON asset, lets the user pick one, shows its items one at a time, and posts the
 * collected answers to the server. The chosen instrument, answers, position and shuffle seed live
 * in saveable state keyed by owner, so a draft survives recreation and starts over when owner
 * changes. Answers are held as a JSON string, and the parsed responses object is rebuilt from it
 * whenever it changes. Submission needs a stored session whose second part equals owner, and the
 * reply is applied only if that session is still current.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text

import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PortraitQuestionnaire(
    owner: String,
    visible: Boolean,
    close: () -> Unit,
    complete: () -> Unit
) {
    val context = LocalContext.current
    // The catalog and its error flag use plain remember, so they are read again after recreation,
    // while the draft fields below are saveable.
    var instruments by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var catalogError by remember { mutableStateOf(false) }
    var instrumentId by rememberSaveable(owner) { mutableStateOf<String?>(null) }
    // Answers are stored as serialized text so they fit in saveable state; the literal "{}" means
    // no answers yet.
    var responsesJson by rememberSaveable(owner) { mutableStateOf("{}") }
    var position by rememberSaveable(owner) { mutableIntStateOf(0) }
    // The seed fixes the item order, and saving it keeps the same order after recreation; starting
    // an instrument replaces it with a random value.
    var seed by rememberSaveable(owner) { mutableIntStateOf(1) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The Unit key means the asset is read once while this composable stays in composition, on the
    // IO dispatcher.
    LaunchedEffect(Unit) {
        try {
            instruments = withContext(Dispatchers.IO) {
                context.assets.open("portrait_questionnaires.json").bufferedReader().use { reader ->
                    AppGraph.json.parseToJsonElement(reader.readText()).jsonObject.objects("instruments")
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrowing cancellation stops it from being shown as a broken catalog when the
            // composable leaves.
            throw cancelled
        } catch (exception: Exception) {
            catalogError = true
        }
    }
    // This is null when nothing is chosen or when a restored id is not in the catalog yet, for
    // example before the asset has loaded.
    val instrument = instruments.firstOrNull { it.text("id") == instrumentId }
    val items = remember(instrumentId, instruments, seed) {
        val baseItems = instrument?.objects("items").orEmpty()
        // Only this instrument is reordered; every other instrument keeps its catalog order.
        if (instrumentId == "jungian_pairwise_32") {
            val shuffledPairs = baseItems
                .filter { it.text("responseKind") == "function_pair" }
                .shuffled(Random(seed))
            // Anchors use a second seed derived from the same seed, so both orders can be repeated
            // but do not move in lockstep.
            val anchors = baseItems
                .filter { it.text("responseKind") == "type_anchor" }
                .shuffled(Random(seed xor 0x1f))
            // Spread the anchor items evenly between the shuffled pairs.
            buildList {
                var anchorIndex = 0
                shuffledPairs.forEachIndexed { pairIndex, pair ->
                    add(pair)
                    // The limit grows in proportion to the pairs placed so far. With 6 pairs and 2
                    // anchors, integer division gives limits 0, 0, 1, 1, 1, 2, so the anchors land
                    // after the third and sixth pairs. The last limit always equals anchors.size,
                    // so every anchor is placed when there is at least one pair; with no pairs, no
                    // anchors are added.
                    val anchorLimit = (pairIndex + 1) * anchors.size / shuffledPairs.size
                    while (anchorIndex < anchorLimit) {
                        add(anchors[anchorIndex])
                        anchorIndex += 1
                    }
                }
            }
        } else baseItems
    }
    // Parsing is redone only when the stored string changes.
    val responses = remember(responsesJson) { AppGraph.json.parseToJsonElement(responsesJson).jsonObject }
    // This return comes after the state and the catalog load, so the catalog is read and drafts
    // are kept while the sheet is hidden.
    if (!visible) return
    // The lambda reads busy when it runs, so closing is ignored while a submission is in flight.
    val dismiss = remember(close) { { if (!busy) close() } }
    PortraitSheet("自我报告问卷", onClose = dismiss, closeEnabled = !busy) {
        // These status lines are shown above the picker, which renders nothing while the list is
        // empty.
        if (catalogError) PortraitBody("本机问卷目录未能读取，请重新打开应用。")
        else if (instruments.isEmpty()) PortraitBody("正在读取问卷…")
        if (instrument == null) {
            PortraitBody("请选择问卷。题目、版本和计分规则与 Web 同源，结果仅描述你自己的自我报告。")
            instruments.forEach { item ->
                Text(item.text("title"), style = MXFont.heading(20))
                PortraitBody(item.text("subtitle"), secondary = true)
                PortraitAction(
                    "开始${item.text("title")}",
                    Icons.Outlined.Assignment,
                    onClick = remember(instrumentId, item, responsesJson, position, seed) {
                        {
                            // Starting an instrument drops any earlier draft, goes back to the
                            // first item and picks a new seed, so the items are reshuffled.
                            instrumentId = item.text("id")
                            responsesJson = "{}"
                            position = 0
                            seed = Random.nextInt()
                            error = null
                        }
                    }
                )
            }
        } else {
            Text(instrument.text("title"), style = MXFont.heading(22))
            PortraitBody(instrument.text("instructions"))
            // With no item at this position, for example an instrument with no items, the rest of
            // the sheet is skipped.
            val item = items.getOrNull(position) ?: return@PortraitSheet
            PortraitBody("第 ${position + 1} / ${items.size} 题 · 已答 ${responses.size} 题", secondary = true)
            // Progress counts answered items, not the current position. The division is safe
            // because an item exists here, so items is not empty.
            val progress = remember(responses, items) { responses.size.toFloat() / items.size }
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = MXTheme.inkJade
            )
            Text(item.text("text"), style = MXFont.heading(20), modifier = Modifier.testTag("portrait-question-text"))
            // Pairwise items carry a pair object whose left and right texts are shown above the
            // options.
            if (item.obj("pair").isNotEmpty()) {
                PortraitBody("左侧：${item.obj("pair").text("leftText")}")
                PortraitBody("右侧：${item.obj("pair").text("rightText")}")
            }
            // Items without their own options get a numeric scale from 1 to scaleMax, 5 by
            // default. With 5, the labels are 完全不符合 for 1, 完全符合 for 5 and 不确定 for the midpoint
            // (5+1)/2 = 3, and 2 and 4 show as numbers. For an even maximum such as 4, the
            // midpoint is 2. When scaleMax is 1, the first branch wins.
            val options = item.objects("options").ifEmpty {
                val scaleMax = instrument.number("scaleMax")?.toInt() ?: 5
                (1..scaleMax).map { value ->
                    buildJsonObject {
                        put("value", value)
                        put(
                            "label",
                            when (value) {
                                1 -> "完全不符合"
                                scaleMax -> "完全符合"
                                (scaleMax + 1) / 2 -> "不确定"
                                else -> value.toString()
                            }
                        )
                    }
                }
            }
            // An option is marked as chosen when the stored JSON value for this item's id equals
            // the option's value.
            options.forEach { option ->
                PortraitAction(
                    option.text("label"),
                    if (responses[item.text("id")] == option["value"]) {
                        Icons.Outlined.CheckCircle
                    } else {
                        Icons.Outlined.RadioButtonUnchecked
                    },
                    selected = responses[item.text("id")] == option["value"],
                    enabled = !busy,
                    modifier = Modifier.testTag("portrait-answer-${option.text("value")}"),
                    onClick = remember(responsesJson, responses, item, option) {
                        {
                            // Adding the pair to the map replaces any earlier answer for this
                            // item, and the result is written back as text, which updates
                            // responses.
                            responsesJson = JsonObject(
                                responses + (item.text("id") to option.getValue("value"))
                            ).toString()
                        }
                    }
                )
            }
            error?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(16)) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Going back does not require an answer, so earlier items can be revisited freely.
                PortraitAction(
                    "上一题",
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    enabled = position > 0 && !busy,
                    onClick = remember(position) { { position -= 1 } }
                )
                // Next is offered until the last index and needs the current item answered; on the
                // last item it turns into submit.
                if (position < items.lastIndex) {
                    PortraitAction(
                        "下一题",
                        enabled = responses[item.text("id")] != null && !busy,
                        onClick = remember(position) { { position += 1 } }
                    )
                } else {
                    // Submit is enabled only when every item has an answer, not only the current
                    // one.
                    PortraitAction(
                        if (busy) "正在提交…" else "提交问卷",
                        Icons.Outlined.Check,
                        selected = true,
                        enabled = !busy && items.all { responses[it.text("id")] != null },
                        onClick = remember(owner, scope, instrument, responses, instrumentId, responsesJson, position, complete) {
                            {
                                // The session's second part is compared with owner and its first
                                // part is sent as the token, so answers are not posted under
                                // another signed-in account.
                                val session = AppGraph.tokenStore.session()
                                    ?.takeIf { it.second == owner }
                                if (session == null) {
                                    error = "请先登录当前账号，作答内容仍保留。"
                                } else {
                                    // Setting busy disables the answer buttons, navigation and
                                    // closing until the request ends.
                                    busy = true
                                    error = null
                                    scope.launch {
                                        try {
                                            val saved = AppGraph.branoVioApi.postData(
                                                "/xuanjizi/memory/profile-assessments",
                                                buildJsonObject {
                                                    put("instrument_id", instrument.text("id"))
                                                    put("instrument_version", instrument.text("version"))
                                                    put("title", instrument.text("title"))
                                                    put("summary", "${instrument.text("title")}标准化自我报告结果")
                                                    put("raw_responses", JsonObject(responses))
                                                    put("subject_scope", "primary_user")
                                                },
                                                token = session.first
                                            )
                                            // If the session changed during the request, the reply
                                            // is ignored and the draft is left as it was.
                                            if (AppGraph.tokenStore.session() == session) {
                                                val assessment = saved.obj("assessment")
                                                // A reply without an assessment id is treated as a
                                                // decoding failure and handled by the catch below.
                                                if (assessment.text("id").isBlank()) {
                                                    throw ApiException.Decoding
                                                }
                                                // The draft is cleared before complete is called, so
                                                // reopening the sheet shows the instrument list.
                                                instrumentId = null
                                                responsesJson = "{}"
                                                position = 0
                                                complete()
                                            }
                                        } catch (cancellation: CancellationException) {
                                            throw cancellation
                                        } catch (exception: Exception) {
                                            // Errors are shown only if the session is unchanged,
                                            // so a failure under an earlier login is not shown.
                                            if (AppGraph.tokenStore.session() == session) {
                                                error = ApiException.friendly(exception)
                                            }
                                        } finally {
                                            // Busy is cleared on success, failure and cancellation
                                            // alike, so the controls are enabled again.
                                            busy = false
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
            }
            PortraitBody("关闭后保留本次草稿。提交成功后，同类旧结果由服务端归档。", secondary = true)
            // Each instrument's evidence citation and note are shown under the questions.
            PortraitBody(
                "${instrument.obj("evidence").text("citation")}\n${instrument.obj("evidence").text("note")}",
                secondary = true
            )
            // Only the selection is cleared; the answers stay until another instrument is started,
            // which resets them.
            PortraitAction(
                "选择其他问卷",
                Icons.Outlined.Assignment,
                enabled = !busy,
                onClick = { instrumentId = null }
            )
        }
    }
}
