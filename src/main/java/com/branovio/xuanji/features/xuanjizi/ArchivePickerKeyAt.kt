/*
 * Resolves a list index to the key that the supplied function computes for that item.
 */
package com.branovio.xuanji.features.xuanjizi

/** 按索引取存档选择器列表中的元素，并返回 `key` 为其算出的值。 */
class ArchivePickerKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
