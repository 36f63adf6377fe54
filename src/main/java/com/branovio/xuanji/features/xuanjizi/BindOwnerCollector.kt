/*
 * Copies each emitted conversation list into the UI state's histories, but only while the view
 * model's owner still equals the owner this collector was created for.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class BindOwnerCollector(
    private val viewModel: XuanjiziViewModel,
    private val expectedOwner: String
) : FlowCollector<List<ConversationEntity>> {
    override suspend fun emit(value: List<ConversationEntity>) {
        if (viewModel.owner == expectedOwner) viewModel._ui.update { it.copy(histories = value) }
    }
}
