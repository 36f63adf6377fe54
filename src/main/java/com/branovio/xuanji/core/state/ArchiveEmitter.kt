/*
 * Relays each list the repository's archives flow yields for one id into the calling collector,
 * suspending until that flow ends.
 */
package com.branovio.xuanji.core.state

import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.core.storage.BranoVioRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<ArchiveEntity?>>.emitArchives(repository: BranoVioRepository, archiveId: String) {
    emitAll(repository.archives(archiveId))
}
