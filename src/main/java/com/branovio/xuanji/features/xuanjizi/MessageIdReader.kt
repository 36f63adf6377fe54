/*
 * Private lambda giving a message's id, the same mapping as messageIdGetter.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.MessageEntity

private val messageIdReader = { message: MessageEntity -> message.id }
