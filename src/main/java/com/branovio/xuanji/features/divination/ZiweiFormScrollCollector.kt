package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

// Saves each emitted scroll position of the Ziwei form into the view model.
internal class ZiweiFormScrollCollector(private val casting: CastViewModel) : FlowCollector<Int> {
    /**
     * Every emitted position is saved unchanged, including repeats of the previous value.
     */
    override suspend fun emit(value: Int) {
        casting.saveScroll(value)
    }
}
