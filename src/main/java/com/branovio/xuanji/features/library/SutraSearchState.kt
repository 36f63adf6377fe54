/*
 * Immutable search snapshot: the query, its results, a loading flag and an optional error message.
 */
package com.branovio.xuanji.features.library

internal data class SutraSearchState<T>(
    val query: String = "",
    val results: List<T> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
