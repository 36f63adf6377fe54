/*
 * Passes each emitted scroll position straight to the view model's saveScroll.
 */
package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

private class ScrollSaveCollector(private val model: CastViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = model.saveScroll(value)
}
