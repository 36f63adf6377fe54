/*
 * Fetches the birth profile via BirthProfileFetch wrapped in repository.optional under the "birth"
 * key, then publishes it into the shared current data under the mutex with a transform that
 * replaces only the birth field.
 */
package com.branovio.xuanji.features.archive

import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

internal class BirthTask(
    private val repository: PortraitRepository,
    private val token: String,
    private val notices: ConcurrentHashMap<String, String>,
    private val lock: Mutex,
    private val current: Ref.ObjectRef<PortraitData>,
    private val onProgress: suspend (PortraitData) -> Unit,
) {
    suspend fun run(): JsonObject? {
        val birth = repository.optional(
            notices,
            "birth",
        ) {
            BirthProfileFetch(repository, token).run()
        }
        repository.publish(
            lock = lock,
            current = current,
            notices = notices,
            onProgress = onProgress,
            keys = setOf("birth"),
        ) {
            it.copy(birth = birth)
        }
        // The caller gets the same value that was published, without reading current again.
        return birth
    }
}
