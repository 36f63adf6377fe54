/*
 * Turns a server clarification request (a JSON object with request_id and a fields array) into
 * Compose controls, and builds the reply once the user confirms. ClarificationForm keeps every
 * answer as a flat string map, serialized to one saveable JSON string. It passes that map to
 * clarificationReply, which checks each field and returns the reply JSON plus a readable summary.
 * Any broken rule is thrown as an exception whose message the form shows. NatalInteractionForm is
 * a separate flow: the user picks a stored birth-profile group or enters birth data by hand, the
 * result goes through the repository, and only a "continue" answer calls resume.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.features.divination.City
import com.branovio.xuanji.features.divination.CitySelectionRow
import com.branovio.xuanji.features.divination.DateTimeSelectionRow
import com.branovio.xuanji.features.divination.normalizedTime

import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Walks the fields in request order, checks each answer and builds {request_id, values}; the
 * second item of the pair is the per-field summaries joined with " · ". Every rule break is thrown
 * through require, error or IllegalArgumentException with a message for the user, so callers must
 * catch it. Besides field keys it reads the helper keys time_mode, time_expression and
 * _location_timezone directly.
 */
fun clarificationReply(
    request: JsonObject,
    values: Map<String, String>,
): Pair<JsonObject, String> {
    require(text(request, "request_id").isNotBlank()) { "补充请求已失效，请重新提问" }
    // A missing or non-array fields entry throws; an empty array passes and yields a values object
    // holding at most the timezone, plus the fallback summary.
    val fields = request["fields"] as? JsonArray ?: error("补充请求不完整")
    val summaries = mutableListOf<String>()
    val payload = buildJsonObject {
        // The picked city's timezone is only forwarded when it is a valid zone id.
        values["_location_timezone"]?.takeIf {
            runCatching { ZoneId.of(it) }.isSuccess
        }?.let { put("timezone", it) }
        fields.forEach { element ->
            val field = element.jsonObject
            val key = text(field, "key")
            val control = text(field, "control")
            // An unknown control fails the whole reply, not just that field, although the form
            // itself renders such fields as a plain hint.
            if (control !in setOf("choice", "time_expression", "city", "text")) {
                throw IllegalArgumentException("暂不支持此补充项，请在对话中回复")
            }
            // An absent key becomes an empty string, so the required check treats missing and
            // blank alike.
            val value = values[key].orEmpty().trim()
            // Time fields ignore their own key and the required flag: the answer lives in
            // time_mode and time_expression. Mode must be "now", or "explicit" with a nonblank
            // expression.
            if (control == "time_expression") {
                val mode = values["time_mode"].orEmpty()
                require(
                    when (mode) {
                        "now" -> true
                        "explicit" -> values["time_expression"].isNullOrBlank().not()
                        else -> false
                    },
                ) { "请选择时间并补充具体日期" }
                put("time_mode", mode)
                // Only explicit mode sends time_expression. target_datetime is added only after a
                // city pick has set _location_timezone, and normalizedTime derives it against that
                // zone.
                if (mode == "explicit")
                    values.getValue("time_expression").trim().let { expression ->
                        put("time_expression", expression)
                        values["_location_timezone"]?.let { put("target_datetime", normalizedTime(expression, it)) }
                        summaries += expression
                    }
                else summaries += "就用现在"
                // Acts like continue, so the required, yao and option checks below never run for
                // time fields.
                return@forEach
            }
            // A field is optional only when its required text is exactly "false"; any other value,
            // including an absent one, makes it required.
            require(text(field, "required") == "false" || value.isNotBlank()) {
                "请补充${text(field, "label")}"
            }
            // Blank optional fields are left out of both the payload and the summary.
            if (value.isBlank()) return@forEach
            if (key == "manual_yaos") {
                // Splits on runs of whitespace, ASCII or full-width commas, the enumeration comma
                // or slash; e.g. "7 8，9/6 7 7" gives 7, 8, 9, 6, 7, 7. A trailing comma leaves an
                // empty seventh part, which fails the count.
                val yaos = value.split(Regex("[\\s,，、/]+"))
                // toIntOrNull returns null for non-numbers, and null is not in 6..9, so any
                // non-numeric part fails too.
                require(yaos.size == 6 && yaos.all { it.toIntOrNull() in 6..9 }) {
                    "请填写六个有效爻值，范围为 6、7、8、9"
                }
                // Yao values go out as a JSON array of ints; every other field is put as the
                // trimmed string.
                put(key, buildJsonArray { yaos.forEach { add(JsonPrimitive(it.toInt())) } })
            } else put(key, value)
            // Non-object options are dropped. For choice fields the value must equal some option's
            // value; for other controls the options serve only as a label lookup.
            val options = (field["options"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
            require(control != "choice" || options.any { text(it, "value") == value }) { "请选择有效选项" }
            // The summary uses the matching option's label, else the raw value; e.g. value "a"
            // with option {value "a", label "A"} adds "A".
            summaries += options.firstOrNull { text(it, "value") == value }
                ?.let { text(it, "label") } ?: value
        }
    }
    val reply = buildJsonObject {
        put("request_id", text(request, "request_id"))
        put("values", payload)
    }
    // Two summaries "X" and "Y" give "X · Y"; with no summaries the fallback text is used.
    return reply to summaries.joinToString(" · ").ifBlank { "已补充所需信息" }
}

/**
 * All answers live in encoded, a JSON object of string values kept by rememberSaveable and keyed
 * by request_id, so a new request starts from "{}" and answers survive recreation. values is
 * re-parsed whenever encoded changes, and every edit rewrites encoded as a whole.
 */
@Composable
fun ClarificationForm(
    request: JsonObject,
    enabled: Boolean,
    submit: (JsonObject, String) -> Unit,
) {
    var encoded by rememberSaveable(text(request, "request_id")) { mutableStateOf("{}") }
    val values = remember(encoded) {
        // jsonPrimitive throws on non-primitive values; this holds only because update and the
        // city select write nothing but primitives.
        Json.parseToJsonElement(encoded).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }
    // Plain remember, so the message is lost on recreation; every edit clears it.
    var error by remember { mutableStateOf<String?>(null) }
    val fields = (request["fields"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    fun update(key: String, value: String) {
        // The map + replaces one key and keeps all others, including time_mode and
        // _location_timezone.
        encoded = JsonObject(values.mapValues { JsonPrimitive(it.value) } + (key to JsonPrimitive(value))).toString()
        error = null
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text(request, "title").ifBlank { "补充推演信息" }, style = MXFont.heading(18))
        fields.forEach { field ->
            val key = text(field, "key")
            Text(text(field, "label"), style = MXFont.body(14))
            // The city branch writes two keys at once: the field key gets the city's
            // administrative path, or its name when that is blank, and _location_timezone gets its
            // timezone, which clarificationReply forwards.
            when (text(field, "control")) {
                "choice" -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    (field["options"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().forEach { option ->
                        FilterChip(
                            selected = values[key] == text(option, "value"),
                            onClick = { update(key, text(option, "value")) },
                            label = { Text(text(option, "label")) },
                            enabled = enabled,
                        )
                    }
                }
                "time_expression" -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(
                            values["time_mode"] == "now",
                            { update("time_mode", "now") },
                            { Text("就用现在") },
                            enabled = enabled,
                        )
                        FilterChip(
                            values["time_mode"] == "explicit",
                            { update("time_mode", "explicit") },
                            { Text("指明日期时间") },
                            enabled = enabled,
                        )
                    }
                    // The date row appears only in explicit mode, with "UTC" passed when no city
                    // has set _location_timezone. Switching back to now keeps time_expression, but
                    // clarificationReply then ignores it.
                    if (values["time_mode"] == "explicit")
                        DateTimeSelectionRow(
                            "日期与时间",
                            values["time_expression"].orEmpty(),
                            values["_location_timezone"] ?: "UTC",
                            false,
                            enabled,
                            "clarification-time",
                            onChange = { update("time_expression", it) },
                        )
                }
                "city" -> CitySelectionRow(
                    text(field, "label"),
                    values[key].orEmpty(),
                    enabled,
                    select = { city ->
                        encoded = JsonObject(
                            (values + mapOf(key to city.administrativePath.ifBlank { city.name }, "_location_timezone" to city.timezone))
                                .mapValues { JsonPrimitive(it.value) }
                        ).toString()
                        error = null
                    },
                )
                "text" -> OutlinedTextField(
                    values[key].orEmpty(),
                    { update(key, it) },
                    Modifier.fillMaxWidth(),
                    enabled = enabled,
                )
                else -> Text("请在对话输入框补充所需信息。", style = MXFont.body(14))
            }
        }
        error?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(14)) }
        // onFailure catches every exception from clarificationReply, both require's
        // IllegalArgumentException and error's IllegalStateException. A null message falls back to
        // a generic hint.
        Button(
            onClick = {
                runCatching { clarificationReply(request, values) }
                    .onSuccess { (data, summary) -> submit(data, summary) }
                    .onFailure { error = it.message ?: "请检查补充的信息" }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MXTheme.inkBlack),
        ) { Text("确认并继续") }
    }
}

/**
 * Lets the user confirm birth data either by picking one of the request's candidate_groups or by
 * entering date, city and gender by hand; with no candidates it opens in manual mode. Inputs are
 * saved per request_id, and cityData also per owner. On confirm it builds values and calls
 * resolveDivinationRequest with kind birth_info and the session's first item.
 */
@Composable
fun NatalInteractionForm(
    request: JsonObject,
    owner: String,
    enabled: Boolean,
    resume: (String, String) -> Unit,
) {
    val candidates = (request["candidate_groups"] as? JsonArray).orEmpty()
        .filterIsInstance<JsonObject>()
    val prefill = request["prefill"] as? JsonObject
    val requestId = text(request, "request_id")
    var manual by rememberSaveable(requestId) { mutableStateOf(candidates.isEmpty()) }
    var selectedId by rememberSaveable(requestId) { mutableStateOf("") }
    var birth by rememberSaveable(requestId) {
        mutableStateOf(prefill?.let { text(it, "birth_datetime") }.orEmpty())
    }
    var birthPlace by rememberSaveable(requestId) {
        mutableStateOf(prefill?.let { text(it, "birth_place") }.orEmpty())
    }
    var timezone by rememberSaveable(requestId) {
        // Falls back to Asia/Shanghai when the prefill lacks a timezone or it is blank; a city
        // pick overwrites it.
        mutableStateOf(prefill?.let { text(it, "timezone") }.ifNullOrBlank("Asia/Shanghai"))
    }
    var gender by rememberSaveable(requestId) {
        mutableStateOf(prefill?.let { text(it, "gender") }.orEmpty())
    }
    // The picked City is stored as its JSON string so it can be saved, then decoded into city.
    // Only a city picked here supplies longitude and latitude, so a prefilled place sends no
    // coordinates.
    var cityData by rememberSaveable(requestId, owner) { mutableStateOf<String?>(null) }
    val city = remember(cityData) { cityData?.let { Json.decodeFromString<City>(it) } }
    // saving resets on recreation; saved does not, so the button stays disabled after success for
    // this request.
    var saving by remember { mutableStateOf(false) }
    var saved by rememberSaveable(requestId) { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The session is used only when its second item equals owner; otherwise tokens is null and
    // confirming shows the validation message instead of sending.
    val tokens = AppGraph.tokenStore.session()
        .takeIf { it?.second == owner }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text(request, "title").ifBlank { "确认本人本命资料" }, style = MXFont.heading(18))
        Text(text(request, "prompt"), color = MXTheme.textSecondary, style = MXFont.body(14))
        if (!manual) {
            candidates.forEach { group ->
                val profile = group["birth_profile"] as? JsonObject ?: buildJsonObject { }
                val groupId = text(group, "candidate_group_id")
                OutlinedButton({ selectedId = groupId; error = null }, Modifier.fillMaxWidth(), enabled = enabled && !saving) {
                    val prefix = if (selectedId == groupId) "✓ " else ""
                    // The ISO T separator is shown as a space, e.g. 1990-05-01T08:30 shows as
                    // 1990-05-01 08:30.
                    Text(prefix + "${text(profile, "birth_datetime").replace('T', ' ')} · ${text(profile, "birth_place")}")
                }
            }
            // Clears the pick, so going back to the list later starts with nothing selected.
            TextButton(
                { manual = true; selectedId = "" },
                enabled = enabled && !saving,
            ) { Text("以上都不是，手动填写") }
        } else {
            DateTimeSelectionRow(
                "出生时间",
                birth,
                timezone,
                false,
                enabled && !saving,
                "natal-interaction",
                onChange = { birth = it; error = null },
            )
            CitySelectionRow(
                "出生城市",
                birthPlace,
                enabled && !saving,
                "natal-interaction-location",
                select = { selected ->
                    cityData = Json.encodeToString(selected)
                    birthPlace = selected.name
                    timezone = selected.timezone
                    error = null
                },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                FilterChip(gender == "male", { gender = "male" }, { Text("男") }, enabled = enabled && !saving)
                FilterChip(gender == "female", { gender = "female" }, { Text("女") }, enabled = enabled && !saving)
            }
            if (candidates.isNotEmpty()) TextButton(
                { manual = false },
                enabled = enabled && !saving,
            ) { Text("返回历史命盘选择") }
        }
        error?.let { Text(it, color = MXTheme.cinnabar, style = MXFont.body(14)) }
        Button(
            {
                // With nothing picked, no group matches the empty selectedId, so values stays
                // null.
                val selected = candidates.firstOrNull {
                    text(it, "candidate_group_id") == selectedId
                }
                // Candidate path: sends the stored profile plus confirmed_candidate_ids taken from
                // the group's artifact_ids, or an empty array. A group without a profile object
                // yields null.
                val values = if (!manual) selected?.let { group ->
                    (group["birth_profile"] as? JsonObject)?.let { profile ->
                        JsonObject(profile + ("confirmed_candidate_ids" to (group["artifact_ids"] ?: JsonArray(emptyList()))))
                    }
                } else {
                    // Accepts a space or T between date and time, e.g. "1990-05-01 08:30" parses
                    // to 1990-05-01T08:30. A date without a time fails to parse.
                    runCatching { LocalDateTime.parse(birth.trim().replace(' ', 'T')) }.getOrNull()
                        ?.let { date ->
                            val zone = runCatching { ZoneId.of(timezone.trim()) }.getOrNull()
                            // Every manual check must hold: a parsable date, a valid zone id, a
                            // nonblank place, and gender male or female. Any failure gives null
                            // and the generic message.
                            zone?.takeIf {
                                birthPlace.isNotBlank() && gender in setOf("male", "female")
                            }?.let {
                                buildJsonObject {
                                    // LocalDateTime.toString drops zero seconds, so 08:30:00 is
                                    // sent as 08:30.
                                    put("birth_datetime", date.toString())
                                    put("birth_place", birthPlace.trim())
                                    // it.id is the id parsed by ZoneId.of, not the raw text.
                                    put("timezone", it.id)
                                    put("gender", gender)
                                    city?.let { resolved ->
                                        put("longitude", resolved.longitude)
                                        put("latitude", resolved.latitude)
                                    }
                                }
                            }
                        }
                }
                // tokens was read during composition, so the session is the one current at the
                // last recomposition.
                val session = tokens
                if (values != null && session != null) {
                    // saving disables every input and the button until the coroutine finishes.
                    saving = true
                    error = null
                    scope.launch {
                        runCatching {
                            val result = AppGraph.repository.resolveDivinationRequest(
                                owner,
                                requestId,
                                JsonObject(
                                    mapOf(
                                        "kind" to JsonPrimitive("birth_info"),
                                        "values" to values,
                                    ),
                                ),
                                session.first,
                            )
                            val type = result.jsonObject["type"]?.jsonPrimitive?.content
                            // Any other type, or none, throws into onFailure, so saved stays false
                            // and the user can retry.
                            require(type == "continue") { "已有完整命盘，但尚未保存到当前账号" }
                            saved = true
                            resume(
                                text(request, "resume_question").ifBlank { "请结合我的本命三盘继续分析。" },
                                "已确认本人出生资料与命盘",
                            )
                        }.onFailure { error = it.message ?: "本命资料保存失败，请稍后重试。" }
                        // Reached after both outcomes, because runCatching does not rethrow.
                        saving = false
                    }
                } else error = "请选择本人命盘，或补全有效的出生资料。"
            },
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = enabled && !saving && !saved,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MXTheme.inkBlack),
        ) { Text(if (saved) "三盘已保存" else text(request, "submit_label").ifBlank { "确认并继续" }) }
    }
}

/**
 * Returns fallback for null, empty or whitespace-only strings.
 */
private fun String?.ifNullOrBlank(fallback: String): String = if (isNullOrBlank()) fallback else this
