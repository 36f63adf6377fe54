/*
 * Renders one chat message and its attachments in the conversation. Bubble reads a MessageEntity's
 * metadata JSON to decide which action buttons to show: a supplement form, a module shortcut, a
 * deep report offer, sources and feedback. Those buttons open ChatDetailSheet bottom sheets.
 * inlineConversationArchives decides which linked archives appear under which message, so each
 * archive is drawn once with ConversationArchiveCard. artifactIds parses the linked-id JSON for
 * both paths. Open/closed sheet flags are saved per owner and message id.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.R
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.design.MarkdownText
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.MessageEntity
import com.branovio.xuanji.features.archive.ArchiveBoard
import com.branovio.xuanji.features.divination.board.BaziBoardView
import com.branovio.xuanji.features.divination.board.ExpandedBoardButton

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * With the avatar, shows the seal image and the name as a heading. Without it, shows only a
 * smaller secondary-colour label marked as AI generated. Bubble uses the bare form above assistant
 * text and the avatar form above archives shown under a user message.
 */
@Composable
fun ChatAssistantIdentity(withAvatar: Boolean = true) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (withAvatar) {
            Image(painterResource(R.drawable.xuanjizi_folio_seal), null, Modifier.size(32.dp).clip(CircleShape), contentScale = ContentScale.Fit)
        }
        Text(
            if (withAvatar) "玄机子" else "玄机子 · AI 生成",
            style = if (withAvatar) MXFont.heading(18) else MXFont.body(14),
            color = if (withAvatar) MXTheme.inkBlack else MXTheme.textSecondary,
        )
    }
}

/**
 * The callbacks receive the data they need from this composable. onClarify gets the form response
 * object and display text. onNatalResume gets the question and display text. onDeepReport gets the
 * artifact id and focus prompt. openArchives gets the full linked id list, duplicates included.
 */
@Composable
fun Bubble(
    message: MessageEntity,
    owner: String,
    openModule: (DivinationModule) -> Unit,
    clarificationEnabled: Boolean,
    onClarify: (JsonObject, String) -> Unit,
    onNatalResume: (String, String) -> Unit,
    onDeepReport: (String, String) -> Unit,
    onFeedback: (() -> Unit)? = null,
    feedbackEnabled: Boolean = true,
    inlineArchives: List<ArchiveEntity> = emptyList(),
    openArchives: (List<String>) -> Unit,
) {
    // Only the role "user" is treated as the user's message; any other role renders as the
    // assistant. linked is reparsed only when the JSON string changes.
    val user = message.role == "user"; val linked = remember(message.artifactIdsJson) { artifactIds(message.artifactIdsJson) }
    // Malformed or non-object metadata becomes null, which hides every metadata-driven button and
    // sheet instead of throwing.
    val metadata = remember(message.metadataJson) { runCatching { AppGraph.json.parseToJsonElement(message.metadataJson).jsonObject }.getOrNull() }
    // clarification_form is consulted only when interaction_request is absent. If
    // interaction_request is present but not an object, request is null even when
    // clarification_form exists.
    val request = (metadata?.get("interaction_request") ?: metadata?.get("clarification_form")) as? JsonObject
    // A missing snapshot or array gives an empty list. Non-object entries and items with a blank
    // display_label are dropped, so the count shown on the sources button matches the rows in the
    // sheet.
    val evidence = remember(metadata) { (((metadata?.get("cognition_snapshot") as? JsonObject)?.get("evidence_items") as? JsonArray) ?: emptyList<JsonElement>()).filterIsInstance<JsonObject>().filter { it.text("display_label").isNotBlank() } }
    // Keying on owner and message id makes another message or owner start with the sheet closed,
    // while the flag survives recreation.
    var showSources by rememberSaveable(owner, message.id) { mutableStateOf(false) }
    // The request_id key also resets the flag when a new request arrives on the same message.
    var showForm by rememberSaveable(owner, message.id, request?.text("request_id")) {
        mutableStateOf(false)
    }
    // The holder is keyed per owner and request at the form sheet, so half-filled fields survive
    // closing and reopening the sheet for the same request.
    val formState = rememberSaveableStateHolder()
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        // The user's text sits in a tinted box capped at 322dp and is aligned to the end by the
        // outer Column.
        if (user) Surface(
            modifier = Modifier.widthIn(max = 322.dp),
            shape = RoundedCornerShape(7.dp),
            color = MXTheme.paperMuted.copy(alpha = .26f),
        ) {
            MarkdownText(
                markdown = message.content,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                color = MXTheme.inkBlack,
                fontSize = 16f,
                lineHeight = 25f,
            )
        }
        else {
            ChatAssistantIdentity(withAvatar = false)
            // Blank assistant text is skipped, e.g. a message that only carries a form request
            // still shows its buttons.
            if (message.content.isNotBlank()) MarkdownText(
                markdown = message.content,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                color = MXTheme.inkBlack,
                fontSize = 16f,
                lineHeight = 25f,
            )
        }
        if (inlineArchives.isNotEmpty()) Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Under a user message the cards get the avatar identity so they read as the
            // assistant's reply.
            if (user) ChatAssistantIdentity()
            inlineArchives.forEach { ConversationArchiveCard(it) }
        }
        if (!user) {
            // && binds tighter than ||. The form button needs a non-blank request_id and either (a
            // blank or clarification_form kind with a fields array) or a natal kind. Example: kind
            // clarification_form without fields falls to the module shortcut branch.
            if (request?.text("request_id")?.isNotBlank() == true &&
                (request.text("kind") in setOf("", "clarification_form") && request["fields"] is JsonArray ||
                    request.text("kind") in setOf("natal_candidate_confirmation", "natal_birth_profile"))
            ) {
                OutlinedButton(onClick = { showForm = true }, modifier = Modifier.heightIn(min = 48.dp).testTag("chat-supplement-${message.id}"), enabled = clarificationEnabled, shape = RoundedCornerShape(6.dp)) { Text("补充资料") }
            } else {
                // A non-blank system on the request wins over the metadata's suggested_system. An
                // unrecognised or missing value makes fromRaw yield no button.
                val system = request?.text("system")?.takeIf { it.isNotBlank() } ?: metadata?.text("suggested_system")
                DivinationModule.fromRaw(system)?.let { TextButton(onClick = { openModule(it) }, enabled = clarificationEnabled) { Text("补充${it.title}信息", style = MXFont.body(16)) } }
            }
            // The deep report button needs a non-blank artifact_id. A blank focus is replaced by a
            // default prompt asking for a full report with grounds and uncertainty.
            val offer = metadata?.get("chart_consent_offer") as? JsonObject
            val artifact = offer?.text("artifact_id").orEmpty()
            if (artifact.isNotBlank()) TextButton(
                onClick = {
                    val focus = offer?.text("focus").orEmpty()
                    onDeepReport(
                        artifact,
                        focus.ifBlank { "请生成完整解盘报告，并说明依据与不确定性。" },
                    )
                },
                enabled = clarificationEnabled,
            ) { Text("综合这些信息深度解盘") }
        }
        // Assistant messages always offer the button when ids are linked. User messages offer it
        // only if some distinct linked id is not shown inline. Example: linked [a,b,a] with inline
        // [A] gives 1 < 2, so it is shown; with inline [A,B], 2 < 2 fails, so it is hidden.
        if (linked.isNotEmpty() && (!user || inlineArchives.size < linked.distinct().size)) TextButton(onClick = { openArchives(linked) }) { Text("查看盘") }
        // The row is drawn only if at least one of its two buttons will appear, so no empty row
        // takes up spacing.
        if (!user && (evidence.isNotEmpty() || message.content.isNotBlank() && onFeedback != null)) Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (evidence.isNotEmpty()) TextButton(
                onClick = { showSources = true },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Icon(
                    Icons.Outlined.Description,
                    null,
                    Modifier.size(19.dp),
                    tint = MXTheme.textSecondary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "查看来源 · ${evidence.size}",
                    style = MXFont.body(14),
                    color = MXTheme.textSecondary,
                )
            }
            // Without a callback the feedback button is absent; feedbackEnabled only greys it out.
            if (message.content.isNotBlank() && onFeedback != null) TextButton(
                onClick = onFeedback,
                modifier = Modifier.heightIn(min = 48.dp).testTag("answer-feedback-${message.id}"),
                enabled = feedbackEnabled,
            ) { Text("有用 / 没帮助") }
        }
    }
    // The sheets are placed after the Column rather than inside it; each appears only while its
    // flag is true.
    if (showSources) ChatDetailSheet("回答来源", { showSources = false }) {
        Text(
            "以下为本轮服务返回的依据记录。可用不代表已经采用，请结合使用状态阅读。",
            color = MXTheme.textSecondary,
            style = MXFont.body(14),
        )
        evidence.forEachIndexed { index, item ->
            Text("${index + 1}. ${item.text("display_label")}", style = MXFont.body(16), color = MXTheme.inkBlack)
            // The checks run in order, so an unavailable item reads as unavailable even if it is
            // flagged used. Only the exact text "true" counts as set.
            val status = when { item.text("available") != "true" -> "当前不可用"; item.text("used") == "true" -> "本轮已采用"; item.text("read") == "true" -> "已读取，未作为依据"; else -> "未读取" }
            Text(status, style = MXFont.body(14), color = MXTheme.textSecondary)
            HorizontalDivider(color = MXTheme.folioRule)
        }
    }
    // request is rechecked because the flag is saved and could outlive a metadata change that
    // removed the request.
    if (showForm && request != null) ChatDetailSheet("补充资料", { showForm = false }) {
        formState.SaveableStateProvider("$owner:${request.text("request_id")}") {
            // The natal kinds go to NatalInteractionForm; every other kind goes to
            // ClarificationForm. Both callbacks close the sheet before forwarding the result.
            if (request.text("kind") in setOf(
                    "natal_candidate_confirmation",
                    "natal_birth_profile",
                )
            ) NatalInteractionForm(request, owner, clarificationEnabled, { question, display ->
                showForm = false; onNatalResume(question, display)
            })
            else ClarificationForm(request, clarificationEnabled, { response, display ->
                showForm = false; onClarify(response, display)
            })
        }
    }
}
/**
 * A malformed or non-array value yields an empty list. Non-primitive entries and blank strings are
 * dropped, while order and duplicates are kept, e.g. ["a", 1, "", {}] gives ["a", "1"].
 */
fun artifactIds(value: String) = runCatching { Json.parseToJsonElement(value).jsonArray.mapNotNull { (it as? JsonPrimitive)?.content?.takeIf(String::isNotBlank) } }.getOrDefault(emptyList())

/**
 * Every message gets an entry, possibly empty, in message order. Ids with no matching archive are
 * skipped. Because the dedup set is shared, a later message and a repeated id within one message
 * both lose archives already listed. Example: m1 links [a] and m2 links [a,b], giving m1 [A] and
 * m2 [B].
 */
internal fun inlineConversationArchives(
    messages: List<MessageEntity>,
    archives: Map<String, ArchiveEntity>,
): Map<String, List<ArchiveEntity>> {
    // An archive is listed only under the first message that links it.
    val displayed = LinkedHashSet<String>()
    return LinkedHashMap<String, List<ArchiveEntity>>().also { result ->
        messages.forEach { message ->
            result[message.id] = artifactIds(message.artifactIdsJson)
                .mapNotNull { archives[it] }
                .filter { displayed.add(it.localId) }
        }
    }
}

/**
 * The board is drawn only when the system maps to a module and the stored result parses to a
 * non-empty object; otherwise a note says no full board can be restored.
 */
@Composable
internal fun ConversationArchiveCard(
    archive: ArchiveEntity,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
    removeEnabled: Boolean = true,
) {
    val module = remember(archive.system) { DivinationModule.fromRaw(archive.system) }
    // Unparseable or non-object result JSON becomes null and takes the fallback text path.
    val result = remember(archive.resultJson) { runCatching { AppGraph.json.parseToJsonElement(archive.resultJson).jsonObject }.getOrNull() }
    Surface(
        modifier = modifier.fillMaxWidth().testTag("conversation-chart-${archive.localId}"),
        shape = RoundedCornerShape(5.dp),
        color = MXTheme.paperWhite.copy(alpha = .75f),
        border = BorderStroke(.7.dp, MXTheme.folioRule),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Missing pieces fall back to generic labels: an unknown module becomes 命盘, and a
                // blank subject name becomes 未指定命主.
                Text(
                    "${module?.title ?: "命盘"} · ${archive.subjectDisplayName?.takeIf(String::isNotBlank) ?: "未指定命主"}",
                    Modifier.weight(1f),
                    style = MXFont.display(22),
                    color = MXTheme.inkBlack,
                )
                // The expand button uses the same condition as the inline board, so it never opens
                // an empty board.
                if (module != null && result != null && result.isNotEmpty()) ExpandedBoardButton(
                    module,
                    FlexValue(result),
                    "放大盘面",
                )
            }
            Text(
                archive.title,
                style = MXFont.body(14),
                color = MXTheme.textSecondary,
            )
            if (module != null && result != null && result.isNotEmpty()) Column(
                modifier = Modifier.testTag("conversation-chart-board-${archive.localId}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // BAZI gets its dedicated pillar view; every other module goes through
                // ArchiveBoard.
                if (module == DivinationModule.BAZI) {
                    BaziBoardView(
                        FlexValue(result),
                        Modifier.testTag("bazi-conversation-pillars"),
                        true,
                    )
                } else ArchiveBoard(module, FlexValue(result))
            } else Text(
                "这份档案没有可恢复的完整盘面。",
                style = MXFont.body(14),
                color = MXTheme.textSecondary,
            )
            // The remove action exists only when the caller passes onRemove; Bubble never does, so
            // chat cards are read-only.
            onRemove?.let {
                TextButton(
                    onClick = it,
                    modifier = Modifier.align(Alignment.End)
                        .testTag("conversation-chart-remove-${archive.localId}"),
                    enabled = removeEnabled,
                ) { Text("取消关联并删除") }
            }
        }
    }
}

/**
 * Shared modal used for sources and forms. Swiping, tapping the scrim and the close icon all call
 * close, so the caller must clear its own flag there or the sheet stays. skipPartiallyExpanded
 * opens it fully. The column scrolls and pads for the keyboard and navigation bar so form fields
 * stay reachable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatDetailSheet(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MXTheme.paperCream) {
        Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(title, Modifier.weight(1f), style = MXFont.title(24), color = MXTheme.inkBlack)
                IconButton(onClick = close) { Icon(Icons.Default.Close, "关闭$title") }
            }
            content()
            Spacer(Modifier.height(12.dp))
        }
    }
}
