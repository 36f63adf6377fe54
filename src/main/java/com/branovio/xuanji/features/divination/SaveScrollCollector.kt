package com.branovio.xuanji.features.divination

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted scroll position to the view model.
/**
 * 将收到的滚动位置交给 CastViewModel 保存
 */
internal class SaveScrollCollector(private val model: CastViewModel) : FlowCollector<Int> {
    /**
     * Every emitted position is saved as received; repeats are not filtered here.
     */
    override suspend fun emit(value: Int) {
        model.saveScroll(value)
    }
}
