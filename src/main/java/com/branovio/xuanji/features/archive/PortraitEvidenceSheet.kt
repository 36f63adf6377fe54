/*
 * Shows a sheet of profile evidence, either for one dimension or for all of them, and lets the
 * signed-in owner confirm or correct conversation items. PortraitEvidenceSheet lays local
 * overrides from the changed map over data.items and filters them by the dimension's evidence ids.
 * Its buttons call update, which checks that the session belongs to the owner and sends a confirm
 * POST or a content PATCH. On success, update stores the returned item in changed and calls
 * refresh. The busy flag blocks closing and every action while a request runs, so only one request
 * is in flight.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.design.MarkdownText
import com.branovio.xuanji.core.network.ApiEnvelope
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import java.net.URLEncoder
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun PortraitEvidenceSheet(
    owner: String,
    dimension: PortraitDimension?,
    data: PortraitData,
    close: () -> Unit,
    refresh: () -> Unit,
) {
    // editing holds the id of the one item being edited, or null. It and draft are keyed on owner,
    // so they reset when the owner changes, and rememberSaveable keeps them across configuration
    // changes.
    var editing by rememberSaveable(owner) { mutableStateOf<String?>(null) }
    var draft by rememberSaveable(owner) { mutableStateOf("") }
    // These states use plain remember, so a recreated sheet starts with no overrides and shows
    // only what refresh brings back.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var changed by remember { mutableStateOf(mapOf<String, JsonObject>()) }
    val scope = rememberCoroutineScope()
    // An item returned by the server replaces the loaded one with the same id, so a correction
    // appears before refresh finishes. A null dimension keeps every item.
    val evidence = data.items
        .map { changed[text(it, "id")] ?: it }
        .filter { dimension == null || dimension.evidenceIds.contains(text(it, "id")) }
    // While busy, both dismissing the sheet and the close control are disabled.
    PortraitSheet(dimension?.label ?: "画像依据", { if (!busy) close() }, !busy) {
        dimension?.let { selected ->
            PortraitBody(selected.source + selected.value?.let { " · ${round(it).toInt()}" }.orEmpty() + if (selected.value == null) " · 依据不足" else "", false)
            if (selected.explanation.isNotBlank()) MarkdownText(selected.explanation) else {
                PortraitBody("当前未提供文字解释。数值用于呈现该维度的已有证据，不是人格总分或排名。", true)
            }
        }
        error?.let { Text(it, style = MXFont.body(16), color = MXTheme.cinnabar) }
        notice?.let { PortraitBody(it, false) }
        if (evidence.isEmpty()) PortraitBody("当前没有可查看的对话依据。问卷维度可在下方核对问卷来源；未载入的依据不会当作已确认。", true)
        evidence.forEach { item ->
            HorizontalDivider(color = MXTheme.folioRule)
            Text(text(item, "title").ifBlank { "对话依据" }, style = MXFont.heading(20))
            PortraitBody(if (text(item, "status") == "user_confirmed") "已由本人确认" else "尚待本人核对", true)
            // Only the item whose id matches editing shows the text field, so at most one item is
            // editable at a time.
            if (editing == text(item, "id")) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    textStyle = MXFont.body(16),
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("本人更正") },
                )
                // Saving needs a non-blank draft. Because done runs only on success, a failed save
                // leaves the editor open with the draft intact.
                PortraitAction("保存纠正", Icons.Outlined.Check, primary = true, enabled = !busy && draft.isNotBlank()) {
                    update(owner, scope, { error = it }, busy, { busy = it }, { notice = it }, refresh, draft, { changed }, { changed = it }, item, false) { editing = null }
                }
                PortraitAction("取消编辑", Icons.Outlined.Close, primary = false, enabled = !busy) { editing = null }
            } else {
                MarkdownText(text(item, "content"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PortraitAction("纠正", Icons.Outlined.Edit, primary = false, enabled = !busy) {
                        // Starting an edit seeds the draft with the item's current content and
                        // drops any draft for another item.
                        editing = text(item, "id")
                        draft = text(item, "content")
                    }
                    // Once an item's status is user_confirmed, its confirm button is no longer
                    // offered.
                    if (text(item, "status") != "user_confirmed") {
                        PortraitAction("确认符合", Icons.Outlined.Check, primary = false, enabled = !busy) {
                            // The draft is passed here as well, but with confirm true the content
                            // is not sent.
                            update(owner, scope, { error = it }, busy, { busy = it }, { notice = it }, refresh, draft, { changed }, { changed = it }, item, true) { editing = null }
                        }
                    }
                }
            }
        }
        // A report matches when any linked_dimensions entry equals "group.key"; for example, group
        // "psych" and key "openness" need "psych.openness".
        val questionnaire = data.assessments.filter { report ->
            dimension == null || objects(report, "linked_dimensions").any { text(it, "dimension") == "${dimension.group}.${dimension.key}" }
        }
        questionnaire.forEach { report ->
            HorizontalDivider(color = MXTheme.folioRule)
            Text(text(report, "title"), style = MXFont.heading(20))
            // Replacing T with a space and keeping 16 characters turns an ISO-style timestamp into
            // date, hours and minutes.
            PortraitBody("问卷结果 · " + text(report, "created_at").replace('T', ' ').take(16), true)
            PortraitBody(text(report, "summary").ifBlank { "本人提交的自我报告。若不符合当前状态，可返回画像重新测评。" }, false)
        }
        // Chart sources appear only in the all-dimensions view.
        if (dimension == null && data.charts.isNotEmpty()) {
            HorizontalDivider(color = MXTheme.folioRule)
            PortraitHeadingSources(data)
        }
    }
}

/** Confirms or corrects one of the owner's profile items, as long as the owner is still signed in. */
private fun update(
    owner: String,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setNotice: (String?) -> Unit,
    refresh: () -> Unit,
    content: String,
    changed: () -> Map<String, JsonObject>,
    setChanged: (Map<String, JsonObject>) -> Unit,
    original: JsonObject,
    confirm: Boolean,
    done: () -> Unit,
) {
    // The session's second value must equal owner, and its first value is sent as the credential.
    // With no session or another account, the error is shown and nothing is sent.
    val session = AppGraph.tokenStore.session()?.takeIf { it.second == owner }
        ?: run { setError("请先登录当前账号"); return }
    // The request is skipped silently when PortraitModel.isSelf rejects the item or when the busy
    // value captured at composition is already true.
    if (!PortraitModel.isSelf(original, owner) || busy) return
    setBusy(true); setError(null); setNotice(null)
    scope.launch {
        try {
            // The id is URL-encoded so it forms a single path segment.
            val encoded = URLEncoder.encode(text(original, "id"), "UTF-8")
            val result = if (confirm) {
                AppGraph.branoVioApi.postData("/xuanjizi/memory/profile-items/$encoded/confirm", buildJsonObject { put("action", "confirm"); put("subject_scope", "primary_user") }, session.first)
            } else {
                AppGraph.branoVioApi.patch(
                    "/xuanjizi/memory/profile-items/$encoded",
                    buildJsonObject { put("content", content.trim()); put("subject_scope", "primary_user") },
                    ApiEnvelope.serializer(JsonObject.serializer()),
                    session.first,
                ).let { envelope ->
                    if (!envelope.success) throw ApiException.Decoding
                    envelope.data
                }
            }
            // Ignore the result if the account changed while the request was running.
            if (AppGraph.tokenStore.session() != session) return@launch
            // The reply must carry a profile_item with the same id; otherwise the result is
            // treated as a decoding failure.
            val updatedItem = obj(result, "profile_item")
                .takeIf { text(it, "id") == text(original, "id") } ?: throw ApiException.Decoding
            // Adding the pair replaces any earlier override for that id.
            setChanged(changed() + (text(updatedItem, "id") to updatedItem))
            done()
            setNotice("依据已更新。画像会按服务端最新结果刷新。")
            refresh()
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine, and the finally
            // block still clears busy.
            if (error is kotlinx.coroutines.CancellationException) throw error
            // The error is shown only if the same session is still active.
            if (AppGraph.tokenStore.session() == session) setError(ApiException.friendly(error))
        } finally {
            setBusy(false)
        }
    }
}

@Composable
private fun PortraitHeadingSources(data: PortraitData) {
    Text("命盘依据", style = MXFont.heading(20))
    data.charts.values.forEach { chart ->
        PortraitBody(chart.record.title + " · 本人", true)
    }
    PortraitBody("命理结构只使用本人本命盘。心理模块另以问卷和对话作为依据。", true)
}
