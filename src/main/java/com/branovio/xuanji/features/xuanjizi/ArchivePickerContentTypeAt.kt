/*
 * Resolves a list index to the content type computed for the item at that position.
 */
package com.branovio.xuanji.features.xuanjizi

/**
 * 按索引取存档选择器列表中的元素，并返回 `contentType` 为其算出的值。与 [ArchivePickerKeyAt] 对称。
 */
class ArchivePickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items fails in the list lookup, before contentType runs.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
