/*
 * Stores the reported artifact ids with duplicates removed in first-seen order, so [a, b, a]
 * becomes [a, b].
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.runtime.MutableState

internal fun visibleArtifactIdsHandler(
    visibleArtifactIdsState: MutableState<List<String>>,
): (List<String>) -> Unit = { artifactIds ->
    visibleArtifactIdsState.value = artifactIds.distinct()
}
