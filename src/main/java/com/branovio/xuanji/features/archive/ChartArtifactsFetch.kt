/*
 * Loads all pages of chart artifacts for one system.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.ApiException
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal class ChartArtifactsFetch(
    private val repository: PortraitRepository,
    private val system: String,
    private val token: String,
    private val notices: ConcurrentHashMap<String, String>,
) {
    suspend fun run(): List<JsonObject> =
        try {
            repository.api.getAllPages("/divination/artifacts?system=$system", "artifacts", token)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (expired: ApiException.Unauthorized) {
            throw expired
        } catch (_: Exception) {
            // Any other failure records a notice under the canonical system key and returns an
            // empty list instead of throwing.
            notices[NatalProfile.canonical(system)] = "命盘列表未完整载入，请刷新重试。"
            emptyList()
        }
}
