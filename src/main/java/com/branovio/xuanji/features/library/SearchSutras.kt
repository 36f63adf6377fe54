/*
 * Hands the query unchanged to the library service and returns its result list.
 */
package com.branovio.xuanji.features.library

import android.content.Context

fun searchSutras(context: Context, query: String): List<SutraLibraryService.SearchResult> =
    SutraLibraryService.search(context, query)
