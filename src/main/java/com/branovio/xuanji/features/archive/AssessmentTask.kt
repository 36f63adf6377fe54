/*
 * Fetches assessment data through repository.optional under the "assessments" key, then passes
 * repository.publish the mutex, the shared current reference, notices, the progress callback and a
 * transform that copies the data with a new assessments list.
 */
package com.branovio.xuanji.features.archive

import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

internal class AssessmentTask(
    private val repository: PortraitRepository,
    private val token: String,
    private val notices: ConcurrentHashMap<String, String>,
    private val owner: String,
    private val lock: Mutex,
    private val current: Ref.ObjectRef<PortraitData>,
    private val onProgress: suspend (PortraitData) -> Unit,
) {
    suspend fun run() {
        val assessments = repository.optional(
            notices,
            "assessments",
        ) {
            repository.assessmentData(token)
        }
        repository.publish(
            lock = lock,
            current = current,
            notices = notices,
            onProgress = onProgress,
            keys = setOf("assessments"),
        ) {
            // Entries for which PortraitModel.isSelf is false for owner are dropped before the
            // list is stored.
            it.copy(assessments = assessments.objects("assessments").filter { item -> PortraitModel.isSelf(item, owner) })
        }
    }
}
