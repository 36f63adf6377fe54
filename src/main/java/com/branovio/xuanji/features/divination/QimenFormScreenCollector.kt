/*
 * Flow collector that passes each emitted Int to the view model's saveScroll, in emission order.
 */
package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

private class QimenFormScreenCollector(private val viewModel: CastViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = viewModel.saveScroll(value)
}
