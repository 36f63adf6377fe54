/*
 * Publishes each emitted message list to the UI state, ignoring lists that arrive after the owner
 * or the open session has changed.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.jsonObject

internal class ObserveMessagesCollector(
    private val viewModel: XuanjiziViewModel,
    private val account: String,
    private val session: String,
    private val scope: CoroutineScope
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        if (viewModel.owner == account && viewModel._ui.value.sessionId == session) {
            // Open answer feedback stays open only while its message is still stored as an
            // assistant message whose metadata parses and matches.
            viewModel.answerFeedback.state.value.messageId?.let { messageId ->
                val persisted = value.firstOrNull { it.id == messageId && it.role == "assistant" }
                val metadata = persisted?.let {
                    // Unparsable metadata becomes null and closes the feedback instead of failing
                    // the collector.
                    runCatching { viewModel.json.parseToJsonElement(it.metadataJson).jsonObject }.getOrNull()
                }
                if (persisted == null || metadata == null || !viewModel.answerFeedback.matchesMessage(messageId, metadata)) {
                    viewModel.answerFeedback.close()
                }
            }
            viewModel._ui.update { it.copy(messages = value) }
        }
    }
}
