/*
 * Private function value that maps a message entity to its id.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.MessageEntity

private val messageIdGetter = { message: MessageEntity -> message.id }
