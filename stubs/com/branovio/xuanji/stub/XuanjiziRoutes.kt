// Stand-in server: the 玄机子 chat calls (/xuanjizi/...). The "model" is a plain stand-in: its answer
// is composed from the question, the attached charts and the persona hints it receives, and streamed
// in several pieces with a short pause between them. Every event is one SSE `data:` line holding a
// flat JSON object with its `type` and `seq` (what the app's stream collector reads), then `[DONE]`.
// A question containing "中断" (or -Dbranovio.standin.xuanjizi.interrupt=true) leaves its job paused
// halfway with the connection closed, so stop and resume can be tried.
package com.branovio.xuanji.stub

import com.branovio.xuanji.stub.StandInServer.Companion.error
import com.branovio.xuanji.stub.StandInServer.Companion.ok
import com.branovio.xuanji.stub.StandInServer.Companion.str
import java.io.OutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private class ChatConversation(val userId: Long, val sessionId: String, var title: String) {
    val id = UUID.randomUUID().toString()
    var updatedAt: Instant = Instant.now()
    val turns = mutableListOf<JsonObject>()
}

/** One answer being generated: its events (seq 1, 2, …) and where the producer stands. */
private class ChatJob(
    val id: String,
    val userId: Long,
    val sessionId: String,
    val traceId: String,
    val pieces: List<String>,
    val metadata: JsonObject,
    val interruptAt: Int?,
) {
    val events = mutableListOf<JsonObject>()
    var status = "running"
    var next = 0
    var cancelRequested = false
    var resumed = false
    val text get() = pieces.take(next).joinToString("")
}

private val conversations = ConcurrentHashMap<String, ChatConversation>()
private val jobs = ConcurrentHashMap<String, ChatJob>()
private val feedback = ConcurrentHashMap<String, JsonObject>()
private val traces = ConcurrentHashMap<String, Long>()
private val terminal = setOf("completed", "cancelled", "failed")
private val modules = mapOf("八字" to "bazi", "紫微" to "ziwei", "奇门" to "qimen", "太乙" to "taiyi", "六壬" to "liuren", "六爻" to "liuyao", "七政" to "qizheng")

private fun pause() = Thread.sleep(System.getProperty("branovio.standin.xuanjizi.pause", "120").toLong())

private fun ChatJob.emit(type: String, fields: JsonObject = JsonObject(emptyMap())) {
    events += JsonObject(fields + buildJsonObject {
        put("type", type); put("seq", events.size + 1); put("job_id", id); put("session_id", sessionId); put("trace_id", traceId)
    })
    (this as Object).notifyAll()
}

private fun personaLine(persona: JsonObject?): String {
    val tone = when (persona.str("tone_preset")) { "calm" -> "平静地"; "direct" -> "直接地"; "poetic" -> "以诗意的口吻"; "professional" -> "以专业的角度"; else -> "温和地" }
    val style = when (persona.str("answer_style")) { "concise" -> "简要"; "deep" -> "深入"; "actionable" -> "着重可行建议"; else -> "兼顾结构与依据" }
    val custom = persona.str("custom_instructions").takeIf { it.isNotBlank() }?.let { "（已按你的要求：$it）" }.orEmpty()
    return "我${tone}作答，$style$custom。"
}

/** The stand-in's answer, cut in pieces: derived from what the request carries, never a fixed reply. */
private fun compose(question: String, artifacts: List<String>, persona: JsonObject?, quick: Boolean, clarification: JsonObject?): List<String> {
    val values = (clarification?.get("values") as? JsonObject)?.entries?.joinToString("，") { (k, v) -> "$k=${(v as? JsonPrimitive)?.content ?: v}" }
    val parts = mutableListOf("关于「$question」，", personaLine(persona))
    if (values != null) parts += "你补充的信息是：$values。"
    parts += if (artifacts.isEmpty()) "目前没有附上命盘，以下只就问题本身梳理。" else "结合所附命盘 ${artifacts.joinToString("、")}，"
    parts += "一、先看问题的关键：「${question.take(12)}」涉及的时机与取舍。"
    if (!quick) {
        parts += "二、再看依据：这只是示意的推演，不代表确定结论。"
        parts += "三、建议：把想法落到一两个可检验的小步骤上。"
    }
    return parts
}

private fun StandInServer.produce(job: ChatJob, conversation: ChatConversation) = Thread {
    while (true) {
        pause()
        synchronized(job) {
            when {
                job.cancelRequested -> {
                    job.emit("cancelling")
                    job.status = "cancelled"
                    job.emit("cancelled", buildJsonObject { put("interpretation", job.text) })
                }
                job.interruptAt == job.next && !job.resumed -> {
                    // Left unfinished: the live connection closes without a terminal event.
                    job.status = "paused"
                    (job as Object).notifyAll()
                }
                job.next < job.pieces.size -> {
                    if (job.next == 0) job.emit("activity")
                    job.emit("content", buildJsonObject { put("content", job.pieces[job.next]) })
                    job.next += 1
                }
                else -> {
                    job.emit("cognition_snapshot", buildJsonObject { put("snapshot", job.metadata["cognition_snapshot"]!!) })
                    job.status = "completed"
                    job.emit("done", JsonObject(job.metadata - "cognition_snapshot" + ("interpretation" to JsonPrimitive(job.text))))
                }
            }
            if (job.status in terminal) {
                conversation.turns += buildJsonObject {
                    put("id", "turn-${job.id}"); put("role", "assistant"); put("content", job.text)
                    put("created_at", Instant.now().toString())
                    put("metadata", JsonObject(job.metadata + ("trace_id" to JsonPrimitive(job.traceId))))
                }
                conversation.updatedAt = Instant.now()
            }
            if (job.status != "running") return@Thread
        }
    }
}.apply { isDaemon = true; name = "stand-in-xuanjizi-${job.id}" }.start()

/** Writes the job's events after [after] as they come, until it ends ([DONE]) or pauses (closed). */
private fun tail(job: ChatJob, after: Int): StandInServer.Reply = StandInServer.Reply.Stream { out: OutputStream ->
    var sent = after
    while (true) {
        val pending: List<JsonObject>
        val state: String
        synchronized(job) {
            if (job.events.size <= sent && job.status == "running") (job as Object).wait(200)
            pending = job.events.drop(sent)
            state = job.status
        }
        pending.forEach { out.write("data: $it\n\n".encodeToByteArray()); out.flush() }
        sent += pending.size
        if (state in terminal && pending.isEmpty()) { out.write("data: [DONE]\n\n".encodeToByteArray()); out.flush(); return@Stream }
        if (state == "paused" && pending.isEmpty()) return@Stream
    }
}

private fun StandInServer.startJob(userId: Long, session: String, title: String, question: String, pieces: List<String>, metadata: JsonObject): StandInServer.Reply {
    val conversation = conversations.getOrPut(session) { ChatConversation(userId, session, title.take(30)) }
    if (conversation.userId != userId) return error(403, "not your conversation")
    val job = ChatJob(
        UUID.randomUUID().toString(), userId, session, "trace-${UUID.randomUUID()}", pieces, metadata,
        (pieces.size / 2).takeIf { "中断" in question || System.getProperty("branovio.standin.xuanjizi.interrupt") == "true" },
    )
    traces[job.traceId] = userId
    synchronized(conversation) {
        conversation.turns += buildJsonObject {
            put("id", "turn-q-${job.id}"); put("role", "user"); put("content", question); put("created_at", Instant.now().toString())
            put("metadata", buildJsonObject { putJsonArray("artifact_ids") { (metadata["artifact_ids"] as? JsonArray)?.forEach { add(it) } } })
        }
        conversation.updatedAt = Instant.now()
    }
    jobs[job.id] = job
    synchronized(job) { job.emit("job_started") }
    produce(job, conversation)
    return tail(job, 0)
}

private fun evidence(question: String, artifacts: List<String>) = buildJsonObject {
    putJsonArray("evidence_items") {
        add(buildJsonObject { put("display_label", "问题：${question.take(20)}"); put("available", true); put("used", true); put("read", true) })
        artifacts.forEach { id -> add(buildJsonObject { put("display_label", "命盘 $id"); put("available", true); put("used", true); put("read", true) }) }
        add(buildJsonObject { put("display_label", "典籍参考"); put("available", true); put("used", false); put("read", true) })
    }
}

fun StandInServer.xuanjiziRoutes() {
    route("POST", "/xuanjizi/query/stream") { call ->
        val body = call.body
        val question = body.str("question").trim()
        val session = body.str("session_id")
        val user = call.user!!
        val artifacts = (body?.get("active_artifact_ids") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        val clarification = body?.get("clarification_response") as? JsonObject
        when {
            question.isBlank() || session.isBlank() -> error(422, "question and session_id are required")
            body.str("user_id") != "user:${user.id}" -> error(403, "user_id is not the caller")
            else -> {
                val persona = body?.get("persona_hints") as? JsonObject
                val metadata = buildJsonObject {
                    putJsonArray("artifact_ids") { artifacts.forEach { add(it) } }
                    put("cognition_snapshot", evidence(question, artifacts))
                    modules.entries.firstOrNull { it.key in question }?.let { put("suggested_system", it.value) }
                    artifacts.firstOrNull()?.let { id -> putJsonObject("chart_consent_offer") { put("artifact_id", id); put("focus", question) } }
                    // Asking "when" without saying where or when: the answer asks for both in a form.
                    if (clarification == null && ("什么时候" in question || "何时" in question)) putJsonObject("interaction_request") {
                        put("request_id", "req-${UUID.randomUUID()}"); put("kind", "clarification_form"); put("title", "补充时间与地点")
                        putJsonArray("fields") {
                            add(buildJsonObject { put("key", "time"); put("label", "所问时间"); put("control", "time_expression"); put("required", true) })
                            add(buildJsonObject { put("key", "city"); put("label", "所在城市"); put("control", "city"); put("required", false) })
                        }
                    }
                    // Asking about one's own chart before giving birth data: the answer asks for it.
                    if ("本命" in question && user.documents["natal_trio"] == null) putJsonObject("interaction_request") {
                        put("request_id", "natal-${UUID.randomUUID()}"); put("kind", "natal_birth_profile"); put("title", "确认本人出生资料")
                        put("prompt", "需要你的出生时间与地点，才能排出本命三盘。"); put("resume_question", "请结合我的本命三盘继续分析：$question")
                    }
                    if (body?.get("plan_once")?.toString() == "true") put("plan_once", true)
                }
                startJob(user.id, session, question, question, compose(question, artifacts, persona, body.str("response_mode") == "quick", clarification), metadata)
            }
        }
    }
    route("POST", "/xuanjizi/chart/interpret/stream") { call ->
        val body = call.body
        val artifact = body.str("artifact_id")
        val focus = body.str("focus").ifBlank { "完整解盘" }
        if (artifact.isBlank() || body.str("session_id").isBlank()) error(422, "artifact_id and session_id are required")
        else startJob(
            call.user!!.id, body.str("session_id"), "深度解盘 $artifact", focus,
            listOf("命盘 $artifact 的深度解读。", "着眼于「$focus」：") + compose(focus, listOf(artifact), body?.get("persona_hints") as? JsonObject, false, null).drop(1),
            buildJsonObject { putJsonArray("artifact_ids") { add(artifact) }; put("cognition_snapshot", evidence(focus, listOf(artifact))) },
        )
    }
    route("GET", "/xuanjizi/jobs/([^/]+)") { call ->
        val job = jobs[call.groups[0]]?.takeIf { it.userId == call.user!!.id }
        if (job == null) error(404, "no such job") else synchronized(job) {
            ok(buildJsonObject { put("job_id", job.id); put("generation_status", job.status); put("last_seq", job.events.size) })
        }
    }
    route("POST", "/xuanjizi/jobs/([^/]+)/resume") { call ->
        val job = jobs[call.groups[0]]?.takeIf { it.userId == call.user!!.id }
        if (job == null) error(404, "no such job") else synchronized(job) {
            if (job.status == "paused") {
                job.status = "running"; job.resumed = true
                produce(job, conversations[job.sessionId]!!)
            }
            ok(buildJsonObject { put("accepted", true); put("generation_status", job.status) })
        }
    }
    route("POST", "/xuanjizi/jobs/([^/]+)/cancel") { call ->
        val job = jobs[call.groups[0]]?.takeIf { it.userId == call.user!!.id }
        if (job == null) error(404, "no such job") else synchronized(job) {
            val accepted = job.status !in terminal
            if (job.status == "paused") {
                job.status = "running"; job.resumed = true
                produce(job, conversations[job.sessionId]!!)
            }
            if (accepted) job.cancelRequested = true
            ok(buildJsonObject { put("accepted", accepted); put("generation_status", if (accepted) "cancelling" else job.status) })
        }
    }
    route("GET", "/xuanjizi/jobs/([^/]+)/stream") { call ->
        val job = jobs[call.groups[0]]?.takeIf { it.userId == call.user!!.id }
        if (job == null) error(404, "no such job") else tail(job, call.query["after_seq"]?.toIntOrNull() ?: 0)
    }
    route("GET", "/xuanjizi/conversations") { call ->
        val mine = conversations.values.filter { it.userId == call.user!!.id }.sortedByDescending { it.updatedAt }
        ok(buildJsonObject {
            put("conversations", JsonArray(page(mine, call.query).map {
                buildJsonObject { put("id", it.id); put("session_id", it.sessionId); put("title", it.title); put("updated_at", it.updatedAt.toString()) }
            }))
        })
    }
    route("GET", "/xuanjizi/conversations/([^/]+)") { call ->
        val conversation = conversations[call.groups[0]]?.takeIf { it.userId == call.user!!.id }
        if (conversation == null) error(404, "no such conversation")
        else ok(buildJsonObject { put("turns", JsonArray(synchronized(conversation) { page(conversation.turns.toList(), call.query) })) })
    }
    route("DELETE", "/xuanjizi/conversations/([^/]+)") { call ->
        val conversation = conversations[call.groups[0]]?.takeIf { it.userId == call.user!!.id }
        if (conversation == null) error(404, "no such conversation")
        else { conversations.remove(conversation.sessionId); ok(buildJsonObject { put("deleted", true) }) }
    }
    route("POST", "/xuanjizi/natal/trio") { call ->
        val values = call.body?.get("values") as? JsonObject
        if (call.body.str("kind") != "birth_info" || values == null || values.str("birth_datetime").isBlank() && values["confirmed_candidate_ids"] == null) error(422, "birth info is required")
        else {
            call.user!!.documents["natal_trio"] = values
            ok(buildJsonObject { put("type", "continue"); put("request_id", call.body.str("request_id")); put("birth_datetime", values.str("birth_datetime")) })
        }
    }
    route("POST", "/xuanjizi/feedback") { call ->
        val body = call.body
        val trace = body.str("trace_id")
        val rating = body.str("rating")
        when {
            traces[trace] != call.user!!.id -> error(404, "no such answer")
            rating !in setOf("helpful", "not_helpful") -> error(422, "rating")
            else -> {
                val stored = buildJsonObject {
                    put("trace_id", trace); put("rating", rating)
                    put("reasons", if (rating == "helpful") buildJsonArray { } else (body?.get("reasons") as? JsonArray ?: buildJsonArray { }))
                    put("consent_to_review", body.str("consent_to_review") == "true")
                }
                feedback[trace] = stored
                ok(stored)
            }
        }
    }
}

private fun <T> page(items: List<T>, query: Map<String, String>): List<T> {
    val offset = query["offset"]?.toIntOrNull() ?: 0
    val limit = query["limit"]?.toIntOrNull() ?: 100
    return items.drop(offset).take(limit)
}
