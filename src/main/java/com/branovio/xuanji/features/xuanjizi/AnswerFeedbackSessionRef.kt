/*
 * Wraps a TokenStore as a zero-argument function that returns its session pair, so callers can
 * read the current session each time they invoke it.
 */
package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.storage.TokenStore
import kotlin.jvm.internal.FunctionReferenceImpl

private class AnswerFeedbackSessionRef(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    TokenStore::class.java,
    "session",
    "session()Lkotlin/Pair;",
    0
), () -> Pair<String?, String?> {
    override fun invoke(): Pair<String?, String?> =
        (receiver as TokenStore).session()
}
