package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.BranoVioApiClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class PortraitRepository(
    private val api: BranoVioApiClient,
) {
    suspend fun load(
        owner: String,
        token: String,
        onProgress: suspend (PortraitData) -> Unit = {},
    ): PortraitData = withContext(Dispatchers.IO) {
        val birth: JsonObject = fetchBirth(api, owner, token)
        // Indices 0 to 3 are read below.
        val chartTasks: List<Deferred<List<JsonObject>>> = startChartTasks(api, birth, token)
        // Written by the concurrent chart fills.
        val notices = ConcurrentHashMap<String, String>()
        val lock = Mutex()
        var current = emptyPortrait(owner)

        // Fills the given chart targets and publishes the merged portrait under the lock
        suspend fun loadCharts(charts: List<JsonObject>, targets: Set<String>) {
            val filled = fillCharts(api, birth, owner, token, charts, targets, notices)
            // Makes each read-merge-write of current atomic, so concurrent loads never drop each
            // other's charts and onProgress calls never overlap.
            lock.withLock {
                current = current.withCharts(filled)
                onProgress(current)
            }
        }

        val assessmentTask = async {
            val data: suspend () -> JsonObject = {
                api.getData("/xuanjizi/memory/profile-assessments?subject_scope=primary_user", token)
            }
            // A failed assessment request yields null rather than failing the whole load.
            runCatching { data() }.getOrNull()
        }

        // Bazi combines the first two chart sources
        launch { loadCharts(chartTasks[0].await() + chartTasks[1].await(), setOf("bazi")) }
        launch { loadCharts(chartTasks[2].await(), setOf("ziwei")) }
        launch { loadCharts(chartTasks[3].await(), setOf("qizheng")) }

        val assessments = assessmentTask.await()
        // Waits for the chart launches so the returned portrait includes every chart, not just
        // those already finished.
        coroutineContext.job.children.forEach { it.join() }
        lock.withLock {
            current = current.withAssessments(assessments)
            current
        }
    }
}
