/*
 * Loads one archived chart's full artifact, checks that it matches the row's id, belongs to the
 * owner and has the same birth input, validates its engine result, and hands it to publish
 * together with the lock and the shared state. Any failure other than cancellation or expired
 * authorization becomes a notice for that system. Publish still runs with no chart added, so
 * progress is reported either way.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.divination.ChartResultValidator
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlin.jvm.internal.Ref

internal suspend fun loadChartTask(
    row: JsonObject,
    repository: PortraitRepository,
    token: String,
    owner: String,
    system: String,
    notices: ConcurrentHashMap<String, String>,
    lock: Mutex,
    current: Ref.ObjectRef<PortraitData>,
    onProgress: suspend (PortraitData) -> Unit
) {
    val chart: PortraitChart? = try {
        val id = text(row, "id")
        // The id is URL-encoded so ids with reserved characters stay one path segment.
        val data = repository.api.getData("/divination/artifacts/${URLEncoder.encode(id, "UTF-8")}", token)
        val artifact = obj(data, "artifact")
        // Each check throws Decoding, so a mismatched id, a foreign owner or a different birth
        // input falls to the generic catch and becomes a notice.
        if (text(artifact, "id") != id || !NatalProfile.includes(artifact) || !PortraitModel.isSelf(artifact, owner) || !PortraitModel.sameBirth(obj(artifact, "input"), obj(row, "input"))) throw ApiException.Decoding
        val engine = obj(obj(data, "payload"), "engine_result")
        ChartResultValidator.requireValid(DivinationModule.fromRaw(system)!!, engine)
        // A qizheng chart must list all 28 mansions
        if (system == "qizheng" && objects(engine, "mansions").size != 28) throw ApiException.Decoding
        PortraitChart(
            ArchiveEntity(
                localId = "$owner:$id",
                ownerKey = owner,
                clientRequestId = "$owner:$id",
                cloudId = id,
                system = system,
                title = text(artifact, "title"),
                summary = text(artifact, "summary"),
                inputJson = obj(artifact, "input").toString(),
                resultJson = engine.toString(),
                subjectScope = "primary_user",
                createdAt = System.currentTimeMillis(),
                syncState = "synced"
            ),
            engine
        )
    } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so cancellation stops the task instead of being
        // recorded as a notice.
        throw cancelled
    } catch (expired: ApiException.Unauthorized) {
        throw expired
    } catch (_: Exception) {
        notices[system] = "完整盘面暂不可用，原档案仍保留。请刷新或检查本人资料。"
        null
    }
    publish(lock, current, notices, onProgress, setOf(system)) { it.copy(charts = it.charts + listOfNotNull(chart?.let { chart -> system to chart })) }
}
