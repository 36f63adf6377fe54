package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted scroll position to the view model.
internal class BaziFormScreenScrollCollector(private val model: CastViewModel) : FlowCollector<Int> {
  /**
   * Runs once per collected value; each scroll position is saved in emission order.
   */
  override suspend fun emit(value: Int) {
    model.saveScroll(value)
  }
}
