// Stand-in server: the 档案 tab's calls. Each user's chart artifacts (/divination/artifacts: upload,
// pages, detail, rename, delete, subject), related persons (/xuanjizi/memory/profile-subjects), and
// the portrait: natal candidates, the confirmed birth profile (POST; GET/PUT stand in AccountRoutes),
// the three natal charts made from it, questionnaire assessments, profile items and the insight.
// Insights are derived from what the user submitted (questionnaire answers, items they confirmed or
// corrected), never a fixed reply. The natal trio call itself is XuanjiziRoutes' (it keeps the
// birth values as "natal_trio"); the three charts are made from those values when charts are read.
package com.branovio.xuanji.stub

import com.branovio.xuanji.stub.StandInServer.Companion.error
import com.branovio.xuanji.stub.StandInServer.Companion.ok
import com.branovio.xuanji.stub.StandInServer.Companion.str
import com.nlf.calendar.Solar
import java.time.Instant
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One stored artifact: its listed fields, and the input and engine result of its payload. */
private class Artifact(val id: String, val userId: Long, var fields: JsonObject, val input: JsonObject, val result: JsonObject) {
    var deleted = false
}

/**
 * These maps are top-level statics keyed by user id, so every test shares them, and
 * delete-account, which only clears users and tokens, leaves them in place.
 */
private val artifacts = ConcurrentHashMap<Long, MutableList<Artifact>>()
private val subjects = ConcurrentHashMap<Long, MutableList<JsonObject>>()
private val assessments = ConcurrentHashMap<Long, MutableList<JsonObject>>()
private val items = ConcurrentHashMap<Long, MutableList<JsonObject>>()

private val scopes = setOf("primary_user", "secondary_person", "unattributed")
private val ganZhiElements = mapOf('甲' to "木", '乙' to "木", '丙' to "火", '丁' to "火", '戊' to "土", '己' to "土", '庚' to "金", '辛' to "金", '壬' to "水", '癸' to "水",
    '子' to "水", '丑' to "土", '寅' to "木", '卯' to "木", '辰' to "土", '巳' to "火", '午' to "火", '未' to "土", '申' to "金", '酉' to "金", '戌' to "土", '亥' to "水")

/** Store of one user's artifacts (live ones only unless asked). */
private fun StandInServer.User.charts(all: Boolean = false): MutableList<Artifact> =
    artifacts.getOrPut(id) { mutableListOf() }.let { list -> if (all) list else synchronized(list) { list.filter { !it.deleted }.toMutableList() } }

private fun StandInServer.User.chart(id: String): Artifact? = charts().firstOrNull { it.id == id }

private fun Artifact.listed(): JsonObject = JsonObject(fields + ("input" to input))

private fun Artifact.detail(): JsonObject = buildJsonObject {
    put("artifact", listed())
    putJsonObject("payload") { put("input", input); put("engine_result", result) }
}

/**
 * Here a missing limit gives 100, a missing offset gives 0, and neither value is bounded, unlike
 * the account pages' page(), which clamps limit to 1..100.
 */
private fun <T> page(list: List<T>, query: Map<String, String>): List<T> =
    list.drop(query["offset"]?.toIntOrNull() ?: 0).take(query["limit"]?.toIntOrNull() ?: 100)

private fun StandInServer.User.store(system: String, title: String, summary: String, input: JsonObject, result: JsonObject, extra: JsonObject): Artifact {
    val now = Instant.now().toString()
    val id = "art-${UUID.randomUUID()}"
    val fields = buildJsonObject {
        put("id", id); put("system", system); put("artifact_type", "chart"); put("title", title); put("summary", summary)
        put("user_id", "user:${this@store.id}"); put("status", "active"); put("created_at", now); put("updated_at", now)
        put("subject_scope", "unattributed"); put("subject_id", JsonNull); put("subject_display_name", JsonNull); put("subject_type", JsonNull)
        extra.forEach { (k, v) -> put(k, v) }
    }
    return Artifact(id, this.id, fields, input, result).also { artifacts.getOrPut(this.id) { mutableListOf() }.let { list -> synchronized(list) { list += it } } }
}

private fun JsonObject.update(vararg pairs: Pair<String, JsonElement>): JsonObject =
    JsonObject(this + pairs + ("updated_at" to JsonPrimitive(Instant.now().toString())))

/** The birth moment of a profile: birth_datetime, or birth_date with birth_time. */
private fun birthTime(profile: JsonObject?): LocalDateTime? {
    val raw = profile.str("birth_datetime").ifBlank { listOf(profile.str("birth_date"), profile.str("birth_time")).takeIf { it.all(String::isNotBlank) }?.joinToString("T").orEmpty() }
    return runCatching { LocalDateTime.parse(raw.replace(' ', 'T').take(19)) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(raw.replace(' ', 'T').take(16)) }.getOrNull()
}

/** The three natal charts of a birth: bazi pillars from the calendar, and ziwei/qizheng boards derived from the moment. */
private fun natalResult(system: String, at: LocalDateTime): JsonObject {
    // The seconds are always passed as 0 here, so the pillars use only the minute of birth.
    val eight = Solar.fromYmdHms(at.year, at.monthValue, at.dayOfMonth, at.hour, at.minute, 0).lunar.eightChar
    val branches = listOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")
    return when (system) {
        "bazi" -> buildJsonObject {
            val pillars = listOf("year" to eight.year, "month" to eight.month, "day" to eight.day, "hour" to eight.time)
            putJsonObject("pillars") { pillars.forEach { (k, v) -> put(k, v) } }
            put("day_master", eight.dayGan)
            putJsonObject("element_score") {
                val chars = pillars.joinToString("") { it.second }
                listOf("木", "火", "土", "金", "水").forEach { e -> put(e, chars.count { ganZhiElements[it] == e }) }
            }
        }
        "ziwei" -> buildJsonObject {
            val names = listOf("命宫", "兄弟", "夫妻", "子女", "财帛", "疾厄", "迁移", "交友", "官禄", "田宅", "福德", "父母")
            // The first palace's branch comes only from the month and hour. For example, 10 March
            // at 10:00 gives (3 + 1 − 11/2 % 12 + 24) % 12 = (4 − 5 + 24) % 12 = 11, which is 亥,
            // and each later palace steps one branch on. Every palace's star list is always empty.
            val start = (at.monthValue + 1 - (at.hour + 1) / 2 % 12 + 24) % 12
            putJsonArray("palaces") { names.forEachIndexed { i, n -> add(buildJsonObject { put("name", n); put("branch", branches[(start + i) % 12]); putJsonArray("stars") { } }) } }
            // The soul star is picked from a fixed list of seven by year % 7. For example, 2000 %
            // 7 = 5, which gives 武曲.
            put("soul", listOf("贪狼", "巨门", "禄存", "文曲", "廉贞", "武曲", "破军")[at.year % 7])
            put("ming_gong", branches[start])
        }
        else -> buildJsonObject {
            val day = at.dayOfYear + at.hour / 24.0
            // Each body's angle grows linearly with the day of year, and body i moves at (i + 1)
            // times one fixed rate, so place has no effect on it.
            putJsonObject("stars") { listOf("日", "月", "金", "木", "水", "火", "土").forEachIndexed { i, s -> put(s, (day * (i + 1) * 0.9856) % 360) } }
            // Houses depend only on the hour and are 30 apart. For example, hour 10 puts house 1
            // at 150 and house 2 at 180. Latitude and longitude are ignored.
            putJsonObject("houses") { (1..12).forEach { put("$it", ((at.hour * 15 + (it - 1) * 30) % 360).toDouble()) } }
            putJsonArray("mansions") { "角亢氐房心尾箕斗牛女虚危室壁奎娄胃昴毕觜参井鬼柳星张翼轸".forEachIndexed { i, m -> add(buildJsonObject { put("name", m.toString()); put("start", i * 360.0 / 28) }) } }
        }
    }
}

/** Makes the user's three natal charts once for the birth values the natal trio call keeps. */
private fun StandInServer.User.natalCharts() {
    val values = documents["natal_trio"] as? JsonObject ?: return
    val at = birthTime(values) ?: return
    val key = at.toString()
    if (documents["natal_trio_made"]?.let { (it as? JsonPrimitive)?.content } == key) return
    synchronized(this) {
        // The check is repeated inside the lock so that two reads at once make only one trio. A
        // different birth moment makes a new trio, and the older three charts stay listed.
        if (documents["natal_trio_made"]?.let { (it as? JsonPrimitive)?.content } == key) return
        val input = buildJsonObject {
            put("birth_datetime", key); put("chart_type", "natal")
            listOf("timezone", "gender", "birth_place").forEach { put(it, values.str(it)) }
            listOf("latitude", "longitude").forEach { k -> (values[k] as? JsonPrimitive)?.doubleOrNull?.let { put(k, it) } }
        }
        listOf("ziwei" to "紫微", "bazi" to "八字", "qizheng" to "七政").forEach { (system, name) ->
            store(system, "本命${name}盘", "$name · ${key.replace('T', ' ')} · ${values.str("birth_place")}", input, natalResult(system, at),
                buildJsonObject { put("subject_scope", "primary_user"); put("source_module", "natal_trio") })
        }
        documents["natal_trio_made"] = JsonPrimitive(key)
    }
}

/** Dimension scores of the questionnaires and the items the user confirmed or corrected. */
private fun StandInServer.User.insight(): JsonObject {
    val mine = assessments[id].orEmpty().toList()
    val myItems = items[id].orEmpty().toList()
    val rows = mutableListOf<Triple<String, JsonObject, String>>()
    val meta = mutableMapOf<String, JsonObject>()
    val notes = mutableMapOf<String, JsonObject>()
    mine.groupBy { it.str("instrument_id") }.forEach { (_, list) ->
        val latest = list.maxBy { it.str("created_at") }
        val answers = latest["raw_responses"] as? JsonObject ?: return@forEach
        val scaleMax = (latest["scale_max"] as? JsonPrimitive)?.doubleOrNull ?: 7.0
        // Each answer is one dimension (its item id) scored on the scale; an item the user
        // confirmed or corrected for this assessment counts as conversation evidence too.
        val source = myItems.filter { it.str("assessment_id") == latest.str("id") }
        val confirmed = source.any { it.str("status") == "user_confirmed" }
        answers.forEach { (key, value) ->
            val number = (value as? JsonPrimitive)?.doubleOrNull ?: return@forEach
            // For example, an answer of 5 on a 7 scale gives (5 − 1) / (7 − 1) × 100 ≈ 66.7, which
            // is shown as 67. Answers outside 1..scaleMax clamp to 0 or 100.
            val score = ((number - 1) / (scaleMax - 1) * 100).coerceIn(0.0, 100.0)
            // Every answer is filed under big_five_traits in this stub, whatever the instrument
            // is.
            rows += Triple("big_five_traits", buildJsonObject {
                put("key", key); put("label", latest.str("title") + " · " + key); put("value", Math.round(score).toInt())
                putJsonArray("source_profile_item_ids") { source.forEach { add(it.str("id")) } }
            }, key)
            meta["big_five_traits.$key"] = buildJsonObject {
                put("signal_count", source.size); put("assessment_signal_count", 1)
                put("source_type", if (confirmed) "questionnaire_and_conversation" else "questionnaire")
            }
            notes["big_five_traits.$key"] = buildJsonObject { put("text", "由「${latest.str("title")}」第 $key 题的作答（$number / ${scaleMax.toInt()}）得出。") }
        }
    }
    return buildJsonObject {
        put("status", "active")
        putJsonObject("snapshot_record") { put("user_id", id.toString()); put("subject_scope", "primary_user"); put("subject_id", "") }
        putJsonObject("snapshot") {
            rows.groupBy { it.first }.forEach { (group, list) -> put(group, JsonArray(list.map { it.second })) }
            putJsonObject("scoring_meta") { put("dimensions", JsonObject(meta)) }
            put("dimension_explanations", JsonObject(notes))
            put("generated_at", (mine.maxOfOrNull { it.str("created_at") } ?: myItems.maxOfOrNull { it.str("updated_at") }).orEmpty())
        }
    }
}

fun StandInServer.archiveRoutes() {
    route("POST", "/divination/artifacts") { call ->
        val body = call.body
        val user = call.user!!
        val input = body?.get("input") as? JsonObject
        val result = body?.get("engine_result") as? JsonObject
        val request = body.str("client_request_id")
        when {
            request.isBlank() || body.str("system").isBlank() || input == null || result == null || result.isEmpty() -> error(422, "client_request_id, system, input and engine_result are required")
            body.str("subject_scope").ifBlank { "unattributed" } !in scopes -> error(422, "subject_scope")
            else -> {
                // The same client_request_id answers with the artifact it made before.
                val existing = user.charts(all = true).firstOrNull { it.fields.str("client_request_id") == request }
                val stored = existing ?: user.store(body.str("system"), body.str("title"), body.str("summary"), input, result, buildJsonObject {
                    put("client_request_id", request); put("source_module", body.str("source_module"))
                    put("restore_payload", body?.get("restore_payload") ?: JsonObject(emptyMap()))
                    put("subject_scope", body.str("subject_scope").ifBlank { "unattributed" })
                    listOf("subject_id", "subject_display_name", "subject_type").forEach { k -> put(k, body.str(k).takeIf(String::isNotBlank)?.let(::JsonPrimitive) ?: JsonNull) }
                })
                ok(stored.listed())
            }
        }
    }
    route("GET", "/divination/artifacts") { call ->
        val user = call.user!!
        user.natalCharts()
        val system = call.query["system"].orEmpty()
        val mine = user.charts().filter { system.isBlank() || it.fields.str("system") == system }.sortedByDescending { it.fields.str("created_at") }
        ok(buildJsonObject { put("artifacts", JsonArray(page(mine, call.query).map { it.listed() })); put("total", mine.size) })
    }
    route("GET", "/divination/artifacts/([^/]+)") { call ->
        call.user!!.natalCharts()
        call.user.chart(call.groups[0])?.let { ok(it.detail()) } ?: error(404, "no such artifact")
    }
    route("PATCH", "/divination/artifacts/([^/]+)") { call ->
        val chart = call.user!!.chart(call.groups[0])
        val title = call.body.str("title").trim()
        when {
            chart == null -> error(404, "no such artifact")
            title.isBlank() || title.length > 60 -> error(422, "title")
            else -> { chart.fields = chart.fields.update("title" to JsonPrimitive(title)); ok(chart.listed()) }
        }
    }
    route("DELETE", "/divination/artifacts/([^/]+)") { call ->
        val chart = call.user!!.chart(call.groups[0])
        if (chart == null) error(404, "no such artifact") else { chart.deleted = true; ok(buildJsonObject { put("id", chart.id); put("deleted", true) }) }
    }
    route("PATCH", "/divination/artifacts/([^/]+)/subject") { call ->
        val user = call.user!!
        val chart = user.chart(call.groups[0])
        val scope = call.body.str("subject_scope")
        val person = subjects[user.id].orEmpty().firstOrNull { it.str("subject_id") == call.body.str("subject_id") }
        when {
            chart == null -> error(404, "no such artifact")
            scope !in scopes -> error(422, "subject_scope")
            scope == "secondary_person" && person == null -> error(422, "unknown subject_id")
            else -> {
                // A primary_user subject is always named with the fixed 本人 and the type self, and
                // scope unattributed clears all the subject fields.
                val named = when (scope) { "secondary_person" -> person; "primary_user" -> buildJsonObject { put("display_name", "本人"); put("subject_type", "self") }; else -> null }
                chart.fields = chart.fields.update(
                    "subject_scope" to JsonPrimitive(scope),
                    "subject_id" to (person?.get("subject_id") ?: JsonNull),
                    "subject_display_name" to (named?.get("display_name") ?: JsonNull),
                    "subject_type" to (named?.get("subject_type") ?: JsonNull),
                )
                ok(chart.listed())
            }
        }
    }
    route("GET", "/xuanjizi/memory/profile-subjects") { call -> ok(JsonArray(subjects[call.user!!.id].orEmpty().toList())) }
    route("POST", "/xuanjizi/memory/profile-subjects") { call ->
        val body = call.body
        val name = body.str("display_name").trim()
        if (body.str("subject_id").isBlank() || name.isBlank() || name.length > 60 || body.str("subject_scope") != "secondary_person") error(422, "subject_id and display_name are required")
        else {
            val list = subjects.getOrPut(call.user!!.id) { mutableListOf() }
            val subject = buildJsonObject {
                put("subject_id", body.str("subject_id")); put("display_name", name)
                put("subject_type", body.str("subject_type").ifBlank { "other" }); put("subject_scope", "secondary_person")
            }
            // Saving the same subject_id again replaces it: a retry makes no second person.
            synchronized(list) { list.removeAll { it.str("subject_id") == subject.str("subject_id") }; list += subject }
            ok(subject)
        }
    }
    // The same read as AccountRoutes' GET (whichever is registered first answers; both read "birth_profile").
    route("GET", "/xuanjizi/profile/birth") { call ->
        ok(buildJsonObject { put("profile", call.user!!.documents["birth_profile"] ?: JsonNull) })
    }
    route("POST", "/xuanjizi/profile/birth") { call ->
        val profile = call.body?.get("confirmed_birth_profile") as? JsonObject
        val at = birthTime(profile)
        if (profile == null || at == null) error(422, "birth_datetime is required")
        else {
            val stored = JsonObject(profile - "confirmed_candidate_ids" + buildJsonObject {
                // birth_time is cut to HH:mm, and a blank timezone is saved as the fixed
                // Asia/Shanghai in this stub.
                put("birth_date", at.toLocalDate().toString()); put("birth_time", at.toLocalTime().toString().take(5))
                put("birth_datetime", at.toString()); put("timezone", profile.str("timezone").ifBlank { "Asia/Shanghai" })
                put("updated_at", Instant.now().toString())
            })
            call.user!!.documents["birth_profile"] = stored
            ok(buildJsonObject { put("profile", stored) })
        }
    }
    route("GET", "/xuanjizi/natal/candidates") { call ->
        val user = call.user!!
        // The user's own natal charts, grouped by the birth they were cast for.
        val groups = user.charts().filter { it.fields.str("subject_scope") == "primary_user" && birthTime(it.input) != null }
            .groupBy { birthTime(it.input).toString() + "|" + it.input.str("birth_place") }
        ok(buildJsonObject {
            put("candidate_groups", JsonArray(groups.map { (key, list) ->
                val input = list.first().input
                buildJsonObject {
                    // The group id comes from the hash of the birth moment and place, so the same
                    // birth gives the same id on every read.
                    put("candidate_group_id", "group-${key.hashCode().toUInt()}")
                    putJsonObject("birth_profile") {
                        put("birth_datetime", birthTime(input).toString())
                        listOf("birth_place", "timezone", "gender").forEach { put(it, input.str(it)) }
                        listOf("latitude", "longitude").forEach { k -> input[k]?.let { put(k, it) } }
                    }
                    putJsonArray("artifact_ids") { list.forEach { add(it.id) } }
                }
            }))
        })
    }
    route("GET", "/xuanjizi/memory/profile-assessments") { call ->
        ok(buildJsonObject { put("assessments", JsonArray(assessments[call.user!!.id].orEmpty().sortedByDescending { it.str("created_at") })) })
    }
    route("POST", "/xuanjizi/memory/profile-assessments") { call ->
        val body = call.body
        val user = call.user!!
        val answers = body?.get("raw_responses") as? JsonObject
        if (body.str("instrument_id").isBlank() || answers.isNullOrEmpty() || body.str("subject_scope") != "primary_user") error(422, "instrument_id and raw_responses are required")
        else {
            val now = Instant.now().toString()
            val numbers = answers.values.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
            // scale_max is not read from the request but inferred from the answers. A highest
            // answer above 5 gives 7, otherwise 5, so a 7-point questionnaire answered only 1 to 5
            // is scored as if it had 5 points.
            val scaleMax = numbers.maxOrNull()?.coerceAtLeast(5.0) ?: 5.0
            val assessment = buildJsonObject {
                put("id", "asm-${UUID.randomUUID()}"); put("instrument_id", body.str("instrument_id")); put("instrument_version", body.str("instrument_version"))
                put("title", body.str("title")); put("summary", body.str("summary") + "：共 ${answers.size} 题，平均 ${"%.1f".format(numbers.average())}。")
                put("raw_responses", answers); put("scale_max", if (scaleMax > 5.0) 7.0 else 5.0)
                put("subject_scope", "primary_user"); put("user_id", user.id.toString()); put("status", "active")
                put("created_at", now); put("updated_at", now)
                putJsonArray("linked_dimensions") { answers.keys.forEach { k -> add(buildJsonObject { put("dimension", "big_five_traits.$k") }) } }
            }
            assessments.getOrPut(user.id) { mutableListOf() }.let { synchronized(it) { it += assessment } }
            // What the answers say becomes a profile item the user can confirm or correct.
            items.getOrPut(user.id) { mutableListOf() }.let {
                synchronized(it) {
                    it += buildJsonObject {
                        put("id", "item-${UUID.randomUUID()}"); put("assessment_id", assessment.str("id")); put("title", body.str("title") + " 自述")
                        // The item text is a fixed template built from the answer count, the mean
                        // and the key of the highest answer. When answers tie, the first key wins.
                        put("content", "作答 ${answers.size} 题，平均 ${"%.1f".format(numbers.average())} 分；最高的是第 ${answers.maxBy { (it.value as? JsonPrimitive)?.doubleOrNull ?: 0.0 }.key} 题。")
                        put("status", "pending_review"); put("subject_scope", "primary_user"); put("subject_id", ""); put("user_id", user.id.toString())
                        put("created_at", now); put("updated_at", now)
                    }
                }
            }
            ok(buildJsonObject { put("assessment", assessment) })
        }
    }
    route("GET", "/xuanjizi/memory/profile-insights/latest") { call -> ok(call.user!!.insight()) }
    route("GET", "/xuanjizi/memory/profile-items") { call -> ok(JsonArray(items[call.user!!.id].orEmpty().toList())) }
    route("PATCH", "/xuanjizi/memory/profile-items/([^/]+)") { call -> changeItem(call, call.body.str("content").trim().takeIf(String::isNotBlank) ?: return@route error(422, "content")) }
    route("POST", "/xuanjizi/memory/profile-items/([^/]+)/confirm") { call ->
        if (call.body.str("action") != "confirm") error(422, "action") else changeItem(call, null)
    }
}

/** Confirms an item (content null) or replaces its content with the user's correction. */
private fun changeItem(call: StandInServer.Call, content: String?): StandInServer.Reply {
    val list = items[call.user!!.id] ?: return error(404, "no such item")
    return synchronized(list) {
        val index = list.indexOfFirst { it.str("id") == call.groups[0] }
        if (index < 0) error(404, "no such item") else {
            // A correction is the owner's review too: it keeps the corrected content as confirmed.
            list[index] = if (content == null) list[index].update("status" to JsonPrimitive("user_confirmed"))
            else list[index].update("content" to JsonPrimitive(content), "status" to JsonPrimitive("user_confirmed"))
            ok(buildJsonObject { put("profile_item", list[index]) })
        }
    }
}

/** What the stand-in keeps for a user, as plain text fields (for checks from tests, across class loaders). */
fun StandInServer.User.storedArtifacts(): List<Map<String, String>> =
    charts().map { chart -> chart.fields.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty() } }

fun StandInServer.User.storedSubjects(): List<String> = subjects[id].orEmpty().map { it.str("display_name") }

fun StandInServer.User.storedItems(): List<Map<String, String>> =
    items[id].orEmpty().map { item -> item.mapValues { (_, v) -> (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty() } }
