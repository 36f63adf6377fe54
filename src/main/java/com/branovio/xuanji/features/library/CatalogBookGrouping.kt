/*
 * Feeds catalog books into Kotlin's Grouping aggregations, such as eachCount or fold, keyed by
 * category id.
 */
package com.branovio.xuanji.features.library

import kotlin.collections.Grouping

internal class CatalogBookGrouping(
    private val source: Iterable<SutraLibraryService.CatalogBook>,
) : Grouping<SutraLibraryService.CatalogBook, String> {

    override fun keyOf(element: SutraLibraryService.CatalogBook): String = element.categoryId

    /**
     * Each aggregation gets a fresh iterator over source.
     */
    override fun sourceIterator(): Iterator<SutraLibraryService.CatalogBook> = source.iterator()
}
