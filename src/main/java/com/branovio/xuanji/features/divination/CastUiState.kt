/*
 * Holds whether a cast request is running and its latest error.
 */
package com.branovio.xuanji.features.divination

data class CastUiState(
    val loading: Boolean = false,
    val error: String? = null,
)
