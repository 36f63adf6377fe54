/*
 * Supplies a function that ignores its argument and always yields null.
 */
package com.branovio.xuanji.features.xuanjizi

/**
 * 存档选择器列表项的默认 contentType：对任何元素都返回 null。
 */
object ArchivePickerNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
