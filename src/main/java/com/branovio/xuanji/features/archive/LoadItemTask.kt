/*
 * Loads the profile items and passes publish only the rows that belong to the owner, along with
 * the lock and the "evidence" key, so items for other subjects never reach the shared state.
 */
package com.branovio.xuanji.features.archive

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

internal suspend fun loadItemTask(
    repository: PortraitRepository,
    token: String,
    notices: ConcurrentHashMap<String, String>,
    owner: String,
    lock: Mutex,
    current: Ref.ObjectRef<PortraitData>,
    onProgress: suspend (PortraitData) -> Unit
) {
    val profile = optional(notices, "evidence") { repository.fetchProfileItems(token) }
    publish(lock, current, notices, onProgress, setOf("evidence")) {
        it.copy(items = objects(profile, "items").filter { row -> PortraitModel.isSelf(row, owner) })
    }
}
