package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

/**
 * 将收到的滚动位置交给 CastViewModel 保存
 */
private class SaveScrollCollector(private val model: CastViewModel) : FlowCollector<Int> {
    /**
     * Every emitted position is saved, in order, with no filtering or debouncing.
     */
    override suspend fun emit(value: Int) {
        model.saveScroll(value)
    }
}
