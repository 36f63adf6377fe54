/*
 * Loads the psychology insight and publishes the snapshot's dimensions and generation time,
 * passing the lock and the "psychology" key to publish. A status other than empty or "active" adds
 * a notice, but the dimensions are published anyway.
 */
package com.branovio.xuanji.features.archive

import com.branovio.xuanji.core.network.text
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

internal suspend fun loadInsightTask(
    notices: ConcurrentHashMap<String, String>,
    repository: PortraitRepository,
    token: String,
    owner: String,
    lock: Mutex,
    current: Ref.ObjectRef<PortraitData>,
    onProgress: suspend (PortraitData) -> Unit
) {
    val insight = optional(notices, "psychology") { repository.fetchInsight(token, owner) }
    val status = text(insight, "status")
    if (status !in setOf("", "active")) notices["psychology"] = "画像正在更新或暂未成功，以下保留最近可用结果。"
    // The notice is written before publish, which receives the same notices map.
    publish(lock, current, notices, onProgress, setOf("psychology")) {
        it.copy(dimensions = PortraitModel.dimensions(obj(insight, "snapshot")), generatedAt = text(obj(insight, "snapshot"), "generated_at"))
    }
}
