package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

/** Passes each collected scroll position on to the view model. */
private class QizhengScrollCollector(
    private val model: CastViewModel,
) : FlowCollector<Int> {
    /**
     * Nothing is filtered here, so repeated positions are saved again.
     */
    override suspend fun emit(value: Int) {
        model.saveScroll(value)
    }
}
