/*
 * Builds a user's portrait by reading the birth profile, the chart lists of four divination
 * systems and the profile assessments from the API, then merging them into an immutable
 * PortraitData step by step. load reads the birth profile first and starts one list request per
 * system in parallel. It then fills each target chart in its own coroutine and publishes every
 * merged result through onProgress under a shared Mutex, so updates never interleave. A chart that
 * fails to load or validate is dropped and leaves a notice keyed by system, while cancellation and
 * Unauthorized errors propagate. Assessments are merged last, after all child jobs have finished.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.divination.ChartResultValidator
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlin.jvm.internal.Ref

class PortraitRepository(
    val api: BranoVioApiClient,
) {
    suspend fun load(
        owner: String,
        token: String,
        onProgress: suspend (PortraitData) -> Unit = {},
    ): PortraitData = withContext(Dispatchers.IO) {
        // The birth profile is needed to pick the matching chart rows, so it is read before any
        // chart task starts.
        val birth: JsonObject = fetchBirth(api, owner, token)
        // The tasks are indexed in the order bazi, sizhu, ziwei, qizheng, and the launches below
        // rely on those indices.
        val chartTasks: List<Deferred<List<JsonObject>>> = startChartTasks(api, birth, token)
        // Several chart fills write here at the same time, so the map must be concurrent.
        val notices = ConcurrentHashMap<String, String>()
        val lock = Mutex()
        // After the launches start, current is read and replaced only while the lock is held.
        var current = emptyPortrait(owner)

        // Fills the given chart targets and publishes the merged portrait under the lock
        suspend fun loadCharts(charts: List<JsonObject>, targets: Set<String>) {
            val filled = fillCharts(api, birth, owner, token, charts, targets, notices)
            lock.withLock {
                current = current.withCharts(filled)
                onProgress(current)
            }
        }

        // A failed assessment read becomes null, which makes withAssessments keep the portrait
        // unchanged.
        val assessmentTask = async {
            runCatching {
                api.getData("/xuanjizi/memory/profile-assessments?subject_scope=primary_user", token)
            }.getOrNull()
        }

        // Bazi combines the first two chart sources
        launch { loadCharts(chartTasks[0].await() + chartTasks[1].await(), setOf("bazi")) }
        // Each system publishes as soon as its own list arrives, so progress can come in any
        // order.
        launch { loadCharts(chartTasks[2].await(), setOf("ziwei")) }
        launch { loadCharts(chartTasks[3].await(), setOf("qizheng")) }

        val assessments = assessmentTask.await()
        // Joins every child of this scope, including the three chart launches. Without this, the
        // final portrait could be returned before some charts were merged.
        coroutineContext.job.children.forEach { it.join() }
        // Taking the lock ensures the last chart merge is complete before assessments are added
        // and the result is returned.
        lock.withLock {
            current = current.withAssessments(assessments)
            current
        }
    }

    suspend fun optional(
        notices: ConcurrentHashMap<String, String>,
        key: String,
        block: suspend () -> JsonObject,
    ): JsonObject = com.branovio.xuanji.features.archive.optional(notices, key, block)

    suspend fun publish(
        lock: Mutex,
        current: Ref.ObjectRef<PortraitData>,
        notices: ConcurrentHashMap<String, String>,
        onProgress: suspend (PortraitData) -> Unit,
        keys: Set<String>,
        transform: (PortraitData) -> PortraitData,
    ) = com.branovio.xuanji.features.archive.publish(lock, current, notices, onProgress, keys, transform)

    suspend fun assessmentData(token: String): JsonObject =
        api.getData("/xuanjizi/memory/profile-assessments?subject_scope=primary_user", token)

    suspend fun fetchInsight(token: String, owner: String): JsonObject = InsightFetch(this, token, owner).run()

    suspend fun latestBirth(token: String): JsonObject = BirthProfileFetch(this, token).run()

    // Without a chart row this lists the system's artifacts; with one it reads that chart's
    // detail, which must echo the row, be the owner's own natal chart of the same birth and
    // carry a valid board.
    suspend fun chart(token: String, system: String, chart: JsonObject?): JsonObject {
        // With no row, every page of the system's artifacts is wrapped in an object under
        // "artifacts".
        if (chart == null) return buildJsonObject { put("artifacts", JsonArray(api.getAllPages("/divination/artifacts?system=$system", "artifacts", token))) }
        val id = text(chart, "id")
        val data = api.getData("/divination/artifacts/${URLEncoder.encode(id, "UTF-8")}", token)
        val artifact = obj(data, "artifact")
        // Any mismatch throws ApiException.Decoding, which fillCharts turns into a notice for that
        // system.
        if (text(artifact, "id") != id || !NatalProfile.includes(artifact) || !PortraitModel.sameBirth(obj(artifact, "input"), obj(chart, "input"))) throw ApiException.Decoding
        val engine = obj(obj(data, "payload"), "engine_result")
        // A canonical name that maps to no DivinationModule is also treated as a decoding failure.
        ChartResultValidator.requireValid(DivinationModule.fromRaw(NatalProfile.canonical(system)) ?: throw ApiException.Decoding, engine)
        // A qizheng board must list exactly 28 mansions, so a board with 27 is rejected.
        if (system == "qizheng" && objects(engine, "mansions").size != 28) throw ApiException.Decoding
        return data
    }

    suspend fun portrait(token: String, owner: String): JsonObject = fetchInsight(token, owner)

    suspend fun assessments(token: String, owner: String): JsonObject = assessmentData(token)

    suspend fun items(token: String, owner: String): JsonObject = fetchProfileItems(token)
}

/** A chart detail read by chart(); an empty detail (a failed read) gives null. */
internal fun portraitChart(owner: String, system: String, data: JsonObject): PortraitChart? {
    val artifact = obj(data, "artifact").takeIf { it.isNotEmpty() } ?: return null
    // A chart that is not the owner's own yields null, and fillCharts drops it without recording a
    // notice.
    if (!PortraitModel.isSelf(artifact, owner)) return null
    val id = text(artifact, "id")
    val engine = obj(obj(data, "payload"), "engine_result")
    // localId and clientRequestId are both "$owner:$id"; for example, owner "u1" and id "a9" give
    // "u1:a9". createdAt is the time this entry was built.
    return PortraitChart(
        ArchiveEntity(
            localId = "$owner:$id",
            ownerKey = owner,
            clientRequestId = "$owner:$id",
            cloudId = id,
            system = NatalProfile.canonical(system),
            title = text(artifact, "title"),
            summary = text(artifact, "summary"),
            inputJson = obj(artifact, "input").toString(),
            resultJson = engine.toString(),
            subjectScope = "primary_user",
            createdAt = System.currentTimeMillis(),
            syncState = "synced",
        ),
        engine,
    )
}

internal suspend fun fetchBirth(api: BranoVioApiClient, owner: String, token: String): JsonObject =
    api.getData("/xuanjizi/profile/birth", token).obj("profile")

/** Chart lists for bazi, sizhu, ziwei and qizheng, in that order. */
internal fun CoroutineScope.startChartTasks(api: BranoVioApiClient, birth: JsonObject, token: String): List<Deferred<List<JsonObject>>> =
    listOf("bazi", "sizhu", "ziwei", "qizheng").map { system ->
        async { api.getAllPages("/divination/artifacts?system=$system", "artifacts", token) }
    }

/**
 * This is the starting value that withCharts and withAssessments build on.
 */
internal fun emptyPortrait(owner: String): PortraitData = PortraitData()

internal suspend fun fillCharts(
    api: BranoVioApiClient,
    birth: JsonObject,
    owner: String,
    token: String,
    charts: List<JsonObject>,
    targets: Set<String>,
    notices: ConcurrentHashMap<String, String>,
): Map<String, PortraitChart> {
    // A fresh repository wraps the same client so that chart() can be reused.
    val repository = PortraitRepository(api)
    // selectCharts picks one row per system, and only the requested targets are kept. For example,
    // the bazi launch passes both bazi and sizhu rows, but only the "bazi" key survives.
    return PortraitModel.selectCharts(charts, birth, owner).filterKeys { it in targets }.mapNotNull { (system, row) ->
        try {
            portraitChart(owner, system, repository.chart(token, system, row))?.let { system to it }
        } catch (cancelled: CancellationException) {
            // Cancellation and an expired session are rethrown so they stop the whole load instead
            // of becoming a notice.
            throw cancelled
        } catch (expired: ApiException.Unauthorized) {
            throw expired
        } catch (_: Exception) {
            // Any other failure leaves a fixed message for that system and omits its chart.
            notices[system] = "完整盘面暂不可用，原档案仍保留。请刷新或检查本人资料。"
            null
        }
    }.toMap()
}

/**
 * Map addition means a newly filled chart replaces an existing entry for the same system.
 */
internal fun PortraitData.withCharts(charts: Map<String, PortraitChart>): PortraitData = copy(charts = this.charts + charts)

internal fun PortraitData.withAssessments(assessments: JsonObject?): PortraitData =
    if (assessments == null) this else copy(assessments = objects(assessments, "assessments"))
