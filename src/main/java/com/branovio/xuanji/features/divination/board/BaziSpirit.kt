/*
 * Holds one spirit entry and tests it against a pillar's ganzhi: non-null hits take precedence
 * even when empty, then the last character against branches, then a one-character target.
 */
package com.branovio.xuanji.features.divination.board

data class BaziSpirit(
    val name: String,
    val target: String,
    val hits: List<String>?,
    val branches: List<String>,
    val type: String,
    val note: String,
) {
    internal fun matches(pillar: BaziPillar) = when {
        hits != null -> pillar.ganzhi.any { it.toString() in hits }
        branches.isNotEmpty() -> pillar.ganzhi.takeLast(1) in branches
        target.length == 1 -> target in pillar.ganzhi
        else -> false
    }

    val isVoid: Boolean get() = name in setOf("空亡", "时空")
}
