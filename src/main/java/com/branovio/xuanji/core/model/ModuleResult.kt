/*
 * Holds one module's output and input as FlexValue maps; by default each instance gets a fresh
 * random UUID id and current-time receivedAt.
 */
package com.branovio.xuanji.core.model

import java.util.UUID

data class ModuleResult(
    val id: String = UUID.randomUUID().toString(),
    val module: DivinationModule,
    val payload: Map<String, FlexValue> = emptyMap(),
    val input: Map<String, FlexValue> = emptyMap(),
    val receivedAt: Long = System.currentTimeMillis(),
    val artifactId: String? = null
)
