/*
 * Folds a stream of answer events into an immutable state, one event per consume call, with each
 * call returning an updated copy. Sequence numbers drop repeated events, and once a terminal
 * status is set, later events change nothing. Text, activity label, metadata and artifact ids
 * build up across calls. A done or cancelled event chooses the final text and closes the stream.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

internal data class XuanjiziStreamState(
    val text: String = "",
    val lastSeq: Int = 0,
    val metadata: JsonObject = JsonObject(emptyMap()),
    val artifactIds: List<String> = emptyList(),
    val activity: String? = null,
    val terminalStatus: String? = null,
    val error: String? = null
) {
    fun consume(event: JsonObject): XuanjiziStreamState {
        if (terminalStatus != null) return this
        // A missing or non-integer seq counts as 0, so the event is treated as unsequenced.
        val sequence = (event["seq"] as? JsonPrimitive)?.intOrNull ?: 0
        // Sequenced events already seen are ignored; events without a sequence always apply.
        if (sequence > 0 && sequence <= lastSeq) return this
        val type = event.text("type")
        // lastSeq only grows; an unsequenced event leaves it unchanged.
        var next = copy(lastSeq = maxOf(lastSeq, sequence))
        event.answerTraceId()?.let { next = next.copy(metadata = JsonObject(metadata + ("trace_id" to JsonPrimitive(it)))) }
        when (type) {
            "activity", "step_start", "tool_start" -> return next.copy(activity = "正在查阅资料与命盘…")
            "tool_result" -> {
                // A failed tool result keeps the current activity label and adds no artifact ids.
                if (event.text("ok") == "false") return next
                return next.copy(artifactIds = (artifactIds + artifacts(event)).distinct(), activity = "正在整理依据…")
            }
            "content" -> return next.copy(text = text + event.text("content"), activity = null)
            "content_replace" -> return next.copy(text = event.text("content"), activity = null)
            "plan_started", "plan_step_updated", "plan_resumed" -> return next.copy(activity = "正在分步推演…")
            "plan_paused" -> return next.copy(activity = "等待补充信息…")
            "cancelling" -> return next.copy(activity = "正在停止生成…")
            "error", "recovery_required" -> return next.copy(
                terminalStatus = "failed",
                activity = null,
                error = if (type == "recovery_required") "上次推演已中断，请重新提问；已保存的命盘仍可使用。" else "回答未完成，请稍后重试。"
            )
            "cognition_snapshot" -> return next.copy(metadata = JsonObject(next.metadata + ("cognition_snapshot" to (event["snapshot"] ?: return next))))
            "turn_context", "done", "meta", "cancelled" -> Unit
            else -> return next
        }
        // Only turn_context, done, meta and cancelled reach this merge. Their non-null fields,
        // except trace_id, overwrite metadata keys with the same name.
        next = next.copy(
            metadata = JsonObject(next.metadata + event.filterValues { it != JsonNull }.filterKeys { it != "trace_id" }),
            artifactIds = (artifactIds + artifacts(event)).distinct()
        )
        // Only done and cancelled go on to set a terminal status.
        if (type != "done" && type != "cancelled") return next
        // The final text tries interpretation, interpretation_long, interpretation_short, then the
        // streamed text, then answer, then summary. For example, with streamed text "abc" and
        // blank interpretation fields, the result is "abc".
        val terminal = event.text("interpretation").ifBlank { event.text("interpretation_long") }
            .ifBlank { event.text("interpretation_short") }
            .ifBlank { text.ifBlank { event.text("answer").ifBlank { event.text("summary") } } }
        return next.copy(text = terminal, activity = null, terminalStatus = if (type == "cancelled") "cancelled" else "done")
    }

    companion object {
        fun artifacts(value: JsonObject): List<String> {
            // Takes the primitive elements of the three id arrays; other elements are skipped.
            val flat = listOf("artifact_ids", "context_artifact_ids", "display_artifact_ids")
                .flatMap { (value[it] as? JsonArray).orEmpty() }
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // Each descriptor object contributes its id, or artifact_id if id is blank.
            val descriptors = ((value["auto_artifacts"] as? JsonArray).orEmpty() + listOfNotNull(value["auto_artifact"], value["synthesis_artifact"]))
                .filterIsInstance<JsonObject>()
                .map { it.text("id").ifBlank { it.text("artifact_id") } }
            // Blank entries and the literal "null" are dropped, and duplicates are removed,
            // keeping the first-seen order.
            return (flat + descriptors + value.text("artifact_id")).filter { it.isNotBlank() && it != "null" }.distinct()
        }
    }
}
