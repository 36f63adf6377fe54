/*
 * Loads a person's portrait by running several repository requests in parallel and reporting each
 * partial result through a progress callback. Every finished section is merged into one shared
 * state under a mutex, removed from the pending set and reported with a snapshot of the notices so
 * far. Failed requests become notices keyed by section instead of errors, except cancellation and
 * Unauthorized. Chart details wait for the birth record, because the chart shown for each system
 * is picked against it.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.loadPortrait(
    repository: PortraitRepository,
    token: String,
    owner: String,
    onProgress: suspend (PortraitData) -> Unit,
): PortraitData {
    // Concurrent map because optional writes notices from parallel tasks outside the lock.
    val notices = ConcurrentHashMap<String, String>()
    // Serializes each read-modify-write of current and keeps onProgress calls in order.
    val lock = Mutex()
    // Pending starts as every key of PortraitModel.order plus four non-chart sections; each key is
    // removed as its section finishes.
    var current =
        PortraitData(
            pending = (PortraitModel.order + listOf("birth", "psychology", "assessments", "evidence")).toSet(),
        )

    // Applies the transform under the lock, drops finished sections from pending and reports the new state.
    suspend fun publish(
        done: Set<String> = emptySet(),
        transform: PortraitData.() -> PortraitData = { this },
    ) = lock.withLock {
        // Pending is taken from the state before transform, so a transform cannot change it; e.g.
        // pending {birth, evidence} with done {birth} leaves {evidence}.
        current = current.transform().copy(pending = current.pending - done, notices = notices.toMap())
        onProgress(current)
    }

    // First report, before any request, shows every section as pending.
    publish()
    val birthTask =
        async {
            optional(notices, "birth") { repository.latestBirth(token) }
                .also { item -> publish(setOf("birth")) { copy(birth = item) } }
        }
    val chartTasks =
        listOf("bazi", "sizhu", "ziwei", "qizheng").map { system ->
            async {
                // The same key is used by the detail fetch in loadCharts, so a failure in either
                // sets one notice per system, e.g. "bazi_chart".
                optional(notices, "${system}_chart") {
                    // A null chart fetches the system's list, which chartList turns into the rows
                    // given to loadCharts.
                    repository.chart(token, system, null)
                }.chartList()
            }
        }
    val insightTask =
        async {
            // Dimensions and generated_at both come from the response's "snapshot" object.
            optional(notices, "psychology") { repository.portrait(token, owner) }.also { item ->
                publish(setOf("psychology")) { copy(dimensions = PortraitModel.dimensions(obj(item, "snapshot")), generatedAt = text(obj(item, "snapshot"), "generated_at")) }
            }
        }
    val assessmentTask =
        async {
            // Only entries PortraitModel.isSelf accepts for owner are kept.
            optional(notices, "assessments") { repository.assessments(token, owner) }.also { items ->
                publish(setOf("assessments")) { copy(assessments = objects(items, "assessments").filter { PortraitModel.isSelf(it, owner) }) }
            }
        }
    val itemTask =
        async {
            optional(notices, "evidence") { repository.items(token, owner) }.also { item ->
                publish(setOf("evidence")) { copy(items = objects(item, "items").filter { PortraitModel.isSelf(it, owner) }) }
            }
        }

    suspend fun loadCharts(
        birth: JsonObject,
        rows: List<JsonObject>,
        systems: Set<String>,
    ) {
        val selected = PortraitModel.selectCharts(rows, birth, owner)
        // E.g. three natal rows for the owner but two selected charts adds the selection notice.
        if (
            rows.count {
                NatalProfile.includes(it) &&
                    PortraitModel.isSelf(it, owner)
            } > selected.size
        ) {
            notices["selection"] =
                "每术展示与本人资料一致的最近本命盘；重复命盘或不同出生资料的记录仍保留在命盘目录。"
        }
        // Systems without a matching chart are finished right away.
        publish(systems - selected.keys)
        // Details load concurrently; if portraitChart returns null nothing is added, yet the
        // system still leaves pending.
        selected.map { (system, chart) ->
            async {
                val detail = optional(notices, "${system}_chart") { repository.chart(token, system, chart) }
                publish(setOf(system)) { copy(charts = charts + listOfNotNull(portraitChart(owner, system, detail)?.let { system to it })) }
            }
        }.awaitAll()
    }

    // Birth must arrive before any chart selection, since selectCharts compares rows with it.
    val birth = birthTask.await()
    if (!PortraitModel.sameBirth(birth, birth)) {
        loadCharts(birth, chartTasks.awaitAll().flatten(), PortraitModel.order.toSet())
    } else {
        // Three groups load independently, so ziwei or qizheng can publish without waiting for the
        // other lists.
        listOf(
            async { loadCharts(birth, chartTasks.subList(0, 2).awaitAll().flatten(), setOf("bazi", "sizhu")) },
            async { loadCharts(birth, chartTasks[2].await(), setOf("ziwei")) },
            async { loadCharts(birth, chartTasks[3].await(), setOf("qizheng")) },
        ).awaitAll()
    }
    // Waits for the remaining sections so the returned state includes them.
    joinAll(insightTask, assessmentTask, itemTask)
    return current
}

/**
 * Runs one request and returns an empty JsonObject on ordinary failure, so callers never handle
 * errors themselves.
 */
internal suspend fun optional(
    notices: ConcurrentHashMap<String, String>,
    key: String,
    block: suspend () -> JsonObject,
): JsonObject =
    try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (unauthorized: ApiException.Unauthorized) {
        // Unauthorized propagates rather than becoming a notice.
        throw unauthorized
    } catch (_: Exception) {
        notices[key] = "此部分暂未加载成功，请刷新重试。"
        JsonObject(emptyMap())
    }

/** Applies the transform under the lock, drops the finished keys from pending and reports the new state. */
internal suspend fun publish(
    lock: Mutex,
    current: Ref.ObjectRef<PortraitData>,
    notices: ConcurrentHashMap<String, String>,
    onProgress: suspend (PortraitData) -> Unit,
    keys: Set<String>,
    transform: (PortraitData) -> PortraitData,
) = lock.withLock {
    // Same merge as the local publish in loadPortrait, with the state held in a Ref; pending is
    // taken from the state before transform.
    current.element = transform(current.element).copy(pending = current.element.pending - keys, notices = notices.toMap())
    onProgress(current.element)
}
