/*
 * Deletes a conversation's messages and then the conversation row itself, packaged as a suspending
 * block for the view model to run.
 */
package com.branovio.xuanji.features.xuanjizi

private class DeleteConversationBlock(
    private val viewModel: XuanjiziViewModel,
    private val id: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.database.conversations().deleteMessages(id)
        viewModel.database.conversations().deleteConversation(id)
    }
}
